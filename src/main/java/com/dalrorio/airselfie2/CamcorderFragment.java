package com.dalrorio.airselfie2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrorio.utils.CommonUtil;
import com.dalrorio.widget.NumberCircleProgressBar;

/**
 * Base for the capture-control fragments, with a snapshot button, a record toggle and a
 * recording-time label. A subclass inflates its layout and must assign all three views in
 * onInflateViews. onCreateView then checks them and attaches the listeners, so user actions reach
 * the host through the UIInterface. The record toggle does not flip itself. The host reports the
 * real state back through setRecordState, while photoMode, movieMode and the time methods switch
 * the visible controls.
 */
public abstract class CamcorderFragment extends Fragment  implements View.OnClickListener, View.OnTouchListener {

    protected NumberCircleProgressBar mSnapButton;
    protected ToggleButton mRecordButton;
    protected TextView mRecTime;

    interface UIInterface {
        void onSnap();
        void onStartRecord();
        void onStopRecord();
    }

    private UIInterface mUIInterface;
    /**
     * Mirrors the last state given to setRecordState. photoMode and resetRecordingTime also clear
     * it.
     */
    private boolean mIsRecording = false;

    public void setUIInterface(UIInterface mUIInterface) {
        this.mUIInterface = mUIInterface;
    }

    @Override
    public void onClick(View v) {
        if(v.equals(mSnapButton) && mUIInterface != null) {
            mUIInterface.onSnap();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(v.equals(mRecordButton)) {
            // Without a listener the touch is passed on, so the toggle behaves as a normal button.
            if(mUIInterface == null) return false;
            // Returning true below stops the view's own touch handling, so the pressed look is set
            // by hand here and the checked state never changes on a tap.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setPressed(true);
            }
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                v.setPressed(false);
                // Checked means a recording is running, so lifting the finger asks to stop;
                // unchecked asks to start.
                if(mRecordButton.isChecked()) {
                    mUIInterface.onStopRecord();
                } else {
                    mUIInterface.onStartRecord();
                }

            }
        }

        return true;
    }

    protected abstract View onInflateViews(LayoutInflater inflater, @Nullable ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = onInflateViews(inflater, container);

        // Fails at once if a subclass did not assign every view, instead of failing later in one
        // of the setters.
        if(mSnapButton == null || mRecordButton == null || mRecTime == null) {
            throw new IllegalArgumentException("corresponding view should be assigned");
        }

        mSnapButton.setOnClickListener(this);
        mRecordButton.setOnTouchListener(this);
        return view;
    }

    public void setCaptureProgress(int percent) {
        mSnapButton.setProgress(percent);
    }

    public void photoMode() {
        mRecordButton.setVisibility(View.INVISIBLE);
        mRecTime.setVisibility(View.INVISIBLE);
        mSnapButton.setVisibility(View.VISIBLE);
        mIsRecording = false;
    }

    public void movieMode() {
        resetRecordingTime();
        mRecordButton.setVisibility(View.VISIBLE);
        mSnapButton.setVisibility(View.INVISIBLE);
    }

    public void enableSnapshot(boolean enabled) {
        mSnapButton.setEnabled(enabled);
    }

    public void enableRecord(boolean enabled) {
        mRecordButton.setEnabled(enabled);
    }

    public void setRecordState(boolean isRecording) {
        // Only a change is applied. Because resetRecordingTime clears the flag without unchecking
        // the button or hiding the label, a later setRecordState(false) is skipped.
        if(mIsRecording != isRecording) {
            mIsRecording = isRecording;
            if(mIsRecording) {
                mRecordButton.setChecked(true);
                mRecTime.setVisibility(View.VISIBLE);
            } else {
                mRecordButton.setChecked(false);
                mRecTime.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void updateRecordingTime(int totalSeconds) {
        mRecTime.setText(CommonUtil.secondsToTime(totalSeconds));
    }

    @SuppressLint("SetTextI18n")
    public void resetRecordingTime() {
        mRecTime.setText("00:00");
        mIsRecording = false;
    }

}
