/*
 * Declares the Retrofit endpoints for timers, sessions and racer data. The GET methods return
 * results asynchronously through a Callback, and the session and racer-data listings take a page
 * number. The POST methods send a JSON body and return the Response synchronously.
 */
package com.zalrivia.common.network;

import com.zalrivia.common.util.RetroPagination;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface NetworkService
{
	@GET("/timer/") void getTimer(Callback<RemoteTimer> callback);

	@POST("/session/") Response putSession(@Body JsonObject body);

	@POST("/racer-data/") Response putRacerData(@Body JsonObject body);

	@GET("/session/") void getSession(@Query("timer") String timer, @Query("page") Integer page, Callback<RetroPagination.PagedObject<RemoteSession>> callback);

	@GET("/racer-data/") void getRacerData(@Query("session") String session, @Query("page") Integer page, Callback<RetroPagination.PagedObject<RemoteRacerData>> callback);
}
