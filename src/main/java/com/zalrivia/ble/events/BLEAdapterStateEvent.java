package com.zalrivia.ble.events;

/**
 * Signals a bluetooth adapter state change
 */
public class BLEAdapterStateEvent {
    public BLEAdapterStateEvent() {}
}
