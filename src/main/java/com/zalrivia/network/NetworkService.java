/*
 * Declares the Retrofit endpoints relative to NetworkAdapter.SERVER. The two POST methods block
 * and return the response, and the queue jobs call them. The three GET methods deliver their
 * result asynchronously through a Callback, with session and racer-data lists fetched one page at
 * a time.
 */
package com.zalrivia.network;

import com.zalrivia.util.RetroPagination;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface NetworkService {
    /**
     * Both put methods send a POST with the JSON object as the request body.
     */
    @POST("/racer-data/")
    Response putRacerData(@Body JsonObject body);

    @POST("/session/")
    Response putSession(@Body JsonObject body);

    @GET("/racer-data/")
    void getRacerData(@Query("session") String sessionId, @Query("page") Integer page, Callback<RetroPagination.PagedObject<RemoteRacerData>> callback);

    @GET("/session/")
    void getSession(@Query("timer") String timerId, @Query("page") Integer page, Callback<RetroPagination.PagedObject<RemoteSession>> callback);

    @GET("/timer/")
    void getTimer(Callback<RemoteTimer> callback);
}
