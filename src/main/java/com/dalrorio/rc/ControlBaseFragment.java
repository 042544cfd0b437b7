/*
 * Turns raw stick deflections into scaled flight commands for control fragments: each bound method
 * zeroes small inputs, snaps near-full inputs to full scale, then multiplies by the sensitivity
 * rate read from AppSettings. onAttach and updateSettings load the rate, joystick mode and
 * drone-face sign, and onDetach zeroes them, so any bound call before attach or after detach
 * returns 0. Subclasses read their inputs, pass them through the bound methods and expose the
 * results through the four getters.
 */
package com.dalrorio.rc;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.dalrorio.settings.AppSettings;

/**
 * Abstract Control Fragment
 *
 */
public abstract class ControlBaseFragment extends Fragment {

    public static final String DOUBLE_TAP = "com.dalrorio.broadcast.double_tap";

    private final static float ZERO_VALUE = 0.0f;
    /**
     * Inputs whose magnitude is strictly below 0.20 count as centred; exactly 0.20 already passes
     * through.
     */
    private final static float DEAD_ZONE_ZERO = 0.20f;
    private final static float DEAD_ZONE_MAX = 0.95f;

    private static final float MAX_THR_VALUE = 1f;
    private static final float MAX_YAW_VALUE = 1f;
    private static final float MAX_ALI_VALUE = 1f;
    private static final float MAX_ELE_VALUE = 1f;

    protected float btn_thr = ZERO_VALUE;
    protected float btn_yaw = ZERO_VALUE;
    protected float btn_ele = ZERO_VALUE;
    protected float btn_ali = ZERO_VALUE;

    protected int mControlMode;
    protected int mDroneFace;
    protected float mSpeedRate;

    /**
     * Example with rate 0.8: input 0.1 gives 0, 0.5 gives 0.4, and 0.97 snaps to 1 and gives 0.8.
     * Because MAX_THR_VALUE is 1, inputs between the two thresholds keep their value. Throttle is
     * the only axis not multiplied by mDroneFace.
     */
    protected float boundThr(float value) {
    	float result;
        if (value > -DEAD_ZONE_ZERO && value < DEAD_ZONE_ZERO) {
            result = ZERO_VALUE;
        } else if (value > DEAD_ZONE_MAX) {
            result = MAX_THR_VALUE;
        } else if (value < -DEAD_ZONE_MAX) {
            result = -MAX_THR_VALUE;
        } else {
            result = value * MAX_THR_VALUE;
        }
        result = result * mSpeedRate;
        return result;
    }

    protected float boundAli(float value) {
    	float result;
        if (value > -DEAD_ZONE_ZERO && value < DEAD_ZONE_ZERO) {
            result = ZERO_VALUE;
        } else if (value > DEAD_ZONE_MAX) {
            result = MAX_ALI_VALUE;
        } else if (value < -DEAD_ZONE_MAX) {
            result = -MAX_ALI_VALUE;
        } else {
            result = value * MAX_ALI_VALUE;
        }
        // mDroneFace is 1 or -1 once set and flips the sign of this axis; if it was never set it
        // stays 0, and the axis always yields 0.
        result = result * mSpeedRate * mDroneFace;
        return result;
    }

    protected float boundEle(float value) {
    	float result;
        if (value > -DEAD_ZONE_ZERO && value < DEAD_ZONE_ZERO) {
            result = ZERO_VALUE;
        } else if (value > DEAD_ZONE_MAX) {
            result = MAX_ELE_VALUE;
        } else if (value < -DEAD_ZONE_MAX) {
            result = -MAX_ELE_VALUE;
        } else {
            result = value * MAX_ELE_VALUE;
        }
        result = result * mSpeedRate * mDroneFace;
        return result;
    }

    protected float boundYaw(float value) {
    	float result;
        if (value > -DEAD_ZONE_ZERO && value < DEAD_ZONE_ZERO) {
        	result = ZERO_VALUE;
        } else if (value > DEAD_ZONE_MAX) {
        	result = MAX_YAW_VALUE;
        } else if (value < -DEAD_ZONE_MAX) {
        	result = -MAX_YAW_VALUE;
        } else {
        	result = value * MAX_YAW_VALUE;
        }
        result = result * mSpeedRate * mDroneFace;
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Loads the settings so the bound methods have a rate; when drone_face_switch is false,
        // mDroneFace is not touched here.
        AppSettings appSettings = AppSettings.getInstance(activity);
        mSpeedRate = appSettings.getSensitivityRate();
        mControlMode = appSettings.getJoystickMode();
        if (getResources().getBoolean(com.dalrorio.airselfie2.R.bool.drone_face_switch)) {
            // A drone face of 0 gives sign 1, and any other value gives -1.
            mDroneFace = appSettings.getDroneFace() == 0 ? 1 : -1;
        }

    }

    @Override public void onDetach() {
        super.onDetach();
        mSpeedRate = 0;  
        mControlMode = 0;
        mDroneFace = 0;
    }

    /***
     * Update settings during the drone control 
     * 
     * @param activity  activity to read the settings with
     */
    public void updateSettings(Activity activity) {
        // Repeats the onAttach reads so that settings changed during flight apply from the next
        // bound call.
        AppSettings appSettings = AppSettings.getInstance(activity);
        mSpeedRate = appSettings.getSensitivityRate();
        mControlMode = appSettings.getJoystickMode();
        if (getResources().getBoolean(com.dalrorio.airselfie2.R.bool.drone_face_switch)) {
            mDroneFace = appSettings.getDroneFace() == 0 ? 1 : -1;
        }
    }

    /**
     * These base getters return the btn_ fields, which nothing here updates, so they stay 0 unless
     * a subclass writes them or overrides the getters.
     */
    public float getThr() {
        return btn_thr;
    }

    public float getAli() {
        return btn_ali;
    }

    public float getEle() {
        return btn_ele;
    }

    public float getYaw() {
        return btn_yaw;
    }

}
