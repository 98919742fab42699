/*
 * Empty event posted on the shared bus; its type is the message.
 */
package com.zalrivia.common.bus.events;

public class AutoConnectAlarmEvent {
    public AutoConnectAlarmEvent() {
    }
}
