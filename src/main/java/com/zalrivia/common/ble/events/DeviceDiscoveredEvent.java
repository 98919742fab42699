/*
 * Wraps a single BrowerDevice reference for posting on the bus.
 */
package com.zalrivia.common.ble.events;

import com.zalrivia.common.ble.BrowerDevice;

public class DeviceDiscoveredEvent {

    public BrowerDevice device;

    public DeviceDiscoveredEvent(BrowerDevice device) {
        this.device = device;
    }
}
