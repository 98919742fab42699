/*
 * Event carrying a BrowerDevice; AutoconnectService re-evaluates scanning on each.
 */
package com.zalrivia.ble.events;

import com.zalrivia.ble.BrowerDevice;

public class ConnectionEvent {

    public BrowerDevice device;

    public ConnectionEvent(BrowerDevice device) {
        this.device = device;
    }
}
