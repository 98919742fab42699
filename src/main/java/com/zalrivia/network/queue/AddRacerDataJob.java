/*
 * Queue job that keeps racer data as a JSON string and, when run, parses it back and posts it
 * through NetworkService.putRacerData.
 */
package com.zalrivia.network.queue;

import com.zalrivia.network.NetworkAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AddRacerDataJob extends QueueJob {
    private String jsonData;

    public AddRacerDataJob(JsonObject data){
        jsonData = data.toString();
    }

    @Override
    public void onRun() throws Throwable {
        JsonObject json = new JsonParser().parse(jsonData).getAsJsonObject();
        NetworkAdapter.api().putRacerData(json);
    }
}
