/*
 * Runs a timed toss countdown overlay: three indicator dots light one by one with a countdown
 * sound, then the view fades out and hides itself. startHint picks the first step and posts
 * mStepRunnable. Each run calls updateHintByStep with the current mStep, which advances through
 * nextStep until step 4 starts the fade; the fade's end calls stopHint to reset. mMotorOn, set
 * from outside, lets a takeoff or land request skip straight to the fade with the toss sound. The
 * SoundPool lives from onAttach to onDetach.
 */
package com.dalrorio.widget;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrorio.airselfie2.R;

public class TossHintFragment extends Fragment {
    private static final String TAG = "TossHintFragment";

    /**
     * Milliseconds between countdown steps.
     */
    private static final int DELAY_INTERVAL = 1000;
    /**
     * Bound to the looper of the thread that creates the fragment, so every step runs on that
     * thread.
     */
    private Handler mHandler = new Handler();

    private TextView mHintView;
    private ViewGroup mIndicatorGroup;
    private View mIndicator1;
    private View mIndicator2;
    private View mIndicator3;

    /**
     * 0 when idle, 1 to 3 during the countdown, 4 for the fade; it is read when the runnable
     * fires, not when it is posted.
     */
    private int mStep = 0;
    private Runnable mStepRunnable = new Runnable() {
        @Override
        public void run() {
            updateHintByStep(mStep);
        }
    };

    private boolean mTakeoffOrLand;
    private boolean mMotorOn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_toss_hint, container, false);

        mHintView = v.findViewById(R.id.hint);
        mIndicatorGroup = v.findViewById(R.id.indicator_group);
        mIndicator1 = v.findViewById(R.id.indicator1);
        mIndicator2 = v.findViewById(R.id.indicator2);
        mIndicator3 = v.findViewById(R.id.indicator3);

        // Starts hidden, so isShowing reports false until the first step makes the view visible.
        v.setVisibility(View.GONE);

        return v;
    }

    public void startHint(boolean takeoffOrLand) {
        mTakeoffOrLand = takeoffOrLand;

        // A fade still running from the previous hint must not hide this one when it ends.
        if (getView() != null && getView().getAnimation() != null) {
            getView().getAnimation().setAnimationListener(null);
            getView().clearAnimation();
        }
        // Drops any step still queued, so a restart doesn't run two sequences at once.
        mHandler.removeCallbacks(mStepRunnable);
        // Trace: with the motor off, steps 1, 2, 3 and 4 run at 400, 1400, 2400 and 3400 ms; with
        // the motor on and takeoffOrLand true, step 4 runs at 400 ms.
        mStep = (mMotorOn && mTakeoffOrLand) ? 4 : 1;
        mHandler.postDelayed(mStepRunnable, 400);
    }

    public void stopHint() {
        if (getView() != null) {
            if (mIndicatorGroup.getVisibility() == View.VISIBLE) {
                mIndicatorGroup.setVisibility(View.INVISIBLE);
            }
            if (mHintView.getVisibility() == View.VISIBLE) {
                mHintView.setVisibility(View.INVISIBLE);
            }
            getView().setVisibility(View.GONE);

        }
        // Resetting the step and removing the callback also cancels a countdown that is stopped
        // midway.
        mStep = 0;
        mHandler.removeCallbacks(mStepRunnable);

    }

    public void setMotorOn(boolean motorOn) {
        mMotorOn = motorOn;
    }

    public boolean isShowing() {
        return (getView() != null && getView().getVisibility() == View.VISIBLE);
    }

    private void updateHintByStep(int step) {
        if (getView() != null) {
            // Every step first makes the root visible.
            if (getView().getVisibility() != View.VISIBLE) {
                getView().setVisibility(View.VISIBLE);
            }

            switch (step) {
                case 1:
                    // Step 1 shows the dots, hides the text hint and lights only the first dot.
                    if (mIndicatorGroup.getVisibility() == View.INVISIBLE) {
                        mIndicatorGroup.setVisibility(View.VISIBLE);
                    }

                    if (mHintView.getVisibility() == View.VISIBLE) {
                        mHintView.setVisibility(View.INVISIBLE);
                    }
                    mIndicator1.setEnabled(true);
                    mIndicator2.setEnabled(false);
                    mIndicator3.setEnabled(false);

                    playSound(mSoundCounterDownID);

                    // Each counting step queues the next one DELAY_INTERVAL later; step 4 queues
                    // nothing, which ends the chain.
                    nextStep();
                    break;
                case 2:
                    mIndicator1.setEnabled(true);
                    mIndicator2.setEnabled(true);
                    mIndicator3.setEnabled(false);
                    playSound(mSoundCounterDownID);
                    nextStep();
                    break;
                case 3:
                    mIndicator1.setEnabled(true);
                    mIndicator2.setEnabled(true);
                    mIndicator3.setEnabled(true);
                    playSound(mSoundCounterDownID);
                    nextStep();
                    break;
                case 4: {
                    // Checks the flags as they are at this moment, so the toss sound also plays
                    // after a full countdown if setMotorOn(true) arrived during it.
                    if (mTakeoffOrLand && mMotorOn) {
                        playSound(mSoundTossID);
                    }

                    Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Returns to the idle state with mStep 0 and everything hidden.
                            stopHint();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    getView().startAnimation(anim);
                }
                break;
                // Step 0, or any other value, only makes the view visible.
                default:
                    break;
            }
        }
    }

    private void nextStep() {
        mStep++;
        mHandler.postDelayed(mStepRunnable, DELAY_INTERVAL);
    }

    private SoundPool mSoundPool;
    private int mSoundCounterDownID;
    private int mSoundTossID;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // At most one stream plays at a time; both sounds load asynchronously, and their ids are
        // kept for playSound.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mSoundCounterDownID = mSoundPool.load(activity, R.raw.toss_counterdown, 1);
        mSoundTossID = mSoundPool.load(activity, R.raw.toss_ready, 1);

        // State starts fresh each time the fragment is attached.
        mStep = 0;
        mMotorOn = false;
        mTakeoffOrLand = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSoundPool.release();
        // Nulled after release, so playSound does nothing from then on.
        mSoundPool = null;
    }

    private void playSound(int id) {
        if (mSoundPool != null) {
            mSoundPool.play(id, 1, 1, 0, 0, 1.0f);
        }
    }
}
