/*
 * Reports scan start or stop; AutoconnectService re-runs update() on either value.
 */
package com.zalrivia.common.ble.events;

public class ScanStatusEvent {
    public enum ScanStatus {
        SCAN_STARTED,
        SCAN_STOPPED
    }

    public ScanStatus status;

    public ScanStatusEvent(ScanStatus status) {
        this.status = status;
    }
}
