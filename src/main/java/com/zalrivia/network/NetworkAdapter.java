/*
 * Holds the process-wide REST adapter and HTTP client that the network code shares. Retrofit
 * NetworkService proxies come from api(), while UploadJob posts raw JSON through getClient() to
 * SERVER plus a path.
 */
package com.zalrivia.network;

import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;

public class NetworkAdapter {

    /**
     * UploadJob appends endpoint paths such as /session/ to this base to build its request URLs.
     */
    public static final String SERVER = "https://race-server.example/api";

    /**
     * Logging is off, so request and response bodies are not written to the device log.
     */
    private static final RestAdapter ADAPTER = new RestAdapter.Builder()
            .setEndpoint(SERVER)
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .build();

    private static final NetworkService service = ADAPTER.create(NetworkService.class);

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static NetworkService api() {
        // Builds a new proxy from the shared adapter on every call.
        return ADAPTER.create(NetworkService.class);
    }
    public static RestAdapter getAdapter() {
        return ADAPTER;
    }
    public static OkHttpClient getClient() {
        return CLIENT;
    }

}
