/*
 * Keeps a Bluetooth scan-and-connect running while autoconnect is enabled, not paused, and not
 * expired. Each Bus event is handled on the main thread and ends in update(). update() starts an
 * indefinite scan when nothing is connecting, connected or scanning. It stops a running scan once
 * the service has expired or autoconnect is off. An AlarmManager alarm is armed only while the
 * user is inactive, and is re-armed on start and on each UserActivityEvent. An
 * AutoConnectAlarmEvent received while the user is inactive marks the service expired. Turning
 * autoconnect off unregisters the service, cancels the alarm and stops it.
 */
package com.zalrivia.ble.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalrivia.ble.BleManager;
import com.zalrivia.ble.events.AutoconnectPauseEvent;
import com.zalrivia.ble.events.AutoconnectStartOrStopEvent;
import com.zalrivia.ble.events.BLEAdapterStateEvent;
import com.zalrivia.ble.events.ConnectionEvent;
import com.zalrivia.ble.events.ScanStatusEvent;
import com.zalrivia.bus.Bus;
import com.zalrivia.bus.events.AutoConnectAlarmEvent;
import com.zalrivia.bus.events.UserActivityEvent;
import com.zalrivia.preferences.Prefs;
import com.zalrivia.receiver.BLEAlarmReceiver;

public class AutoconnectService extends Service {

    private Context context;
    private AlarmManager alarmManager;
    private final String TAG = "AutoConnectService";
    /**
     * Set only by AutoconnectPauseEvent; while true, update() changes nothing.
     */
    private boolean paused;
    private boolean isUserActive;
    /**
     * Set by the alarm event and cleared by resetAlarm, so a restart or user activity revives
     * autoconnect.
     */
    private boolean expired;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // context and alarmManager are set here rather than in onCreate, so the alarm methods
        // depend on onStartCommand having run first.
        context = this;
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The registration is sticky so that current events, such as the user activity state, are
        // delivered straight away on start. A repeated start keeps the one registration.
        if (!Bus.getDefault().isRegistered(this)) {
            Bus.registerSticky(this);
        }
        // Runs before update() so that expired is already cleared when scanning is decided.
        resetAlarm();
        update();
        // The system does not recreate the service after killing it; it must be started again.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A destroyed service must not keep receiving events and driving scans.
        Bus.unregister(this);
        super.onDestroy();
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
        // disable service permanently if the user turns off autoconnect
        if (!Prefs.getAutoConnect()) {
            // No further events arrive until onStartCommand registers the service again.
            Bus.unregister(this);
            BleManager.stopScanning();
            cancelAlarm();
            Log.d(TAG, "stopped");
            stopSelf();
        }
    }

    public void onEventMainThread(AutoconnectPauseEvent event) {
        // Repeated events with the same value are ignored, so they neither stop scans nor call
        // update again.
        if (paused != event.paused) {
            Log.d(TAG, paused ? "paused" : "resumed");
            paused = event.paused;
            if (paused) {
                // Stopped here because update() does nothing while paused.
                BleManager.stopScanning();
            }
            update();
        }
    }

    public void onEventMainThread(UserActivityEvent event) {
        isUserActive = event.started;
        resetAlarm();
        update();
    }

    public void onEventMainThread(AutoConnectAlarmEvent event) {
        // Ignored while the user is active, because activity keeps autoconnect alive.
        if (!isUserActive) {
            expired = true;
            update();
        }
    }

    private void resetAlarm() {
        expired = false;
        cancelAlarm();
        // No alarm is set while the user is active; the next inactive UserActivityEvent arms a
        // fresh two-hour alarm.
        if (!isUserActive) {
            setAlarm();
        }
    }

    public void update() {
        Log.d(TAG, "update(): expired: " + expired + ", paused: " + paused + ", le.ready: " + BleManager.isBluetoothReady() + ", connecting: " + BleManager.isConnecting() + ", connected: " + BleManager.isConnected() + ", scanning: " + BleManager.isScanning());
        if (!paused) {
            // Scanning starts only when every condition holds. The else branch stops a scan only
            // if it should no longer run, so connecting or connected states are left alone.
            if (!expired && Prefs.getAutoConnect() && BleManager.isBluetoothReady() && !BleManager.isConnecting() && !BleManager.isConnected() && !BleManager.isScanning()) {
                BleManager.scanAndConnectIndefinitely();
            } else if (BleManager.isScanning() && (expired || !Prefs.getAutoConnect())) {
                BleManager.stopScanning();
            }
        }
    }

    private PendingIntent getAlarmIntent() {
        Intent intent = new Intent(context, BLEAlarmReceiver.class);
        // The same receiver intent and request code 0 give a matching PendingIntent, so cancel()
        // finds the alarm that setAlarm() registered.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    // unit: milliseconds
    // fires after two hours without user activity so autoconnect can expire
    private void setAlarm() {
        // 2 × 3600 × 1000 = 7,200,000 ms. The elapsed-realtime wake-up clock counts time asleep
        // and wakes the device to deliver.
        long delayMillis = 2L * 3600L * 1000L;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, getAlarmIntent());
    }

    public void cancelAlarm() {
        alarmManager.cancel(getAlarmIntent());
    }

}
