/*
 * Gives each ad a retry schedule on the main thread: a failed load calls startRetry, which posts
 * one reload ten seconds later, and a successful load calls cancelRetry. The pending flag stops a
 * second retry from stacking on the first, and the counter caps scheduled retries at three until
 * it is reset.
 */
package com.fenvabex.ads;

import android.os.Handler;
import android.os.Looper;

import com.fenvabex.utils.LogUtils;

/**
 * Base of the SDK ads: after a failed load, onExecute (the reload) runs again after a delay, at
 * most MAX_RETRY_TIME times until cancelRetry (a successful load) starts the count again.
 */
public abstract class AbstractRetryableAd {
    private static final long RETRY_DELAY = 10000L;
    private static final int MAX_RETRY_TIME = 3;

    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // Cleared before onExecute so that a reload which fails again can schedule the next
            // retry.
            retryTaskRunning = false;
            onExecute();
        }
    };
    private boolean retryTaskRunning;
    private int retryTime;

    /**
     * The retry action; subclasses reload their ad here.
     */
    protected abstract void onExecute();

    /**
     * Schedules onExecute on the main looper after RETRY_DELAY ms, unless a retry is already
     * pending or the retries are used up.
     */
    public void startRetry() {
        if (retryTaskRunning || isReachMaxRetryTime()) {
            return;
        }
        // Counted when scheduled: after three failures retryTime is 3, so the fourth startRetry
        // returns without posting anything.
        retryTime++;
        retryTaskRunning = true;
        LogUtils.D(getClass().getSimpleName() + " retry " + retryTime + " in " + RETRY_DELAY + " ms");
        retryHandler.postDelayed(retryTask, RETRY_DELAY);
    }

    /**
     * Drops a pending retry and resets the retry count.
     */
    public void cancelRetry() {
        retryHandler.removeCallbacks(retryTask);
        retryTaskRunning = false;
        retryTime = 0;
    }

    /**
     * @return true while a retry is scheduled and has not run yet
     */
    public boolean isRetryTaskRunning() {
        return retryTaskRunning;
    }

    public boolean isReachMaxRetryTime() {
        return retryTime >= MAX_RETRY_TIME;
    }
}
