/*
 * Turns accelerometer and magnetometer readings into a compass heading in degrees and reports it
 * to a listener. start registers the sensors through MatrixImpl, and each event is turned into an
 * azimuth. The azimuth is shifted by 90 degrees in landscape and passed on only when it has moved
 * more than minChanges since the last report. While noFlip is set, a flip model freezes the
 * heading whenever the device is pitched steeply. stop unregisters the sensors, drops the listener
 * and resets the flip state.
 */
package com.dalrorio.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class OrientationHelper {
    private OrientationChangedListener mListener;
    private float minChanges;
    private boolean isLandscape;
    private boolean noFlip = true;

    /**
     * minChanges is the smallest change in degrees worth reporting, and a null listener is
     * rejected at once.
     */
    public void start(Context context, OrientationChangedListener l, float minChanges, boolean isLandscape) {
        if (l == null) {
            throw new NullPointerException("OrientationChangedListener can't be null");
        }

        SensorManager sensorManager = (SensorManager)
                context.getSystemService(Context.SENSOR_SERVICE);

        // Both sensors are registered only if both exist on the device; if either is missing, no
        // events arrive and the listener is never called.
        mImpl.init(sensorManager);
        mListener = l;
        this.minChanges = minChanges;
        this.isLandscape = isLandscape;
    }

    /**
     * Sets noFlip before delegating, whereas the shorter overload keeps the current value, which
     * starts as true.
     */
    public void start(Context context, OrientationChangedListener l, float minChanges, boolean isLandscape, boolean noFlip) {
        this.noFlip = noFlip;
        start(context, l, minChanges, isLandscape);
    }

    public void stop(Context context) {
        SensorManager sensorManager = (SensorManager)
                context.getSystemService(Context.SENSOR_SERVICE);
        mImpl.deinit(sensorManager);
        mListener = null;
        mFlipModel.clear();
    }

    /**
     * -1 means no magnetic accuracy has been reported yet; it isn't reset in stop, so the
     * first-event report happens only once per object.
     */
    private int mAccuracy = -1;


    private OrientationImpl mImpl = new MatrixImpl();
    private FlipModel mFlipModel = new FlipModel();
    private SensorEventListener mSensorListener = new SensorEventListener() {

        // Starts at 0, so the first heading is reported only if it differs from 0 by more than
        // minChanges.
        float last_deg;
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD
                    && mAccuracy == -1) {
                mListener.onAccuracyChanged(event.accuracy);
                mAccuracy = event.accuracy;
            }

            float deg = mImpl.onSensorChanged(event);
            // getOrientation gives an azimuth from -180 to 180. Adding 90 and wrapping keeps that
            // range: for example 120 becomes -150, and -30 becomes 60.
            if (isLandscape) {
                if (deg > 90 && deg < 180) {
                    deg = deg - 270;
                } else {
                    deg = deg + 90;
                }
            }

            // The comparison is with the last reported heading, not the last sample, so slow drift
            // builds up until it crosses the threshold.
            if (Math.abs(deg - last_deg) > minChanges) {
                last_deg = deg;
                mListener.onOrientationChanged(deg);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

            Log.d("Ori", "Acc:" + sensor.getType() + " acc" + accuracy);
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mListener.onAccuracyChanged(accuracy);
            }
        }
    };

    private interface OrientationImpl {
        void init(SensorManager sensorManager);
        void deinit(SensorManager sensorManager);
        float onSensorChanged(SensorEvent event);
    }

    private class MatrixImpl implements OrientationImpl {
        private Sensor mAccelSensor;
        private Sensor mMagSensor;
        /**
         * These hold the latest reading of each sensor and start as zeros, so getRotationMatrix
         * fails until both sensors have reported.
         */
        float[] accelerometerValues = new float[3];
        float[] magneticFieldValues = new float[3];

        @Override
        public void init(SensorManager sensorManager) {
            mAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mMagSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            if (mAccelSensor != null && mMagSensor != null) {
                sensorManager.registerListener(mSensorListener, mAccelSensor, SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(mSensorListener, mMagSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        @Override
        public void deinit(SensorManager sensorManager) {
            if (mAccelSensor != null && mMagSensor != null) {
                sensorManager.unregisterListener(mSensorListener, mAccelSensor);
                sensorManager.unregisterListener(mSensorListener, mMagSensor);
            }
        }

        float last_deg;

        @Override
        public float onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = event.values;
            }

            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticFieldValues = event.values;
            }

            float deg;
            float values[] = new float[9];
            float degs [] = new float[3];

            // Builds the rotation matrix from the gravity and geomagnetic vectors; it returns
            // false for a vector that is too small, such as the starting zeros.
            boolean success = SensorManager.getRotationMatrix(values, null, accelerometerValues, magneticFieldValues);

            if (!success) {
                Log.d("Accuracy", "matrix fails");
                // On failure the previous heading is returned, so the outer listener sees no
                // change and reports nothing.
                return last_deg;
            }

            SensorManager.getOrientation(values, degs);

            if (noFlip) {
                float pitch = (float) Math.toDegrees(degs[1]);
                float roll = (float) Math.toDegrees(degs[2]);
                // Hysteresis: the heading freezes above 80 degrees of pitch and thaws only below
                // 60 degrees of pitch with roll under 120. For example, pitch 85 freezes it, 70
                // keeps it frozen, and 50 with roll 10 thaws it.
                if (Math.abs(pitch) > 80) {
                    mFlipModel.max_pitch_reached = true;
                } else {
                    if (mFlipModel.max_pitch_reached) {
                        if (Math.abs(roll) < 120 && Math.abs(pitch) < 60)
                            mFlipModel.max_pitch_reached = false;
                    }
                }
                if (mFlipModel.max_pitch_reached) {
                    return last_deg;
                }
            }

            // Azimuth, converted from radians to degrees, in the range -180 to 180.
            deg = (float) Math.toDegrees(degs[0]);
            last_deg = deg;

            return deg;
        }
    }

    private class LegacyImpl implements OrientationImpl {
        @Override
        public void init(SensorManager sensorManager) {
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            sensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void deinit(SensorManager sensorManager) {
            sensorManager.unregisterListener(mSensorListener);
        }

        @Override
        public float onSensorChanged(SensorEvent event) {
            return event.values[0];
        }
    }

    public static interface OrientationChangedListener {
        void onOrientationChanged(float degress);
        void onAccuracyChanged(int accuracy);
    }

    /**
     * Holds the freeze state across events; stop clears it, so a new start begins unfrozen.
     */
    private static class FlipModel {
        boolean max_pitch_reached = false;

        void clear() {
            max_pitch_reached = false;
        }
    }
}
