/*
 * Base for the queued network jobs: each needs a network, is persisted, runs one at a time within
 * the "session" group, and is not retried after a thrown exception.
 */
package com.zalrivia.common.network.queue;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

public abstract class QueueJob extends Job {

    protected QueueJob() {
        super(new Params(1).requireNetwork().persist().groupBy("session"));
    }

    @Override
    public void onAdded() {
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
