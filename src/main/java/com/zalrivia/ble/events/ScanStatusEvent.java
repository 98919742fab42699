/*
 * Event reporting a scan start or stop; AutoconnectService re-evaluates on each.
 */
package com.zalrivia.ble.events;

public class ScanStatusEvent {

    public ScanStatus status;

    public enum ScanStatus{
        SCAN_STARTED, SCAN_STOPPED
    }

    public ScanStatusEvent(ScanStatus status) {
        this.status = status;
    }

}
