/*
 * Event whose flag AutoconnectService stores as user activity, resetting its alarm.
 */
package com.zalrivia.bus.events;

public class UserActivityEvent {
    public boolean started;
    public UserActivityEvent(boolean started) {
        this.started = started;
    }
}
