/*
 * Payload-free event object; its type alone is the signal.
 */
package com.zalrivia.bus.events;

public class RefreshHeaderEvent {
    public RefreshHeaderEvent() {}
}
