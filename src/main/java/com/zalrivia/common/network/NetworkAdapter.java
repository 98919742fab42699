/*
 * Holds process-wide Retrofit and OkHttp objects for talking to the race server. The RestAdapter
 * endpoint is read from Prefs.getServer() once, when the class loads, so later changes to that
 * preference don't reach api().
 */
package com.zalrivia.common.network;

import com.zalrivia.common.preferences.Prefs;
import com.squareup.okhttp.OkHttpClient;

import retrofit.RestAdapter;

public class NetworkAdapter
{
	public static final String SERVER = "http://race-server.example/api";
	private static final RestAdapter ADAPTER = new RestAdapter.Builder()
														.setEndpoint(Prefs.getServer())
														.setLogLevel(RestAdapter.LogLevel.NONE)
														.build();
	private static final NetworkService service = ADAPTER.create(NetworkService.class);
	private static final OkHttpClient CLIENT = new OkHttpClient();

	public static NetworkService api() {
		// Each call builds a new service proxy from the shared adapter.
		return ADAPTER.create(NetworkService.class);
	}

	public static RestAdapter getAdapter() {
		return ADAPTER;
	}

	public static OkHttpClient getClient() {
		// UploadJob sends its requests through this shared client.
		return CLIENT;
	}
}
