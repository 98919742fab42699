/*
 * Foreground service that tries to reconnect to the selected BLE timer for up to two hours. An
 * enable intent takes a partial wake lock, shows a notification with a Disable action, runs one
 * check and subscribes to device events. The check does not repost itself; each DeviceEvent
 * schedules the next check thirty seconds later. A disable intent, task removal or an expired
 * check stops the service, and onDestroy then undoes the setup and clears the auto-connect
 * preference.
 */
package com.zalrivia.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.zalrivia.R;
import com.zalrivia.ble.BleManager;
import com.zalrivia.bus.Bus;
import com.zalrivia.bus.events.DeviceEvent;
import com.zalrivia.preferences.Prefs;
import com.squareup.otto.Subscribe;

public class AutoConnectService extends Service {
    PowerManager.WakeLock wakeLock;
    long startTime;

    long fireTime = 0;

    /**
     * Stops a repeated enable intent from redoing the setup or resetting startTime.
     */
    boolean enabled = false;

    public static final String ACTION_ENABLE = "enable";
    public static final String ACTION_DISABLE = "disable";

    public static final int NOTIFICATION_ID = 9825;

    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms. This is both the wake-lock timeout and the auto-connect
     * time limit.
     */
    public static final long MILLIS_PER_2_HOURS = 2 * 60 * 60 * 1000;

    public AutoConnectService() {
    }


    /**
     * Listener currently registered on the bus
     */
    private static Object currentListener = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Clears a listener left registered by an earlier instance, since the field is static.
        // This instance's own listener stays registered.
        if(currentListener != null && currentListener != deviceListener) {
            Bus.unregister(currentListener);
            currentListener = null;
        }

        // An action that matches neither case does nothing.
        switch (intent.getAction()) {
            case ACTION_DISABLE:
                enabled = false;
                // stopSelf leads to onDestroy, which does all the cleanup.
                stopSelf();
                break;
            case ACTION_ENABLE:

                if (!enabled) {
                    enabled = true;
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

                    startTime = System.currentTimeMillis();

                    // Must be set before the first check runs, because the check stops the service
                    // when the preference is false.
                    Prefs.setAutoConnect(true);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.brower.autoconnect");
                    // The timeout releases the lock by itself after two hours, even if onDestroy
                    // never runs.
                    wakeLock.acquire(MILLIS_PER_2_HOURS);

                    // The handler belongs to the thread calling onStartCommand, so checks and
                    // rescheduling all run there.
                    handler = new Handler();
                    handler.post(checkRunnable);


                    Intent disableIntent = new Intent(this, AutoConnectService.class);
                    disableIntent.setAction(ACTION_DISABLE);

                    PendingIntent pi = PendingIntent.getService(this, 0, disableIntent, 0);


                    Notification.Builder builder = new Notification.Builder(this);
                    builder.setSmallIcon(R.drawable.ic_launcher);
                    builder.setContentText("Auto connect enabled");
                    builder.addAction(0, "Disable", pi);

                    Notification notification = builder.build();

                    // Runs the service in the foreground with the notification, whose Disable
                    // action sends ACTION_DISABLE back to this service.
                    startForeground(NOTIFICATION_ID, notification);

                    Bus.register(deviceListener);
                    currentListener = deviceListener;
                }
                break;
        }
        // The system will not recreate this service after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task also ends auto-connect.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()){
            // A timed lock that has already expired is no longer held and is not released.
            wakeLock.release();
        }
        wakeLock = null;
        // Checks still queued must not run after the service is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        Bus.unregister(deviceListener);
        currentListener = null;
        // Cleared so that code reading the preference sees auto-connect as off.
        Prefs.setAutoConnect(false);
        BleManager.disconnect();
        BleManager.stopScanning(true);
        super.onDestroy();
    }

    Handler handler;

    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            fireTime = System.currentTimeMillis();

            // Once two hours have passed since enable, the preference is cleared, so the branch
            // below stops the service. For example, a check at startTime + 7,200,000 ms stops it.
            if(System.currentTimeMillis() - startTime >= MILLIS_PER_2_HOURS) {
                Prefs.setAutoConnect(false);
            }

            if (Prefs.getAutoConnect()) {
                if (!BleManager.isConnected()) {
                    // A scan is started only while no device is connected.
                    BleManager.scanAndConnect(Prefs.getSelectedTimerAddress(), 0);
                }
            } else {
                stopSelf();
            }
        }
    };

    Object deviceListener = new Object() {
        @Subscribe
        public void onDeviceEvent(DeviceEvent deviceEvent) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Removing first keeps only one check pending, so a burst of events leads to a
                    // single check 30 s after the last event.
                    handler.removeCallbacks(checkRunnable);
                    handler.postDelayed(checkRunnable, 30 * 1000);
                }
            };
            // Handed to the handler so that rescheduling happens on the handler's thread, whatever
            // thread posted the event.
            handler.post(runnable);
        }
    };

    public static void disableAutoConnect(Context context){
        // Does something only while auto-connect is on; stopping the service runs onDestroy, which
        // clears the preference again.
        if(Prefs.getAutoConnect()) {
            Prefs.setAutoConnect(false);
            context.stopService(new Intent(context, AutoConnectService.class));
        }
    }
}
