/*
 * Stores Bluetooth timers as SugarRecord rows, found by MAC address, ordered by last connection,
 * or filtered by serial number. The sync methods reset the fields that track read progress
 * (lastMemLoc and scanRecord) and save the row straight away.
 */
package com.zalrivia.database;

import android.util.Log;

import com.zalrivia.ble.BrowerDevice;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Select;

import java.util.List;

public class BrowerTimer extends SugarRecord{
    public static final int SCAN_RECORD_TYPE_NORMAL = 0;
    public static final int SCAN_RECORD_TYPE_SESSION_RACER = 1;

    public String preferredName;
    public String address;
    public String sessionnSet;
    public long lastConnectTime;
    public long powerOnDateTimeMillis; // Timestamp of when the timer powered on
    public int lastMemLoc = 1; // reset to 1 when a full sync is needed

    public String serialNumber;
    public int scanRecordType; // see SCAN_RECORD_TYPE_*
    public String scanRecord;

    @Ignore
    private int[] sessions;

    /**
     * Turns an elapsed "time since power on" into an absolute timestamp; e.g. now = 1,000,000 ms
     * and 60,000 ms ago gives 940,000.
     */
    public void setStartDateTime(long startDateTimeAgoMillis) {
        powerOnDateTimeMillis = System.currentTimeMillis() - startDateTimeAgoMillis;
    }

    public static BrowerTimer getTimerForDevice(BrowerDevice forBtDevice) {
        return getTimerForAddress(forBtDevice.getAddress());
    }
    public static BrowerTimer getTimerForAddress(String forAddress) {
        List<BrowerTimer> list = find(BrowerTimer.class, "ADDRESS = ?", forAddress);
        // When several rows share an address, only the first match is returned; with no match the
        // result is null.
        return (list.size() > 0) ? list.get(0) : null;
    }
    public static List<BrowerTimer> getTimersByRecentConnection() {
        // Sorted so that the most recently connected timer comes first.
        return find(BrowerTimer.class, null, null, null, "LAST_CONNECT_TIME DESC", null);
    }

    public static List<BrowerTimer> getTimersWithSerialNumbers() {
        // Each underscore matches exactly one character, so only serials exactly twelve characters
        // long are returned; null serials never match.
        return Select.from(BrowerTimer.class).where("SERIAL_NUMBER LIKE '____________'").list();
    }

    @Override
    public String toString() {
        return "BrowerTimer{" +
                "MAC: " + address +
                ", serial: " + serialNumber +
                "}";
    }

    /**
     * A full sync also rewinds lastMemLoc, so reading starts again from location 1.
     */
    public void setNeedsFullSync() {
        Log.d("ADV_DATA","full sync needed");
        lastMemLoc = 1;
        scanRecord = "";
        save();
    }
    /**
     * Unlike a full sync, lastMemLoc is kept, so the read position is preserved.
     */
    public void setNeedsShallowSync() {
        Log.d("ADV_DATA","shallow sync needed");
        scanRecord = "";
        save();
    }
}
