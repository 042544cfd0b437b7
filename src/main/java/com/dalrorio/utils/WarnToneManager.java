package com.dalrorio.utils;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Plays sounds from a loaded SoundPool. A sound given a period repeats every period ms until it is
 * cancelled; pause holds the repeats and resume plays them again.
 */
public class WarnToneManager {
    private final SoundPool mPool;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SparseArray<Repeat> mRepeats = new SparseArray<>();
    private boolean mPaused;

    public WarnToneManager(SoundPool pool) {
        mPool = pool;
    }

    /**
     * loop is the repeat period in ms, 0 plays once. cancelPrevious first ends a repeat of the same
     * sound, so the period starts again from now; without it a running repeat goes on unchanged.
     */
    public void playSound(int soundId, int loop, boolean cancelPrevious) {
        if (cancelPrevious) {
            cancel(soundId);
        }
        if (loop <= 0) {
            mPool.play(soundId, 1, 1, 0, 0, 1f);
            return;
        }
        if (mRepeats.get(soundId) != null) {
            return;
        }
        Repeat repeat = new Repeat(soundId, loop);
        mRepeats.put(soundId, repeat);
        if (!mPaused) {
            repeat.run();
        }
    }

    public void cancel(int soundId) {
        Repeat repeat = mRepeats.get(soundId);
        if (repeat != null) {
            mHandler.removeCallbacks(repeat);
            mRepeats.remove(soundId);
        }
    }

    /**
     * Touches only the schedule, not the pool, so it may run after the pool is released.
     */
    public void cancelAll() {
        mHandler.removeCallbacksAndMessages(null);
        mRepeats.clear();
    }

    public void pause() {
        mPaused = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void resume() {
        if (mPaused) {
            mPaused = false;
            for (int i = 0; i < mRepeats.size(); i++) {
                mRepeats.valueAt(i).run();
            }
        }
    }

    private class Repeat implements Runnable {
        private final int mSoundId;
        private final int mPeriod;

        Repeat(int soundId, int period) {
            mSoundId = soundId;
            mPeriod = period;
        }

        @Override
        public void run() {
            mPool.play(mSoundId, 1, 1, 0, 0, 1f);
            mHandler.postDelayed(this, mPeriod);
        }
    }
}
