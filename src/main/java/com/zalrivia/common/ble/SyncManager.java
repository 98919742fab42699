/*
 * Debounces racer-data posts into sync lifecycle events on the bus. The first post sends STARTED
 * and later posts send SYNCING. Once no post has arrived for TIMEOUT milliseconds, the timeout
 * runnable clears the static syncing flag and posts FINISHED with null data.
 */
package com.zalrivia.common.ble;

import android.os.Handler;
import android.os.Looper;

import com.zalrivia.common.bus.Bus;
import com.zalrivia.common.database.RacerData;

public class SyncManager {

    private static Handler handler;
    private static boolean syncing;
    /**
     * Quiet period in milliseconds before a sync counts as finished.
     */
    public static final int TIMEOUT = 500;

    public static class SyncEvent {
        public SyncEventType eventType;
        public RacerData data;

        public SyncEvent(SyncEventType eventType, RacerData data) {
            this.eventType = eventType;
            this.data = data;
        }

        public enum SyncEventType {
            STARTED,
            SYNCING,
            FINISHED
        }
    }

    public static void postRacerData(RacerData data) {
        if (handler == null) {
            // Created lazily on the main looper, so the timeout always runs on the main thread.
            handler = new Handler(Looper.getMainLooper());
        }
        if (!syncing) {
            syncing = true;
            Bus.post(new SyncEvent(SyncEvent.SyncEventType.STARTED, data));
        } else {
            Bus.post(new SyncEvent(SyncEvent.SyncEventType.SYNCING, data));
        }
        // Clearing and re-posting restarts the countdown on every post; this handler holds only
        // syncTimeout.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(syncTimeout, TIMEOUT);
    }

    private static Runnable syncTimeout = new Runnable() {
        @Override
        public void run() {
            syncing = false;
            Bus.post(new SyncEvent(SyncEvent.SyncEventType.FINISHED, null));
        }
    };
}
