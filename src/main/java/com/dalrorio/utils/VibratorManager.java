/*
 * Plays repeating vibration patterns so that a newer one takes over while older ones wait in a
 * list. Cancelling the current pattern resumes the earliest held one, not the latest. For example,
 * vibrate A, then B, then C leaves C playing with A and B held; cancel(C) then plays A and leaves
 * B held. pause and resume stop and restart the hardware without changing that state.
 */
package com.dalrorio.utils;

import android.content.Context;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.Arrays;

public class VibratorManager {
    private ArrayList<long[]> mPreviousPatternList = new ArrayList<>();
    private long[] mCurrentPattern;
    private Vibrator mVibrator;
    public VibratorManager(Context context) {
        this.mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate(long[] pattern) {
        if (mCurrentPattern == null) {
            vibrateCurrent(pattern);
        } else if(!Arrays.equals(mCurrentPattern, pattern)){
            mPreviousPatternList.add(mCurrentPattern);
            vibrateCurrent(pattern);
        }
    }

    public void vibrateOnce(long time) {
        mVibrator.vibrate(time);
    }

    public void cancel(long[] pattern) {
        if (mCurrentPattern == null) {
            // With no current pattern, the hardware is still stopped, which also ends a
            // vibrateOnce in progress.
            mVibrator.cancel();
        }
        else if (Arrays.equals(mCurrentPattern, pattern)) {
            if (mPreviousPatternList.size() != 0) {
                long[] previousPattern = mPreviousPatternList.get(0);
                mPreviousPatternList.remove(0);
                vibrateCurrent(previousPattern);
            }else {
                mCurrentPattern = null;
                mVibrator.cancel();
            }

        } else {
            // Held patterns are matched by content, as the current one is; the first match goes.
            for (int i = 0; i < mPreviousPatternList.size(); i++) {
                if (Arrays.equals(mPreviousPatternList.get(i), pattern)) {
                    mPreviousPatternList.remove(i);
                    break;
                }
            }
        }
    }

    public void cancelAll() {
        mPreviousPatternList.clear();
        mCurrentPattern = null;
        mVibrator.cancel();
    }

    private void vibrateCurrent(long[] pattern) {
        mCurrentPattern = pattern;
        // A repeat index of 0 loops the whole pattern until it is cancelled.
        mVibrator.vibrate(pattern, 0);
    }

    public void pause() {
        mVibrator.cancel();
    }

    public void resume() {
        if (mCurrentPattern != null) {
            // Restarts the current pattern from its beginning, not from where pause stopped it.
            mVibrator.vibrate(mCurrentPattern, 0);
        }
    }
}
