/*
 * Keeps a Bluetooth scan-and-connect loop running while autoconnect is enabled, and winds it down
 * two hours after user activity stops. Most bus events funnel into update(), which starts an
 * indefinite scan when nothing is connecting, connected or scanning. It stops a running scan once
 * the service is expired or autoconnect is disabled. A wakeup alarm is re-armed on each start and
 * each user-activity event; it is set only while the user is inactive. When it fires,
 * BLEAlarmReceiver's event sets expired. While paused, update() does nothing at all.
 */
package com.zalrivia.common.ble.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.zalrivia.common.ble.BleManager;
import com.zalrivia.common.ble.events.AutoconnectPauseEvent;
import com.zalrivia.common.ble.events.AutoconnectStartOrStopEvent;
import com.zalrivia.common.ble.events.BLEAdapterStateEvent;
import com.zalrivia.common.ble.events.ConnectionEvent;
import com.zalrivia.common.ble.events.ScanStatusEvent;
import com.zalrivia.common.ble.receiver.BLEAlarmReceiver;
import com.zalrivia.common.bus.Bus;
import com.zalrivia.common.bus.events.AutoConnectAlarmEvent;
import com.zalrivia.common.bus.events.UserActivityEvent;
import com.zalrivia.common.preferences.Prefs;

public class AutoconnectService extends Service {
    private final String TAG = "AutoConnectService";

    private AlarmManager alarmManager;
    private Context context;
    /**
     * Set only by the alarm event and cleared only by resetAlarm().
     */
    private boolean expired;
    private boolean paused;

    private boolean isUserActive;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        context = this;
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        Bus.registerSticky(this);
        // The alarm is reset before update() so each start begins unexpired.
        resetAlarm();
        update();
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void onEventMainThread(ConnectionEvent event) {
        update();
    }

    public void onEventMainThread(ScanStatusEvent event) {
        update();
    }

    public void onEventMainThread(BLEAdapterStateEvent event) {
        update();
    }

    public void onEventMainThread(AutoconnectStartOrStopEvent event) {
        // The decision comes from the stored preference, so if autoconnect is still enabled this
        // event does nothing.
        if (!Prefs.getAutoConnect()) {
            Bus.unregister(this);
            BleManager.stopScanning();
            Log.d(TAG, "stopped");
            stopSelf();
        }
    }

    public void onEventMainThread(AutoconnectPauseEvent event) {
        // Repeated pause or resume requests are ignored.
        if (paused != event.paused) {
            Log.d(TAG, event.paused ? "paused" : "resumed");
            paused = event.paused;
            if (paused) {
               // This has to happen here because update() returns early while paused and so would
               // never stop the scan.
               BleManager.stopScanning();
            }
            update();
        }
    }

    public void onEventMainThread(UserActivityEvent event) {
        isUserActive = event.started;
        // Becoming active cancels the alarm, and becoming inactive starts a fresh two-hour
        // countdown.
        resetAlarm();
        update();
    }

    public void onEventMainThread(AutoConnectAlarmEvent event) {
        // An alarm that arrives while the user is active is ignored.
        if (!isUserActive) {
            expired = true;
            update();
        }
    }

    private void resetAlarm() {
        expired = false;
        cancelAlarm();
        if (!isUserActive) {
            setAlarm();
        }
    }

    public void update() {
        Log.d(TAG, "update()" +
                ": expired: " + expired +
                ", paused: " + paused +
                ", le.ready: " + BleManager.isBluetoothReady() +
                ", connecting: " + BleManager.isConnecting() +
                ", connected: " + BleManager.isConnected() +
                ", scanning: " + BleManager.isScanning());
        if (paused) {
            return;
        }
        // A scan starts only when no connection or scan is already in progress, so repeated
        // updates never stack scans.
        if (!expired && Prefs.getAutoConnect() &&
                BleManager.isBluetoothReady() &&
                !BleManager.isConnecting() && !BleManager.isConnected() && !BleManager.isScanning()) {
            BleManager.scanAndConnectIndefinitely();
        } else if (BleManager.isScanning() && (expired || !Prefs.getAutoConnect())) {
            BleManager.stopScanning();
        }
    }

    private PendingIntent getAlarmIntent() {
        Intent intent = new Intent(context, BLEAlarmReceiver.class);
        // setAlarm() and cancelAlarm() both build the same intent with request code 0, so cancel
        // matches the scheduled alarm.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private void setAlarm() {
        // The delay is 1000*60*60*2 = 7,200,000 ms on the elapsed clock, which counts time asleep
        // and wakes the device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000 * 60 * 60 * 2 /* 2 hours */, getAlarmIntent());
    }

    public void cancelAlarm() {
        alarmManager.cancel(getAlarmIntent());
    }
}
