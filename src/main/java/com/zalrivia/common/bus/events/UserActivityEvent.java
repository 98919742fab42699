/*
 * Bus event carrying one flag: whether the user activity has started.
 */
package com.zalrivia.common.bus.events;

public class UserActivityEvent {
    public boolean started;
    public UserActivityEvent(boolean started) {
        this.started = started;
    }
}
