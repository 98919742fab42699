/*
 * Wraps one string payload for posting on the bus.
 */
package com.zalrivia.common.ble.events;

public class BleIndicationString {

    public String data;

    public BleIndicationString(String s) {
        data = s;
    }
}
