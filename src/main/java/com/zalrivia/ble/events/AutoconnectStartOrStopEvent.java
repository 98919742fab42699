package com.zalrivia.ble.events;

/**
 * Signals that the autoconnect preference may have changed
 */
public class AutoconnectStartOrStopEvent {
    public AutoconnectStartOrStopEvent() {}
}
