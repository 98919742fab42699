/*
 * Carries no data; AutoconnectService re-runs its scan check when it receives one.
 */
package com.zalrivia.common.ble.events;

public class BLEAdapterStateEvent {

    public BLEAdapterStateEvent() {}
}
