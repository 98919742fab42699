/*
 * Plain fields that mirror the server's racer-data JSON, with the snake_case names used as JSON
 * keys. Because the types are boxed, unset values stay null, and Gson leaves null fields out.
 */
package com.zalrivia.network;

public class RemoteRacerData {
    public Integer memory_location;
    public Integer session_memory_location;


    public String id;
    public Integer session_number;
    public Integer run_number;
    public Integer bib_number;

    public String timer;
    public Long start_time;
    public String started_at;
    public Long finish_time;
    public String finished_at;
    public Long split1;
    public Long split2;
    public Long split3;

    public Boolean disqualified;
    public Boolean did_not_finish;
    public Boolean dual_time;
    public String modified_on;
}
