/*
 * Event object carrying a single BrowerDevice in its public field.
 */
package com.zalrivia.ble.events;

import com.zalrivia.ble.BrowerDevice;

public class DeviceDiscoveredEvent {

    public BrowerDevice device;

    public DeviceDiscoveredEvent(BrowerDevice device) {
        this.device = device;
    }

}
