/*
 * Reads two on-screen joysticks and turns their positions into the four flight axes. The x of
 * stick 1 always drives yaw and the x of stick 2 always drives roll. The y axes swap with the
 * joystick mode: mode 1 puts throttle on stick 1 and pitch on stick 2, and any other mode does the
 * reverse. Each getter polls the stick at call time and passes the value through the inherited
 * bound methods, returning 0 until the views exist. The touch callbacks only swap the handle
 * drawable between pressed and normal.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.app.Service;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrorio.widget.JoyStickView;

/**
 * Virtual Joystick Control
 *
 */
public class JoyStickControlFragment extends ControlBaseFragment implements JoyStickView.JoyStickListener{

    private JoyStickView mJoystick1;
    private JoyStickView mJoystick2;

    private Vibrator mVibrator;

    /**
     * Every read of the matching stick reuses this object, so the getters fill it instead of
     * allocating a new one.
     */
    private PointF mXY1 = new PointF();

    private PointF mXY2 = new PointF();

    /**
     * Millisecond timings that alternate off and on, starting with off.
     */
    private long[] VIBRATOR_PATTERN = new long[]{100, 10, 100, 80};//off on off on

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(com.dalrorio.airselfie2.R.layout.fragment_joystick_control, container, false);
        setupView(v);
        return v;
    }

    private void setupView(View v) {
        mJoystick1 = v.findViewById(com.dalrorio.airselfie2.R.id.joyStickView1);
        mJoystick1.setSize(0.65f);
        mJoystick1.setMovable(true);
        mJoystick1.setResource(com.dalrorio.airselfie2.R.drawable.rc_stick_bg_land,
                com.dalrorio.airselfie2.R.drawable.rc_stick_handler_land_normal);
        mJoystick1.setJoyStickListener(this);
        mJoystick1.setZOrderMediaOverlay(true);

        mJoystick2 = v.findViewById(com.dalrorio.airselfie2.R.id.joyStickView2);
        mJoystick2.setSize(0.65f);
        mJoystick2.setMovable(true);
        mJoystick2.setResource(com.dalrorio.airselfie2.R.drawable.rc_stick_bg_land,
                com.dalrorio.airselfie2.R.drawable.rc_stick_handler_land_normal);
        mJoystick2.setJoyStickListener(this);
        mJoystick2.setZOrderMediaOverlay(true);
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        mVibrator = (Vibrator)getActivity().getSystemService(Service.VIBRATOR_SERVICE);
        // When the drone-face setting is disabled, the base class leaves mDroneFace at 0, so it is
        // forced to 1 here; otherwise roll, pitch and yaw would always come out as 0.
        if (!getResources().getBoolean(com.dalrorio.airselfie2.R.bool.drone_face_switch)) {
            mDroneFace = 1;
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        // Stops any running vibration and drops the reference, so vibrate does nothing after
        // detach.
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    @Override
    public float getThr() {
        float result;
        // Example: in mode 1 with rate 1, stick 1 at y 0.5 gives throttle 0.5; in any other mode,
        // getEle reads that same push as pitch instead.
        if (mControlMode == 1) {
            if (mJoystick1 != null) {
                mJoystick1.getXY(mXY1);
                result = boundThr(mXY1.y);
            } else {
            	result = 0.0f;
            }
        } else {
            if (mJoystick2 != null) {
                mJoystick2.getXY(mXY2);
                result = boundThr(mXY2.y);
            } else {
            	result = 0.0f;
            }
        }
    	return result;
    }

    @Override
    public float getAli() {
    	float result;
        // Roll comes from the x of stick 2 in every mode.
        if (mJoystick2 != null) {
            mJoystick2.getXY(mXY2);
            result = boundAli(mXY2.x);
        } else {
        	result = 0.0f;
        }
    	return result;
    }

    @Override
    public float getEle() {
        float result;
        if (mControlMode == 1) {
            if (mJoystick2 != null) {
                mJoystick2.getXY(mXY2);
                result = boundEle(mXY2.y);
            } else {
            	result = 0.0f;
            }
        } else {
            if (mJoystick1 != null) {
                mJoystick1.getXY(mXY1);
                result = boundEle(mXY1.y);
            } else {
            	result = 0.0f;
            }
        }
    	return result;
    }

    @Override
    public float getYaw() {
    	float result;
        // Yaw comes from the x of stick 1 in every mode.
        if (mJoystick1 != null) {
            mJoystick1.getXY(mXY1);
            result = boundYaw(mXY1.x);
        } else {
        	result = 0.0f;
        }
    	return result;
    }

    @Override
    public void onJoyStickTouchDown(JoyStickView joyStickView) {
        // equals picks out which stick was touched; a view that matches neither is ignored.
        if (joyStickView.equals(mJoystick1)) {
            mJoystick1.setResource(com.dalrorio.airselfie2.R.drawable.rc_stick_bg_land,
                    com.dalrorio.airselfie2.R.drawable.rc_stick_handler_land_pressed);
        } else if (joyStickView.equals(mJoystick2)) {
            mJoystick2.setResource(com.dalrorio.airselfie2.R.drawable.rc_stick_bg_land,
                    com.dalrorio.airselfie2.R.drawable.rc_stick_handler_land_pressed);
        }
    }

    @Override
    public void onJoyStickTouchUp(JoyStickView joyStickView) {
        if (joyStickView.equals(mJoystick1)) {
            mJoystick1.setResource(com.dalrorio.airselfie2.R.drawable.rc_stick_bg_land,
                    com.dalrorio.airselfie2.R.drawable.rc_stick_handler_land_normal);
        } else if (joyStickView.equals(mJoystick2)) {
            mJoystick2.setResource(com.dalrorio.airselfie2.R.drawable.rc_stick_bg_land,
                    com.dalrorio.airselfie2.R.drawable.rc_stick_handler_land_normal);
        }
    }

    @Override
    public void onDoubleTap(JoyStickView joyStickView) {

    }

    private void vibrate() {
        if (mVibrator != null) {
            // A repeat index of -1 plays the pattern once without looping.
            mVibrator.vibrate(VIBRATOR_PATTERN, -1);
        }
    }
}
