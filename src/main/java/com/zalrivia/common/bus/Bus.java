/*
 * Wraps one process-wide EventBus in static helpers. register, registerSticky and unregister check
 * isRegistered first, so repeated calls for the same subscriber are skipped rather than passed to
 * the bus.
 */
package com.zalrivia.common.bus;

import de.greenrobot.event.EventBus;

public class Bus {
    private static final EventBus BUS = new EventBus();

    public static EventBus getDefault() {
        return BUS;
    }

    public static void register(Object object) {
        if (!BUS.isRegistered(object)) {
            BUS.register(object);
        }
    }

    /**
     * Sticky registration also hands the subscriber the latest sticky events already posted.
     */
    public static void registerSticky(Object object) {
        if (!BUS.isRegistered(object)) {
            BUS.registerSticky(object);
        }
    }

    public static void unregister(Object object) {
        if (BUS.isRegistered(object)) {
            BUS.unregister(object);
        }
    }

    public static void post(Object event) {
        BUS.post(event);
    }

    public static void postSticky(Object event) {
        BUS.postSticky(event);
    }
}
