/*
 * Decodes racer packets from a timer device into sessions and racer records in the database. A
 * packet's last byte holds flags. With the split bit set, the whole packet is one record;
 * otherwise bytes 0–9 and 10–19 are two records. Each record begins with a 12-bit memory location,
 * where zero marks the end of the data. The number 500 marks a session header, and any other
 * number is racer data for the session stored at that memory location. Records from sessions at or
 * after the device's powerOnSession are also posted to the server.
 */
package com.zalrivia.ble.utils;

import android.util.Log;

import com.zalrivia.ble.BrowerDevice;
import com.zalrivia.ble.ByteUtils;
import com.zalrivia.ble.SyncManager;
import com.zalrivia.database.BrowerTimer;
import com.zalrivia.database.RacerData;
import com.zalrivia.database.Session;
import com.zalrivia.database.StartList;
import com.zalrivia.preferences.Prefs;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;

public class PacketUtils {

    /**
     * Bits of the packet's last byte; only the split bit is read here.
     */
    public static final int FLAG_BIT_DNF = 0x01;
    public static final int FLAG_BIT_DQ = 0x02;
    public static final int FLAG_BIT_SPLIT = 0x04;
    public static final int FLAG_BIT_DUALTIME = 0x08;

    public static void parse(final byte[] inPacket, BrowerTimer timer, BrowerDevice device) {
        // In a two-record packet this is byte 19, which is also the last byte of the second
        // record.
        byte flagByte = inPacket[inPacket.length - 1];
        boolean is20ByteSinglePacket = (flagByte & FLAG_BIT_SPLIT) > 0;
        if (is20ByteSinglePacket) {
            parseRacerData(inPacket, timer, true, device);
        } else {
            // The first record gets the full array, since the header fields read below lie within
            // bytes 0 to 9.
            parseRacerData(inPacket, timer, false, device);
            parseRacerData(ArrayUtils.subarray(inPacket, 10, 20), timer, false, device);
        }
    }

    private static void parseRacerData(final byte[] data, BrowerTimer timer,
                                       boolean is20ByteSinglePacket,
                                       BrowerDevice device) {

        // Top 12 bits of bytes 0–1: 0x12 0x34 gives 0x123 = 291.
        int memLoc = ByteUtils.getUint(false, true, data, 0, 1);

        if (memLoc == 0) {
            Log.i("BrowerDevice", "Found end of racer data.");
            // The null post still restarts SyncManager's timeout.
            SyncManager.postRacerData(null);
        } else {

            // Saved before decoding, so the last location seen persists even when the record is
            // dropped.
            timer.lastMemLoc = memLoc;
            timer.save();

            // Low nibble of byte 1 plus byte 2, 12 bits: 0x34 0x56 gives 0x456. The value 500 is
            // 0x1F4.
            int number = ByteUtils.getUint(true, false, data, 1, 2);

            if (number == 500) {
                // 24 bits from the low nibble of byte 6 to the high nibble of byte 9: A1 23 45 6B
                // gives 0x123456.
                int sessionNo = ByteUtils.getUint(true, true, data, 6, 9);
                Session session = Session.getSessionForNumber(timer.address, sessionNo);
                if (session == null) {
                    session = new Session();
                    session.timerAddress = timer.address;
                    // 28 bits: bytes 3–5 and the high nibble of byte 6, just ahead of the session
                    // number.
                    session.startTime = ByteUtils.getUint(false, true, data, 3, 6);
                    session.sessionNumber = sessionNo;
                    session.memLoc = memLoc;
                    session.startList = StartList.getForId(Prefs.getStartlistDefaultId());

                    // sessions from the current power-on get their start time from the timer's power-on time
                    if (device.powerOnSession <= sessionNo) {
                        session.setStartTime(timer.powerOnDateTimeMillis);
                    }
                }
                // Refreshed for both new and existing sessions before saving.
                session.createdAt = DateTime.now().toString();
                // bring back a previously deleted session
                if (session.deleted) {
                    session.restore();
                }
                session.save();
                if (sessionNo >= device.powerOnSession) {
                    session.postToServer(timer);
                }
            } else {

                // Looked up by timer address and memory location; with no match, the record is
                // logged and dropped.
                Session session = Session.getSessionForMemoryLocation(timer.address, memLoc);
                if (session == null) {
                    Log.e("DEBUG", "no current session existed for racer data");
                } else {
                    RacerData racerData = RacerData.newOrHashed(number, device.powerOnSession, session, memLoc, timer, data, is20ByteSinglePacket);
                    // Posted even when null, which still extends SyncManager's sync window.
                    SyncManager.postRacerData(racerData);
                    if (racerData != null) {
                        if (session.sessionNumber >= device.powerOnSession) {
                            racerData.postToServer(timer, session);
                        }
                    }
                }

            }
        }
    }
}
