/*
 * Timer status that the server returns to NetworkService.getTimer, one field per JSON key.
 */
package com.zalrivia.common.network;

public class RemoteTimer
{
	public String id;
	public String last_connection_time;
	public Integer last_memory_location;
	public Integer power_on_milliseconds;
	public Integer power_on_session;
}
