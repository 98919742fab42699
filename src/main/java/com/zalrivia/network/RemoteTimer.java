/*
 * Timer record read by NetworkService.getTimer from JSON keys matching its fields.
 */
package com.zalrivia.network;

public class RemoteTimer {
    public Integer power_on_session;
    public Integer power_on_milliseconds;
    public String last_connection_time;
    public Integer last_memory_location;

    public String id;
}
