/*
 * Counts down on a Handler bound to the looper of the thread that builds the object, so every
 * callback runs on that thread. start splits the duration into equal steps and posts one runnable.
 * That runnable reports the remaining step count at each step and reposts itself, then calls
 * onTimeUp after the last step. cancel removes the pending runnable.
 */
package com.dalrorio.utils;

import android.os.Handler;

public class DelayTimer {
    private DelayListener mDelayListener;
    private Handler mHandler = new Handler();
    private DelayRunnable mDelayRunnable;

    public DelayTimer(DelayListener delayListener) {
        this.mDelayListener = delayListener;
    }

    public void start(long interval, long duration) {

        // interval must not exceed duration, and duration must be an exact multiple of it; if
        // interval is zero, the % check below throws an ArithmeticException.
        if (interval > duration) {
            throw new IllegalArgumentException("interval must bigger than duration");
        }

        if (duration % interval != 0) {
            throw new IllegalArgumentException("multiple exception");
        }

        // Example: interval 1000 and duration 5000 give count 5, so onIntervalReached is called
        // with 5 at once, then with 4, 3, 2 and 1 at 1000 ms steps, and onTimeUp is called at 5000
        // ms.
        int count = (int) (duration / interval);

        // A countdown still running is dropped, so only the new one counts.
        cancel();
        mDelayRunnable = new DelayRunnable(count, (int) interval);

        mHandler.post(mDelayRunnable);
    }

    public void cancel() {
        if (mDelayRunnable != null) {
            mHandler.removeCallbacks(mDelayRunnable);
        }
    }

    private class DelayRunnable implements Runnable {

        private int count;
        private int delay;

        DelayRunnable(int count, int delay) {
            this.count = count;
            this.delay = delay;
        }

        @Override
        public void run() {

            // Once count reaches 0 nothing more is posted, so the chain ends after onTimeUp.
            if (count != 0) {
                mDelayListener.onIntervalReached(count);
                // The runnable posts itself and counts down after each callback.
                mHandler.postDelayed(this, delay);
            } else {
                mDelayListener.onTimeUp();
            }
            // After onTimeUp the count drops to -1, but the runnable is no longer posted, so it
            // never runs again.
            count--;
        }
    }

    public interface DelayListener {
        void onIntervalReached(int durationCountDown);
        void onTimeUp();
    }

}
