/*
 * Owns one lazily created job queue for the app, plus an uploading flag and a main-thread handler
 * that UploadJob uses to tell listeners whether an upload is in progress.
 */
package com.zalrivia.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalrivia.BrowerApp;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;

public class NetworkQueueManager {
    private static JobManager mManager;

    public static boolean isUploading = false;
    /**
     * Bound to the main looper, so UploadJob's delayed reset of isUploading runs on the main
     * thread.
     */
    public static Handler isUploadingHandler = new Handler(Looper.getMainLooper());

    public static JobManager getManager() {
        // The manager is built and started on the first call; later calls reuse it.
        if (mManager == null){
            mManager = new JobManager(BrowerApp.getContext());
            mManager.start();
        }
        return mManager;
    }

    public static void addJob(Job job){
        Log.d("DEBUG","addJob()");
        getManager().addJobInBackground(job);
    }

    public static void start() {
        getManager().start();
    }
}
