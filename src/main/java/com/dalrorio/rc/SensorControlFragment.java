/*
 * Turns a movable on-screen joystick and the phone's accelerometer into the values returned by
 * getThr, getAli, getEle and getYaw. The joystick's vertical position feeds getThr and its
 * horizontal position feeds getYaw, and both are read fresh on every call. Accelerometer readings
 * arrive through the listener registered in onAttach and are kept normalized to the range -1 to 1.
 * getAli and getEle pass those readings on only while the hint view is held down, and return 0
 * otherwise. onDetach removes the listener and cancels the vibrator, so attach and detach must
 * pair.
 */
package com.dalrorio.rc;

import android.app.Activity;
import android.app.Service;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrorio.airselfie2.R;
import com.dalrorio.widget.JoyStickView;

public class SensorControlFragment extends ControlBaseFragment implements JoyStickView.JoyStickListener,
        View.OnTouchListener{
    private static final String TAG = "SensorControlFragment";

    private JoyStickView mJoystick1;
    private TextView mHint;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    /**
     * Set true by ACTION_DOWN on the hint view and false by ACTION_UP or ACTION_CANCEL; it decides
     * whether tilt reaches getAli and getEle.
     */
    private boolean mMotionEnabled = false;

    /**
     * Written by the sensor callback and read by the getters; volatile so a read on another thread
     * sees the latest write. Both stay 0 on a device with no accelerometer, because no listener is
     * then registered.
     */
    private volatile float mAccPitch;
    private volatile float mAccRoll;

    /**
     * Scratch point that getXY fills; getThr and getYaw each refill it before reading, so neither
     * depends on the other having run first.
     */
    private PointF mXY1 = new PointF();

    private Vibrator mVibrator;
    /**
     * Vibrator pattern in milliseconds: wait 100, vibrate 10, pause 100, vibrate 80.
     */
    private long[] VIBRATOR_PATTERN ={100, 10, 100, 80};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_sensor_control, container, false);
        setupView(rootView);
        return rootView;
    }

    private void setupView(View rootView){
        mHint = rootView.findViewById(R.id.motion_hint);
        mHint.setOnTouchListener(this);
        mJoystick1 = rootView.findViewById(R.id.joyStickView1);
        mJoystick1.setSize(0.65f);
        mJoystick1.setMovable(true);
        mJoystick1.setResource(R.drawable.rc_stick_bg_sensor_land, R.drawable.rc_stick_handler_sensor_land_normal);
        mJoystick1.setJoyStickListener(this);
        mJoystick1.setZOrderMediaOverlay(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mSensorManager = (SensorManager) getActivity().getSystemService(Service.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Without an accelerometer nothing is registered, and the same null check in onDetach then
        // skips unregistering.
        if (mAccelerometer != null) {
            mSensorManager.registerListener(mAccelerometerListener, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
        }
        mVibrator = (Vibrator) getActivity().getSystemService(Service.VIBRATOR_SERVICE);
        // When the drone_face_switch resource is false, the inherited mDroneFace is forced to 1;
        // otherwise it keeps whatever value the base class gives it.
        if (!getResources().getBoolean(R.bool.drone_face_switch)) {
            mDroneFace = 1;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mAccelerometer != null) {
            mSensorManager.unregisterListener(mAccelerometerListener, mAccelerometer);
        }
        // Cancelling stops a pattern still playing, and nulling the field turns vibrate() into a
        // no-op after detach.
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    @Override
    public float getThr() {
        float thr = 0;
        if (mJoystick1 != null) {
            mJoystick1.getXY(mXY1);
            // Only the stick's y position is used here, limited by the inherited boundThr.
            thr = boundThr(mXY1.y);
        }
        return thr;
    }

    @Override
    public float getAli() {
        float ali = 0;
        if (mMotionEnabled) {
            // mAccRoll holds the accelerometer's y-axis reading, so tilt along that axis drives
            // getAli.
            ali = boundAli(mAccRoll);
        }
        return ali;
    }

    @Override
    public float getEle() {
        float ele = 0;
        if (mMotionEnabled) {
            // mAccPitch holds the negated x-axis reading, so tilt along the x axis drives getEle.
            ele = boundEle(mAccPitch);
        }
        return ele;
    }

    @Override
    public float getYaw() {
        float yaw = 0;
        if (mJoystick1 != null) {
            mJoystick1.getXY(mXY1);
            // Only the stick's x position is used here, limited by the inherited boundYaw.
            yaw = boundYaw(mXY1.x);
        }
        return yaw;
    }

    @Override
    public void onDoubleTap(JoyStickView joyStickView) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(mHint)) {
            // Returning true on ACTION_DOWN claims the gesture, so the hint view keeps receiving
            // the later ACTION_UP or ACTION_CANCEL that switches motion control off again.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mMotionEnabled = true;
                mHint.setText("");
                vibrate();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Releasing the hint, or a cancelled touch, drops aileron and elevator back to 0
                // on the next poll.
                mMotionEnabled = false;
                mHint.setText(R.string.rc_press_to_control);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onJoyStickTouchDown(JoyStickView joyStickView) {
        if (joyStickView.equals(mJoystick1)) {
            // Swaps the handle image to its pressed variant while the stick is touched;
            // onJoyStickTouchUp restores the normal one.
            mJoystick1.setResource(R.drawable.rc_stick_bg_sensor_land, R.drawable.rc_stick_handler_sensor_land_pressed);
        }
    }

    @Override
    public void onJoyStickTouchUp(JoyStickView joyStickView) {
        if (joyStickView.equals(mJoystick1)) {
            mJoystick1.setResource(R.drawable.rc_stick_bg_sensor_land, R.drawable.rc_stick_handler_sensor_land_normal);
        }
    }

    private void vibrate() {
        if (mVibrator != null) {
            // Repeat index -1 plays the pattern once.
            mVibrator.vibrate(VIBRATOR_PATTERN, -1);
        }
    }

    private SensorEventListener mAccelerometerListener = new SensorEventListener() {
        // Clamp limit in hundredths of the raw reading, so readings beyond 8.4 m/s² in either
        // direction are cut off.
        private int MAX_VALUE = 840;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // roll
            int roll = bound((int) (event.values[0] * 100));
            // Readings are scaled by 100 and truncated before clamping, and within ±840 this
            // expression is a plain negation. Example: 3.2 gives 320, then -320, and normalize
            // gives about -0.381. A reading of 9.81 gives 981, which is clamped to 840, flipped to
            // -840 and normalized to -1.0.
            roll = (roll < 0) ? Math.abs(roll) : -roll;

            mAccPitch = normalize(roll);

            // The y reading is clamped the same way but keeps its sign: 4.2 gives 420, which
            // normalizes to 0.5.
            int pitch = bound((int) (event.values[1] * 100));
            mAccRoll = normalize(pitch);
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
            // Example: -420 / 840 = -0.5. Clamping beforehand keeps every result within -1 to 1.
            return 1.0f * x / (MAX_VALUE * 1.0f);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
