/*
 * Reports syncs of racer data on the Bus as a debounced series. The first post sends STARTED and
 * later posts send SYNCING. FINISHED follows once TIMEOUT milliseconds pass with no further post.
 * The handler and the syncing flag are static, so every caller shares one sync window.
 */
package com.zalrivia.ble;

import android.os.Handler;
import android.os.Looper;

import com.zalrivia.bus.Bus;
import com.zalrivia.database.RacerData;

public class SyncManager {

    /**
     * Quiet time in milliseconds after the last post before FINISHED is sent.
     */
    public static final int TIMEOUT = 500;

    private static Handler handler;

    private static boolean syncing = false;

    public static void postRacerData(RacerData data) {
        // Created on the main looper, so syncTimeout runs on the main thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (!syncing) {
            syncing = true;
            Bus.post(new SyncEvent(SyncEvent.SyncEventType.STARTED, data));
        } else {
            Bus.post(new SyncEvent(SyncEvent.SyncEventType.SYNCING, data));
        }
        // Dropping the pending timeout restarts the window on every post: posts at 0 and 300 ms
        // give FINISHED at 800 ms.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(syncTimeout, TIMEOUT);
    }

    private static Runnable syncTimeout = new Runnable() {
        @Override
        public void run() {
            // Cleared so the next post begins a new run with STARTED.
            syncing = false;
            Bus.post(new SyncEvent(SyncEvent.SyncEventType.FINISHED, null));
        }
    };

    public static class SyncEvent {
        public enum SyncEventType {
            STARTED,
            SYNCING,
            FINISHED,
        }

        public SyncEventType eventType;
        /**
         * Null for FINISHED, and for the end-of-data marker PacketUtils posts.
         */
        public RacerData data;
        public SyncEvent(SyncEventType type, RacerData data) {
            this.eventType = type;
            this.data = data;
        }
    }

}
