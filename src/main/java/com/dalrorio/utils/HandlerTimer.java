/*
 * A one-shot timer built on a Handler. start posts the time-up runnable after a delay, restart
 * moves it to a new delay, and stop removes it. mIsStarted shows whether a run is pending and is
 * cleared once the callback has run.
 */
package com.dalrorio.utils;

import android.os.Handler;
import android.util.Log;

public class HandlerTimer {
    public static final String TAG = "ElanTimer";
    private Handler mHandler;
    private boolean mIsStarted;

    private Runnable mOnTimeupRunnable;
    private Runnable mTimeUpRunnableInteral = new Runnable() {
        @Override
        public void run() {
            mOnTimeupRunnable.run();
            // The flag is cleared only after the user callback returns, so a start() called from
            // inside that callback is refused and logged.
            mIsStarted = false;
        }
    };

    public HandlerTimer(Runnable timeupRunnable) {
        this.mHandler = new Handler();
        this.mOnTimeupRunnable = timeupRunnable;
        mIsStarted = false;

        if (mOnTimeupRunnable == null)
            throw new IllegalArgumentException("no runnable is assigned!");
    }

    public void start(long msTimer) {
        // A second start while the timer is pending only logs an error and keeps the first delay.
        if (!mIsStarted) mHandler.postDelayed(mTimeUpRunnableInteral, msTimer);
        else Log.e(TAG, "Timer already started");

        mIsStarted = true;
    }

    /**
     * If the timer is pending, it is rescheduled to the new delay counted from now; if not, this
     * works like start.
     */
    public void restart(long newTimer) {
        if (mIsStarted) {
            mHandler.removeCallbacks(mTimeUpRunnableInteral); // First stop the timer
            mHandler.postDelayed(mTimeUpRunnableInteral, newTimer);
        }
        else start(newTimer);
    }

    public void stop() {
        if (mIsStarted) mHandler.removeCallbacks(mTimeUpRunnableInteral);
        mIsStarted = false;
    }

    public boolean isStarted() {
        return mIsStarted;
    }
}
