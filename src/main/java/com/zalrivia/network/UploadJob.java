/*
 * Queues one JSON POST of a session or racer-data record and sends it with the shared OkHttp
 * client. The constructor serializes the record right away, so the job only holds strings. When a
 * send starts, onRun sets NetworkQueueManager.isUploading and posts an UploadEvent. Every run,
 * whether it succeeds or fails, schedules the flag to be cleared one second later. A non-2xx reply
 * sets refused and throws, so shouldReRunOnThrowable asks the queue to run the job again.
 */
package com.zalrivia.network;

import android.util.Log;

import com.zalrivia.bus.Bus;
import com.zalrivia.bus.events.UploadEvent;
import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class UploadJob extends Job {
    private static final Integer PRIORITY = 0;
    private String endpoint;
    private String body;
    public enum Type{
        SESSION,
        RACER_DATA
    }
    private Type type;
    /**
     * Transient, so this flag is not part of the job's serialized form and starts as false after
     * the job is restored.
     */
    private transient boolean refused;

    /**
     * All uploads share the POST group, so the queue runs them one at a time. Each job waits for
     * network access and is persisted across restarts.
     */
    private static Params getDefaultParams(){
        return new Params(PRIORITY)
                .groupBy("POST")
                .requireNetwork()
                .persist();
    }

    public UploadJob(RemoteSession session) {
        super(getDefaultParams());
        type = Type.SESSION;
        endpoint = "/session/";
        body = serialize(session);
    }

    public UploadJob(RemoteRacerData racerData) {
        super(getDefaultParams());
        type = Type.RACER_DATA;
        endpoint = "/racer-data/";
        body = serialize(racerData);
    }

    private String serialize(Object obj){
        return new Gson().toJson(obj);
    }

    @Override
    public void onAdded() {
        Log.d("DEBUG", "onAdded");
    }

    @Override
    public void onRun() throws Throwable {
        // Only a send that begins while the flag is clear posts the start event; sends that follow
        // while it is still set post nothing.
        if (!NetworkQueueManager.isUploading){
            NetworkQueueManager.isUploading = true;
            Bus.post(new UploadEvent());
        }

        Request request = new Request.Builder()
                .url(NetworkAdapter.SERVER + endpoint)
                .addHeader("Content-Type", "application/json")
                .method("POST", RequestBody.create(MediaType.parse("application/json"), body))
                .build();
        try {
            Log.d("DEBUG", "POST "+request.urlString());
            Log.d("DEBUG", body.length() + " bytes");

            // A thrown exception or a non-2xx status code counts as failure.
            Response response = NetworkAdapter.getClient().newCall(request).execute();
            Log.d("DEBUG", response.code() + " " + request.urlString());
            // Reads the whole response body just to log its length.
            Log.d("DEBUG", response.body().string().length() + " bytes");
            // isSuccessful is true only for status codes 200 to 299.
            refused = !response.isSuccessful();
            if (refused) throw new IOException("upload refused: " + response.code());
        }
        catch (Exception except){
            Log.d("DEBUG","exception "+except.toString());
            // Rethrown so the job queue sees the failure and consults shouldReRunOnThrowable.
            throw except;
        }
        finally {
            // Runs after both success and failure, so the flag always gets a scheduled reset.
            setIsUploadingToFalseAfterDelay();
        }
    }

    void setIsUploadingToFalseAfterDelay(){
        // Dropping the pending reset restarts the one-second wait. For example, if jobs finish 600
        // ms apart, the flag stays set and clears only 1000 ms after the last one.
        NetworkQueueManager.isUploadingHandler.removeCallbacksAndMessages(null);
        NetworkQueueManager.isUploadingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NetworkQueueManager.isUploading = false;
                Bus.post(new UploadEvent());
            }
        }, 1000);
    }

    @Override
    protected void onCancel() {
        Log.d("DEBUG", "onCancel");
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // An upload the server refused runs again; other failures are dropped.
        return refused;
    }
}
