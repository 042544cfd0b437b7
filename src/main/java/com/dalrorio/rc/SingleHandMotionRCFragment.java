/*
 * Drives all four values from a single movable joystick plus accelerometer tilt. The stick's
 * vertical and horizontal positions feed getThr and getYaw. Tilt on the accelerometer's x and y
 * axes is negated, normalized to -1 to 1 and fed to getAli and getEle, but only while the stick is
 * being touched. The listener is registered in onAttach and removed in onDetach, and a double tap
 * on the stick is forwarded as a broadcast.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrorio.airselfie2.R;
import com.dalrorio.widget.JoyStickView;

public class SingleHandMotionRCFragment extends ControlBaseFragment implements JoyStickView.JoyStickListener {
    private static String TAG = "SingleHandMotionRC";

    private JoyStickView mJoystick;

    private SensorManager mSensorManager;

    private Sensor mAccelerometer;

    private PointF mXY = new PointF();

    /**
     * Written by the sensor callback and read by the getters; volatile so another thread sees the
     * latest write. Both stay 0 when the device has no accelerometer.
     */
    private volatile float mAccPitch;
    private volatile float mAccRoll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_singlehand_motion_rc, container, false);
        setupView(rootView);
        return rootView;
    }

    private void setupView(View rootView){
        mJoystick = rootView.findViewById(R.id.joyStickView);
        mJoystick.enableGestureDetect(true);
        mJoystick.setSize(0.55f);
        mJoystick.setMovable(true);
        mJoystick.setResource(R.drawable.rc_stick_bg_port, R.drawable.rc_stick_handler_port_normal);
        mJoystick.setJoyStickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mSensorManager = (SensorManager) getActivity().getSystemService(Service.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registration is skipped without an accelerometer, and onDetach repeats the same null
        // check before unregistering.
        if (mAccelerometer != null) {
            mSensorManager.registerListener(mAccelerometerListener, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        // When the drone_face_switch resource is false, the inherited mDroneFace is set to -1;
        // otherwise it keeps the base class value.
        if (!getResources().getBoolean(R.bool.drone_face_switch)) {
            mDroneFace = -1;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mAccelerometer != null) {
            mSensorManager.unregisterListener(mAccelerometerListener, mAccelerometer);
        }
    }

    /**
     * Reports the same condition that gates getAli and getEle; it is false before the view exists.
     */
    public boolean isJoyStickDown() {
        return (mJoystick != null && mJoystick.isActionDown());
    }

    @Override
    public float getThr() {
        float thr = 0;
        if (mJoystick != null) {
            // getXY refills the shared point on every call, and only its y value is used here.
            mJoystick.getXY(mXY);
            thr = boundThr(mXY.y);
        }
        return thr;
    }

    @Override
    public float getAli() {
        float ali = 0.0f;
        // Tilt counts only while the stick is held. Letting go drops this value, and getEle's, to
        // 0 on the next call even if the phone stays tilted.
        if (mJoystick != null && mJoystick.isActionDown()) {
            ali = boundAli(mAccRoll);
        }
        return ali;
    }

    @Override
    public float getEle() {
        float ele = 0.0f;
        if (mJoystick != null && mJoystick.isActionDown()) {
            ele = boundEle(mAccPitch);
        }
        return ele;
    }

    @Override
    public float getYaw() {
        float yaw = 0;
        if (mJoystick != null) {
            mJoystick.getXY(mXY);
            // Only the stick's x position is used here, limited by the inherited boundYaw.
            yaw = boundYaw(mXY.x);
        }
        return yaw;
    }

    @Override
    public void onJoyStickTouchDown(JoyStickView joyStickView) {
        if (joyStickView.equals(mJoystick)) {
            // Swaps in the pressed handle image; onJoyStickTouchUp restores the normal one.
            mJoystick.setResource(R.drawable.rc_stick_bg_port, R.drawable.rc_stick_handler_port_pressed);
        }
    }

    @Override
    public void onJoyStickTouchUp(JoyStickView joyStickView) {
        if (joyStickView.equals(mJoystick)) {
            mJoystick.setResource(R.drawable.rc_stick_bg_port, R.drawable.rc_stick_handler_port_normal);
        }
    }

    @Override
    public void onDoubleTap(JoyStickView joyStickView) {
        // After detach, getActivity returns null and the broadcast is skipped; the action string
        // is the inherited DOUBLE_TAP.
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent(DOUBLE_TAP));
        }
    }

    private SensorEventListener mAccelerometerListener = new SensorEventListener() {

        // Clamp limit in hundredths of the raw reading, matching ±8.4 m/s².
        private int MAX_VALUE = 840;

        @Override
        public void onSensorChanged(SensorEvent event) {

            // roll
            int roll = bound((int) (event.values[0] * 100));
            // Within ±840 this is a plain negation. Example: an x reading of 2.5 gives 250, then
            // -250, which normalize turns into about -0.298 for getAli.
            roll = (roll < 0) ? Math.abs(roll) : -roll;

            mAccRoll = normalize(roll);

            int pitch = bound((int) (event.values[1] * 100));
            // The y axis is negated too, whereas SensorControlFragment keeps its sign. A reading
            // of -8.4 or below clamps to -840, flips to 840 and normalizes to 1.0.
            pitch = (pitch < 0) ? Math.abs(pitch) : -pitch;

            mAccPitch = normalize(pitch);
        }

        /**
         * Bound the pitch and roll value above -8.4 and below 8.4 .
         *
         */
        private int bound(int x) {
            if (x < -MAX_VALUE) {
                x = -MAX_VALUE;
            } else if (x > MAX_VALUE) {
                x = MAX_VALUE;
            }
            return x;
        }

        /**
         * Convert the integer value to -1.0 ~ 1.0f
         *
         */
        private float normalize(int x) {
            // Maps the clamped range ±840 linearly onto ±1.0.
            return 1.0f * x / (MAX_VALUE * 1.0f);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
