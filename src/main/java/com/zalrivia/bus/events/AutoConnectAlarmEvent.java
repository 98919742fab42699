/*
 * Payload-free event; AutoconnectService treats it as inactivity expiry.
 */
package com.zalrivia.bus.events;

public class AutoConnectAlarmEvent {
    public AutoConnectAlarmEvent() {}
}
