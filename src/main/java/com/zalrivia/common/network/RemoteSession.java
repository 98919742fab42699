/*
 * Session in the server's JSON shape, filled by Session.postToServer and read by Session.save.
 */
package com.zalrivia.common.network;

public class RemoteSession
{
	public String id;
	public String timer;
	public Long start_time;
	public String started_at;
	public String created_at;
	public Integer session_number;
	public Integer memory_location;
}
