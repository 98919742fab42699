/*
 * Stores one timer device per row through Sugar ORM, looked up by device address, together with
 * the sync bookkeeping and power-on time used when its records are read. Both reset methods clear
 * scanRecord and save at once. The power-on time comes from the device's elapsed milliseconds, so
 * that device-relative times can later be turned into wall-clock times.
 */
package com.zalrivia.common.database;

import android.util.Log;

import com.zalrivia.common.ble.BrowerDevice;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Select;

import java.util.List;

public class BrowerTimer extends SugarRecord {
    public static final int SCAN_RECORD_TYPE_SESSION_RACER = 1;
    public static final int SCAN_RECORD_TYPE_NORMAL = 0;
    public String address;
    public String serialNumber;
    public String preferredName;
    public String scanRecord;
    public int scanRecordType;
    public String sessionnSet;
    public long lastConnectTime;
    public int lastMemLoc = 1;


    public long powerOnDateTimeMillis; // this is measured in System Millis
    @Ignore
    private int[] sessions;

    public static BrowerTimer getTimerForDevice(BrowerDevice device) {
        return getTimerForAddress(device.getAddress());
    }

    /**
     * Returns the first row whose address matches, or null when there is none.
     */
    public static BrowerTimer getTimerForAddress(String address) {
        List<BrowerTimer> timers =  find(BrowerTimer.class, "ADDRESS = ?", address);
        if (timers.size() > 0) {
            return timers.get(0);
        }

        return null;
    }

    public static List<BrowerTimer> getTimersByRecentConnection() {
        return find(BrowerTimer.class, null, null, null, "LAST_CONNECT_TIME DESC", null);
    }

    /**
     * Each underscore in LIKE matches exactly one character, so only serial numbers of exactly
     * that length are returned; null serials never match.
     */
    public static List<BrowerTimer> getTimersWithSerialNumbers() {
        return Select.from(BrowerTimer.class).where("SERIAL_NUMBER LIKE '____________'").list();
    }

    @Override
    public String toString() {
        return "BrowerTimer{" +
                "MAC: " + address +
                ", serial: " + serialNumber +
                '}';
    }

    /**
     * lastMemLoc goes back to its initial value of 1, and the change is written immediately.
     */
    public void setNeedsFullSync() {
        Log.d("ADV_DATA", "full sync needed");
        lastMemLoc = 1;
        scanRecord = "";
        this.save();
    }

    public void setNeedsShallowSync() {
        // Resets scanRecord only
        Log.d("ADV_DATA", "shallow sync needed");
        scanRecord = "";
        this.save();
    }

    /**
     * Subtracts the elapsed milliseconds from now: now 1,000,000 and millis 400,000 give 600,000.
     * Nothing is saved here, so the caller must save.
     */
    public void setStartDateTime(long millis) {
        // powerOnDateTimeMillis is hopefully exactly when the system powered on
        // we can then just apply this to the system time to get a real time
        powerOnDateTimeMillis = System.currentTimeMillis() - millis;
    }
}
