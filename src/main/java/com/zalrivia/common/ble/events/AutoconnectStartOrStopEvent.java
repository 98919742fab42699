/*
 * Carries no data; the receiver re-reads the autoconnect preference instead.
 */
package com.zalrivia.common.ble.events;

public class AutoconnectStartOrStopEvent {

    public AutoconnectStartOrStopEvent() {}
}
