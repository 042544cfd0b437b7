/*
 * Maps eight on-screen buttons, arranged in four opposing pairs, onto the inherited btn_thr,
 * btn_yaw, btn_ali and btn_ele fields, and the getters return those fields scaled. Pressing a
 * button writes a preset from AppSettings into its field and vibrates. Releasing, cancelling or
 * sliding off the button writes VALUE_NULL back. While one button of a pair is held its partner is
 * disabled, so each field has only one writer at a time. getThr scales by mSpeedRate alone, while
 * the other three getters also multiply by mDroneFace.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.app.Service;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalrorio.airselfie2.R;
import com.dalrorio.settings.AppSettings;

public class SingleHandSelfieFragment extends ControlBaseFragment implements View.OnTouchListener{

    private static String TAG = "SingleHandSelfieFragment";

    /**
     * Pairs and the field each pair writes: up/down set btn_thr, turn left/right set btn_yaw,
     * towards left/right set btn_ali, forward/backward set btn_ele.
     */
    private Button mUpButton, mDownButton, mTurnLeftButton, mTurnRightButton, mTowardsLeftButton,
                    mTowardsRightButton, mForwardButton, mBackwardButton;

    private AppSettings mSettings;
    protected Vibrator mVibrator;
    /**
     * Pattern in milliseconds: wait 100, vibrate 10, pause 100, vibrate 80.
     */
    protected long vibrator_keypad[] = {100, 10, 100, 80};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_single_hand, container, false);
        setupView(rootView);
        return rootView;
    }

    private void setupView(View rootView){
        mUpButton = rootView.findViewById(R.id.btn_up);
        mDownButton = rootView.findViewById(R.id.btn_down);
        mTurnLeftButton = rootView.findViewById(R.id.btn_turn_left);
        mTurnRightButton = rootView.findViewById(R.id.btn_turn_right);
        mTowardsLeftButton = rootView.findViewById(R.id.btn_towards_left);
        mTowardsRightButton = rootView.findViewById(R.id.btn_towards_right);
        mForwardButton = rootView.findViewById(R.id.btn_forward);
        mBackwardButton = rootView.findViewById(R.id.btn_backward);


        mUpButton.setOnTouchListener(this);
        mDownButton.setOnTouchListener(this);
        mTurnLeftButton.setOnTouchListener(this);
        mTurnRightButton.setOnTouchListener(this);
        mTowardsLeftButton.setOnTouchListener(this);
        mTowardsRightButton.setOnTouchListener(this);
        mForwardButton.setOnTouchListener(this);
        mBackwardButton.setOnTouchListener(this);
    }

    protected void vibrate(long pattern[], int repeat) {
        // mVibrator is assigned in onAttach, so this must not run before the fragment is attached.
        mVibrator.vibrate(pattern, repeat);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mVibrator = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
        // Supplies the preset written on each press and the VALUE_NULL written on release.
        mSettings = AppSettings.getInstance(getActivity());

        // Setting -1 reverses the sign of getAli, getEle and getYaw; getThr does not use
        // mDroneFace.
        if (!getResources().getBoolean(R.bool.drone_face_switch)) {
            mDroneFace = -1;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every branch below follows one rule. The opposite button is disabled on every event, so
        // only one direction per axis can be active. It is enabled again on ACTION_UP or
        // ACTION_CANCEL, or on ACTION_MOVE once this button is no longer pressed (the finger slid
        // off).
        int action = event.getAction();
        // Android calls a view's touch listener only while that view is enabled. Disabling the
        // partner therefore makes it ignore touches until this button lets go.
        if(v.equals(mUpButton)) {
            // The partner is disabled on every event, including the releasing one; the release
            // case re-enables it within the same call.
            mDownButton.setEnabled(false);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    vibrate(vibrator_keypad, -1);
                    // The preset stays in btn_thr for the whole hold, because ACTION_MOVE writes
                    // nothing while the button is still pressed.
                    btn_thr = mSettings.INDOOR_VALUE_UP;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // This listener runs before the Button's own touch handling, so isPressed
                    // reflects the state left by earlier events. Once the Button has cleared that
                    // state because the finger moved off, this resets the value without waiting
                    // for ACTION_UP.
                    if (!mUpButton.isPressed()) {
                        mDownButton.setEnabled(true);
                        btn_thr = mSettings.VALUE_NULL;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mDownButton.setEnabled(true);
                    btn_thr = mSettings.VALUE_NULL;
                    break;
            }
        }else if(v.equals(mDownButton)) {
            mUpButton.setEnabled(false);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    vibrate(vibrator_keypad, -1);
                    // Same pattern as the up button, with the down preset written to btn_thr.
                    btn_thr = mSettings.INDOOR_VALUE_DOWN;
                    Log.v("test","20200325---------btn_thr="+btn_thr);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mDownButton.isPressed()) {
                        mUpButton.setEnabled(true);
                        btn_thr = mSettings.VALUE_NULL;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mUpButton.setEnabled(true);
                    btn_thr = mSettings.VALUE_NULL;
                    break;
            }
        }else if(v.equals(mTurnLeftButton)){
            mTurnRightButton.setEnabled(false);
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    vibrate(vibrator_keypad, -1);
                    // The turn pair follows the same pattern, writing btn_yaw.
                    btn_yaw = mSettings.INDOOR_VALUE_ROTATE_LEFT;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mTurnLeftButton.isPressed()) {
                        mTurnRightButton.setEnabled(true);
                        btn_yaw = mSettings.VALUE_NULL;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTurnRightButton.setEnabled(true);
                    btn_yaw = mSettings.VALUE_NULL;
                    break;
            }
        }else if(v.equals(mTurnRightButton)){
            mTurnLeftButton.setEnabled(false);
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    vibrate(vibrator_keypad, -1);
                    btn_yaw = mSettings.INDOOR_VALUE_ROTATE_RIGHT;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mTurnRightButton.isPressed()) {
                        mTurnLeftButton.setEnabled(true);
                        btn_yaw = mSettings.VALUE_NULL;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTurnLeftButton.setEnabled(true);
                    btn_yaw = mSettings.VALUE_NULL;
                    break;
            }
        }else if(v.equals(mTowardsLeftButton)){
            mTowardsRightButton.setEnabled(false);
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    vibrate(vibrator_keypad, -1);
                    // The towards pair follows the same pattern, writing btn_ali.
                    btn_ali = mSettings.INDOOR_VALUE_LEFT;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(!mTowardsLeftButton.isPressed()) {
                        mTowardsRightButton.setEnabled(true);
                        btn_ali = mSettings.VALUE_NULL;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTowardsRightButton.setEnabled(true);
                    btn_ali = mSettings.VALUE_NULL;
                    break;
            }
        }else if(v.equals(mTowardsRightButton)){
            mTowardsLeftButton.setEnabled(false);
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    vibrate(vibrator_keypad, -1);
                    btn_ali = mSettings.INDOOR_VALUE_RIGHT;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mTowardsRightButton.isPressed()) {
                        mTowardsLeftButton.setEnabled(true);
                        btn_ali = mSettings.VALUE_NULL;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTowardsLeftButton.setEnabled(true);
                    btn_ali = mSettings.VALUE_NULL;
                    break;
            }
        }else if(v.equals(mForwardButton)){
            mBackwardButton.setEnabled(false);
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    vibrate(vibrator_keypad, -1);
                    // The forward/backward pair follows the same pattern, writing btn_ele.
                    btn_ele = mSettings.INDOOR_VALUE_FRONT;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mForwardButton.isPressed()) {
                        mBackwardButton.setEnabled(true);
                        btn_ele = mSettings.VALUE_NULL;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mBackwardButton.setEnabled(true);
                    btn_ele = mSettings.VALUE_NULL;
                    break;
            }
        }else if(v.equals(mBackwardButton)){
            mForwardButton.setEnabled(false);
            switch (action){
                case MotionEvent.ACTION_DOWN:
                    vibrate(vibrator_keypad, -1);
                    btn_ele = mSettings.INDOOR_VALUE_REAR;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!mBackwardButton.isPressed()) {
                        mForwardButton.setEnabled(true);
                        btn_ele = mSettings.VALUE_NULL;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mForwardButton.setEnabled(true);
                    btn_ele = mSettings.VALUE_NULL;
                    break;
            }
        }
        // Returning false lets the Button's own touch handling run. That keeps its pressed state
        // and visual feedback current, and the isPressed checks above rely on it.
        return false;
    }

    @Override
    public float getThr() {
        // Example: with btn_thr at 0.5 and mSpeedRate at 0.8 this returns 0.4; at rest, VALUE_NULL
        // is scaled the same way.
        return (btn_thr * mSpeedRate);
    }

    @Override
    public float getAli() {
        // Example: with btn_ali at 0.5, mSpeedRate at 0.8 and mDroneFace at -1 this returns -0.4,
        // so the same button moves the other way.
        return (btn_ali * mSpeedRate * mDroneFace);
    }

    @Override
    public float getEle() {
        // Scaled and sign-flipped the same way as getAli.
        return (btn_ele * mSpeedRate * mDroneFace);
    }

    @Override
    public float getYaw() {
        // Scaled and sign-flipped the same way as getAli.
        return (btn_yaw * mSpeedRate * mDroneFace);
    }
}
