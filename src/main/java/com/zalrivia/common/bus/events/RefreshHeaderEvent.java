/*
 * Payload-free event whose class alone identifies it to bus subscribers.
 */
package com.zalrivia.common.bus.events;

public class RefreshHeaderEvent {

    public RefreshHeaderEvent() {

    }
}
