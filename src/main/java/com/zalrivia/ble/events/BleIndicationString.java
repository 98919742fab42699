/*
 * Event object carrying a single string payload in its field.
 */
package com.zalrivia.ble.events;

public class BleIndicationString {

    public String data;

    public BleIndicationString(String data) {
        this.data = data;
    }
}
