/*
 * Mirrors one racer run as exchanged with the server. Its snake_case field names are the JSON keys
 * Gson reads and writes, and wrapper types let any absent value stay null.
 */
package com.zalrivia.common.network;

public class RemoteRacerData
{
	public String id;
	public String timer;
	public String modified_on;
	public Long start_time;
	public String started_at;
	public Long finish_time;
	public String finished_at;
	public Integer bib_number;
	public Boolean dual_time;
	public Long split1;
	public Long split2;
	public Long split3;
	public Integer run_number;
	public Boolean disqualified;
	public Boolean did_not_finish;
	public Integer session_memory_location;
	public Integer memory_location;
	public Integer session_number;
}
