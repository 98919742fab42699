/*
 * Sends one racer-data JSON object through putRacerData when the job queue runs this job.
 */
package com.zalrivia.common.network.queue;

import com.zalrivia.common.network.NetworkAdapter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AddRacerDataJob extends QueueJob {

    /**
     * Held as text because a persisted job is serialized, and a Gson JsonObject is not
     * Serializable.
     */
    private String jsonData;

    public AddRacerDataJob(JsonObject json) {
        this.jsonData = json.toString();
    }

    @Override
    public void onRun() throws Throwable {
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(jsonData).getAsJsonObject();
        NetworkAdapter.api().putRacerData(json);
    }
}
