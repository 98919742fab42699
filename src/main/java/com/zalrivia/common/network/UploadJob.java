/*
 * Queues one POST of a session or racer-data record and sends it with the shared OkHttp client
 * when the job queue runs it. The record is serialized to JSON when the job is built. Jobs are
 * persisted, require network and share the group "POST". While a job runs,
 * NetworkQueueManager.isUploading is raised and an UploadEvent is posted; each finish, whether it
 * succeeded or not, schedules the flag to drop a second later.
 */
package com.zalrivia.common.network;

import android.util.Log;

import com.zalrivia.common.bus.Bus;
import com.zalrivia.common.bus.events.UploadEvent;
import com.zalrivia.common.preferences.Prefs;
import com.google.gson.Gson;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class UploadJob extends Job
{
	public enum Type {SESSION, RACER_DATA};

	private static final Integer PRIORITY = 0;
	/**
	 * Kept as JSON text, so a persisted job carries a plain string rather than the record object.
	 */
	private String body;
	private String endpoint;
	private UploadJob.Type type;
	/**
	 * Transient, so it is not written when the job is persisted; it only carries the outcome of
	 * onRun to shouldReRunOnThrowable.
	 */
	private transient boolean refused;

	private static Params getDefaultParams() {
		return new Params(PRIORITY).groupBy("POST").requireNetwork().persist();
	}

	public UploadJob(final RemoteSession session)
	{
		super(getDefaultParams());
		type = Type.SESSION;
		endpoint = "/session/";
		body = serialize(session);
	}

	public UploadJob(final RemoteRacerData data)
	{
		super(getDefaultParams());
		type = Type.RACER_DATA;
		endpoint = "/racer-data/";
		body = serialize(data);
	}

	private String serialize(final Object data)
	{
		return new Gson().toJson(data);
	}

	@Override
	public void onAdded()
	{
		Log.d("DEBUG", "onAdded");
	}

	@Override
	public void onRun() throws Throwable
	{
		// Only the job that raises the flag posts an event, so a burst of uploads announces its
		// start once.
		if(!NetworkQueueManager.isUploading) {
			NetworkQueueManager.isUploading = true;
			Bus.post(new UploadEvent());
		}
		// The URL is read from Prefs.getServer() each time the job runs, so it follows changes to
		// that preference.
		Request request = new Request.Builder()
										  .url(Prefs.getServer() + endpoint)
										  .addHeader("Content-Type", "application/json")
										  .method("POST", RequestBody.create(MediaType.parse("application/json"), body))
										  .build();
		try {
			Log.d("DEBUG", "POST " + request.urlString());
			Log.d("DEBUG", body.length() + " bytes");

			Response r = NetworkAdapter.getClient().newCall(request).execute();

			Log.d("DEBUG", r.code() + " " + request.urlString());
			Log.d("DEBUG", r.body().string().length() + " bytes");
			// An error status is a failed upload, which runs again; other failures are dropped
			refused = !r.isSuccessful();
			if(refused) throw new IOException("upload refused: " + r.code());
		} catch(Exception e) {
			Log.d("DEBUG", "exception " + e.toString());
			throw e;
		} finally {
			setIsUploadingToFalseAfterDelay();
		}
	}

	/**
	 * Pending resets are cleared first, so a job that finishes within a second of the one before
	 * delays the reset, and back-to-back uploads keep the flag raised.
	 */
	void setIsUploadingToFalseAfterDelay()
	{
		NetworkQueueManager.isUploadingHandler.removeCallbacksAndMessages(null);
		NetworkQueueManager.isUploadingHandler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				NetworkQueueManager.isUploading = false;
				Bus.post(new UploadEvent());
			}
		}, 1000);
	}

	@Override
	protected void onCancel()
	{
		Log.d("DEBUG", "onCancel");
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable)
	{
		// True only after a non-2xx reply, so other exceptions end the job.
		return refused;
	}
}
