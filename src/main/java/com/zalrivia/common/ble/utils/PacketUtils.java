/*
 * Decodes timer packets into sessions and racer results and saves them. parse() reads the flags
 * byte at the end of the packet. With the split bit set, it decodes one record with splits;
 * otherwise it decodes two 10-byte records at offsets 0 and 10. Each record's memory location is
 * saved on the timer. Type 500 creates or restores a Session, and any other type becomes RacerData
 * attached to the session at that memory location and reported to SyncManager. Records from
 * sessions at or after the device's power-on session are posted to the server.
 */
package com.zalrivia.common.ble.utils;

import android.util.Log;

import com.zalrivia.common.ble.BrowerDevice;
import com.zalrivia.common.ble.ByteUtils;
import com.zalrivia.common.ble.SyncManager;
import com.zalrivia.common.database.BrowerTimer;
import com.zalrivia.common.database.RacerData;
import com.zalrivia.common.database.Session;
import com.zalrivia.common.database.StartList;
import com.zalrivia.common.preferences.Prefs;

import org.threeten.bp.Instant;

public class PacketUtils {

    public static final int FLAG_BIT_DNF = 0x01;
    public static final int FLAG_BIT_DQ = 0x02;
    public static final int FLAG_BIT_SPLIT = 0x04;
    public static final int FLAG_BIT_DUALTIME = 0x08;

    public static void parse(byte[] packet, BrowerTimer timer, BrowerDevice device) {
        // Without the split bit, the packet must hold at least 20 bytes, since bytes 10 to 19 are
        // read.
        byte flags = packet[packet.length - 1];
        byte[] data;
        // When the split bit is set, only the first record is parsed, with its splits.
        if ((flags & FLAG_BIT_SPLIT) > 0) {
            parseRacerData(packet, timer, true, device);
        } else {
            parseRacerData(packet, timer, false, device);

            // The copy lets the second record start at index 0, where parseRacerData reads.
            data = new byte[10];
            for (int i = 0; i < 10; i++) {
                data[i] = packet[10 + i];
            }
            parseRacerData(data, timer, false, device);
        }
    }

    private static void parseRacerData(byte[] data, BrowerTimer timer, boolean hasSplits, BrowerDevice browerDevice) {

        // A 12-bit value from bytes 0 and 1: {0x12, 0x34} gives 0x123.
        int memLoc = ByteUtils.getUint(false, true, data, 0, 1);
        // memLoc 0 indicates end transmission
        if (memLoc == 0) {
            Log.i("BrowerDevice", "Found end of racer data.");
            // Posting null still feeds SyncManager's debounce, so the finish is reported 500 ms
            // later.
            SyncManager.postRacerData(null);
            return;
        }

        // This is saved before the session lookup, so a record dropped below still advances
        // lastMemLoc.
        timer.lastMemLoc = memLoc;
        timer.save();

        // The low nibble of byte 1 and all of byte 2: {0x31, 0xF4} gives 0x1F4, which is 500.
        int type = ByteUtils.getUint(true, false, data, 1, 2);

        Session session;
        if (type == 500) {
            // 24 bits, made of the low nibble of byte 6, bytes 7 and 8, and the high nibble of
            // byte 9.
            int sessionNum = ByteUtils.getUint(true, true, data, 6, 9);
            session = Session.getSessionForNumber(timer.address, sessionNum);
            if (session == null) {
                session = new Session();
                session.timerAddress = timer.address;
                // 28 bits from bytes 3 to 6, ending at the high nibble of byte 6, just before the
                // session number begins.
                session.startTime = ByteUtils.getUint(false, true, data, 3, 6);
                session.sessionNumber = sessionNum;
                session.memLoc = memLoc;
                session.startList = StartList.getForId(Prefs.getStartlistDefaultId());
                // For sessions at or after the device's power-on session, the timer's power-on
                // time is passed to setStartTime in place of the raw value.
                if (browerDevice.powerOnSession <= sessionNum) {
                    session.setStartTime(timer.powerOnDateTimeMillis);
                }
            }
            // Refreshed on every receipt, including for sessions already stored.
            session.createdAt = Instant.now().toString();
            if (session.deleted) {
                session.restore();
            }
            session.save();

            if (sessionNum >= browerDevice.powerOnSession) {
                session.postToServer(timer);
            }
        } else {
            // The session is matched by memory location; if none is found, the record is skipped.
            session = Session.getSessionForMemoryLocation(timer.address, memLoc);
            if (session == null) {
                Log.e("DEBUG", "no current session existed for racer data");
                return;
            }
            RacerData racerData = RacerData.newOrHashed(type, browerDevice.powerOnSession, session, memLoc, timer, data, hasSplits);
            // The post comes before the null check, so a null result still counts as sync
            // activity.
            SyncManager.postRacerData(racerData);
            if (racerData != null && session.sessionNumber >= browerDevice.powerOnSession) {
                racerData.postToServer(timer, session);
            }
        }
    }
}
