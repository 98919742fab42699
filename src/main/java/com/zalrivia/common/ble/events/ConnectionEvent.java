/*
 * Carries a BrowerDevice; AutoconnectService ignores the device and only re-runs update().
 */
package com.zalrivia.common.ble.events;

import com.zalrivia.common.ble.BrowerDevice;

public class ConnectionEvent {
    public BrowerDevice device;

    public ConnectionEvent(BrowerDevice device) {
        this.device = device;
    }
}
