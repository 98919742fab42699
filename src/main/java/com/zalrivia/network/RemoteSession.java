/*
 * Server session record; its field names are the JSON keys Gson uses.
 */
package com.zalrivia.network;

public class RemoteSession {
    public Integer memory_location;
    public Integer session_number;
    public Long start_time;
    public String timer;

    public String id;
    public String started_at;
    public String created_at;
}
