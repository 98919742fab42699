/*
 * Creates a single job queue on first use, bound to the application context, and lets callers add
 * jobs to it. isUploading and its handler are shared state that UploadJob sets and clears to
 * report upload activity.
 */
package com.zalrivia.common.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrivia.BrowerApp;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;

//Manages the queue for network requests
public class NetworkQueueManager
{
	private static JobManager mManager;

	/**
	 * Bound to the main looper, so the delayed resets of isUploading run on the main thread.
	 */
	public static Handler isUploadingHandler = new Handler(Looper.getMainLooper());
	public static volatile boolean isUploading = false;

	public static JobManager getManager()
	{
		// The first call creates the manager and starts it.
		if(mManager == null) {
			mManager = new JobManager(BrowerApp.getContext());
			mManager.start();
		}
		return mManager;
	}

	public static void addJob(Job job)
	{
		Log.d("DEBUG", "addJob()");
		// The job is handed to the queue without blocking the caller.
		getManager().addJobInBackground(job);
	}

	public static void start()
	{
		getManager().start();
	}
}
