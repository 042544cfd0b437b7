/*
 * Keeps one shared set of the latest drone telemetry values and runs a background loop that
 * receives UDP telemetry through native calls and tells registered listeners which kind of message
 * arrived. start() sets the volatile mRunning flag and creates a "UDPClient" HandlerThread whose
 * handler reposts mDoUdpReceive after each udp_receive call; each non-negative result is passed to
 * listeners as a message code. The setMsg* methods store a group of values and then notify with
 * the matching MSG_* code, so listeners read the fresh values back through the getters. Listeners
 * are held through weak references in a list guarded by its own monitor. The loop stops only on a
 * pass that finds mRunning cleared, and destroy() clears that flag only when no listener entries
 * remain.
 */
package com.dalrorio.network;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Telemetry {
    private static final String TAG = "Telemetry";
    public static final int STANDARD_BAROMETER_DIFF = 5000;
    public static final int STANDARD_BAROMETER_VALUE = 101300;

    /**
     * Written together by setMsgFlt before MSG_WECAM_FLT is sent, so one notification always sees
     * a matching set.
     */
    private float mPhi;
    private float mTheta;
    private float mPsi;
    private float mAltitude;
    private float mDist2Home;
    private float mSpeed;
    private float mLongitude;
    private float mLatitude;
    private int mCpuTime;
    private int mFlightTime; 
    private int mDroneErrStatus;
    
    /**
     * Start as empty strings, so these getters return "" rather than null before a value is
     * stored.
     */
    private String mAcceleration;
    private String mMagnetism;
    private String mAttitude;
    private String mBarometer;
    private String mBaroZ;
    private String mGyro;
    private int mFix;
    private int mGPSCount;
    /**
     * -1 marks "no result yet"; resetmUpdateResult puts it back so a caller can wait for the next
     * result.
     */
    private int mUpdateResult;
    
    private int mOpticalQual;
    private int mOpticalX_int;
    private int mOpticalY_int;
    private float mOpticalX_v;
    private float mOpticalY_v;
    private int mSonarTimestamp;
    private int mOptcialTimestamp;
    private int mSonarHeight;
    
    private int mPicTaken;
    private int mPicTotal;
    private FlightStatus mFlightStatus;
    
    /**
     * Same -1 convention as mUpdateResult, restored by resetEncryptResult.
     */
    private int mEncryptResult;
    
    private int mStartDebugResult;
    
    private String mStatisticsBundle;
    
    /**
     * Written by notifyRSSIExternal just before MSG_WIFI_RSSI is posted.
     */
    private int mRSSI;
    
    /**
     * Not set in the constructor, so getVersion and getSN return null until a value is written;
     * mStatisticsBundle behaves the same way.
     */
    private String mVersionString;
    private String mSNString;
    
    private float mTempStart;
    private float mTempEnd;

    /**
     * Created lazily by the first createInstance call and then returned by every later call.
     */
    private static Telemetry mInstance;
    
    /**
     * Null before the first start() and again after the stop path clears it, which is why the loop
     * and stop path check it.
     */
    private Handler mUDPHandler;
    
    private HandlerThread mUDPThread;

    /**
     * Private, so instances come only from createInstance; initData sets the navigation and flight
     * fields to zero.
     */
    private Telemetry() {
        mPhi = 0.0f;
        mTheta = 0.0f;
        mPsi = 0.0f;
        mAcceleration = "";
        mMagnetism = "";
        mAttitude = "";
        mBarometer = "";
        mBaroZ = "";
        mGyro = "";
        mFix = 0;
        mGPSCount = 0;
        mUpdateResult = -1;
        
        mOpticalQual = 0;
        mOpticalX_int = 0;
        mOpticalY_int = 0;
        mOpticalX_v = 0.0f;
        mOpticalY_v = 0.0f;
        mSonarTimestamp = 0;
        mOptcialTimestamp = 0;
        mSonarHeight = 0;
        
        mPicTaken = 0;
        mPicTotal = 0;
        
        mFlightStatus = new FlightStatus();
        
        mEncryptResult = -1;
        
        mStartDebugResult = -1;
        
        initData();
    }

    public static Telemetry createInstance() {
        if (mInstance == null) {
            mInstance = new Telemetry();
        }
        return mInstance;
    }
    
    public int getmPicTaken() {
        return mPicTaken;
    }
    
    public int getmPicTotal() {
        return mPicTotal;
    }
    
    public int getmOpticalX_int() {
        return mOpticalX_int;
    }
    
    public int getmOpticalQual() {
        return mOpticalQual;
    }
    
    public int getmOpticalY_int() {
        return mOpticalY_int;
    }
    
    public float getmOpticalX_v() {
        return mOpticalX_v;
    }
    
    public float getmOpticalY_v() {
        return mOpticalY_v;
    }
    
    public int getmSonarTimestamp() {
        return mSonarTimestamp;
    }
    
    public int getmOptcialTimestamp() {
        return mOptcialTimestamp;
    }
    
    public int getmSonarHeight() {
        return mSonarHeight;
    }
    
    /**
     * mLongitude and mLatitude are not touched here and keep Java's default of 0.0f.
     */
    private void initData() {
        mDroneErrStatus = 0;
        mAltitude = 0.0f;
        mDist2Home = 0.0f;
        mSpeed = 0.0f;
        mCpuTime = 0;
        mFlightTime = 0;
    }

    /**
     * Starts the receive loop only once; calling it again while running does nothing. The loop
     * runs on its own "UDPClient" thread, so the native receive calls stay off the caller's
     * thread. A start after destroy() whose loop has not yet stopped keeps that loop running.
     */
    public synchronized void start() {
        if (!mRunning) {
            mRunning = true;
            // The stop path clears mUDPThread under this same lock, so a non-null value means the
            // old loop thread has not torn down yet and will see the new flag.
            if (mUDPThread != null) {
                return;
            }
            
            mUDPThread = new HandlerThread("UDPClient");
            mUDPThread.start();
            // The handler is bound to the new thread's looper, so mDoUdpReceive and everything
            // posted later run on that thread.
            mUDPHandler = new Handler(mUDPThread.getLooper());
            mUDPHandler.post(mDoUdpReceive);
        }
    }

    /**
     * Clears mRunning only when the listener list is empty; entries whose listener was collected
     * still count toward size(). For example, with one other listener still registered, the loop
     * keeps running. The loop notices the cleared flag on its next pass.
     */
    public void destroy() {
        if (mRunning) {
            if (mTelemetryReceiveCallback.size() == 0) {
                mRunning = false;
            }
        }
    }


    /**
     * Returns the native result directly; WiFiDaemonService treats a value above 0 as a reachable
     * device.
     */
    public int probe() {
        return udp_probe_cmd();
    }
    
    /*
     * Add telemetry receive callback interface
     */
    public void setmTelemetryReceiveCallback(TelemetryReceiveCallback callback) {
        addTelemetryCallback(callback);
    }
    
    /**
     * Duplicates are found with equals() against live entries only. Only a weak reference is
     * stored, so the caller must keep its own strong reference for the listener to keep receiving
     * messages.
     */
    public void addTelemetryCallback(TelemetryReceiveCallback callback) {
        synchronized (mTelemetryReceiveCallback) {
            for (WeakReference<TelemetryReceiveCallback> ref: mTelemetryReceiveCallback) {
                TelemetryReceiveCallback c = ref.get();
                if (c != null && c.equals(callback)) {
                    Log.w(TAG, "same callback registered, ignored");
                    return;
                }
            }
            
            WeakReference<TelemetryReceiveCallback> ref = new WeakReference<TelemetryReceiveCallback>(callback);
            mTelemetryReceiveCallback.add(ref);
        }
    }
    
    /**
     * Removes the first live entry equal to the callback and logs a warning when none matches.
     */
    public void removeTelemetryCallback(TelemetryReceiveCallback callback) {
        synchronized (mTelemetryReceiveCallback) {
            WeakReference<TelemetryReceiveCallback> del = null;
            
            for (WeakReference<TelemetryReceiveCallback> ref: mTelemetryReceiveCallback) {
                TelemetryReceiveCallback c = ref.get();
                if (c != null && c.equals(callback)) {
                    del = ref;
                    break;
                }
            }
            
            if (del != null) {
                mTelemetryReceiveCallback.remove(del);
            } else {
                Log.w(TAG, "callback not exists");
            }
        }
    }
    
    /**
     * Volatile because the loop thread reads it without a lock while start() and destroy() write
     * it from other threads.
     */
    private volatile boolean mRunning = false;
    /* do udp receive */
    private Runnable mDoUdpReceive = new Runnable() {
        @Override
        public void run() {
            if (mRunning) {
                int ret = udp_receive();
                
                // Negative results are dropped; any other value is passed on as a message code
                // such as MSG_HEARTBEAT.
                if (ret >= 0) {
                    notifyUser(ret);
                }
                
                if (mUDPHandler != null) {
                    mUDPHandler.post(mDoUdpReceive);
                }
            } else {
                // Stop path: deinitializes the native side, quits the thread and clears the
                // handler, so a later start() builds a fresh thread and handler. A start() that
                // came before this pass keeps the loop going instead.
                synchronized (Telemetry.this) {
                    if (mRunning) {
                        mUDPHandler.post(mDoUdpReceive);
                        return;
                    }
                    // Native cleanup runs while the lock is still held, so a concurrent start()
                    // cannot see a half-stopped loop.
                    udp_deinit();

                    if (mUDPThread != null) {
                        mUDPThread.quit();
                        mUDPThread = null;
                    }

                    mUDPHandler = null;
                }
            }
        }
    };
    
    /**
     * Guarded by synchronizing on the list itself in add, remove and notifyUser.
     */
    private final ArrayList<WeakReference<TelemetryReceiveCallback>> mTelemetryReceiveCallback =
            new ArrayList<WeakReference<TelemetryReceiveCallback>>();

    public interface TelemetryReceiveCallback {
        void onTelemetryReceived(int msg);
    }
    
    /**
     * Posts to mUDPHandler, so it expects start() to have created the handler. Listeners then get
     * MSG_WIFI_RSSI on the same thread as received messages.
     */
    public void notifyRSSIExternal(int rssi) {
        mRSSI = rssi;
        mUDPHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyUser(Telemetry.MSG_WIFI_RSSI);
            }
        });
    }
    
    
    /**
     * Callbacks run on the calling thread while the list lock is held; a listener may still add or
     * remove itself because Java monitors are reentrant on the same thread.
     */
    private void notifyUser(int msg) {
        synchronized (mTelemetryReceiveCallback) {
            // A copy, so that a listener may add or remove listeners from its callback.
            for (WeakReference<TelemetryReceiveCallback> ref: new ArrayList<>(mTelemetryReceiveCallback)) {
                TelemetryReceiveCallback c = ref.get();
                if (c != null) {
                    c.onTelemetryReceived(msg);
                }
            }
        }
    }

    /**
     * Message codes passed to onTelemetryReceived; 0 to 30 run in sequence, and the factory codes
     * at 100 and 101 stand apart.
     */
    public static final int MSG_CHECK_ERROR = 0;
    public static final int MSG_WECAM_FLT = 1;
    public static final int MSG_WECAM_NAV = 2;
    public static final int MSG_ACCEL_ID = 3;
    public static final int MSG_MAG_ID = 4;
    public static final int MSG_BARO_Z_ID = 5;
    public static final int MSG_CALI_DATA = 6;
    public static final int MSG_BARO_RAW = 7;
    public static final int MSG_SVINFO = 8;
    public static final int GPS_FACTORY = 9;
    public static final int OPTICAL_RAW = 10;
    public static final int MSG_UPDATE_RESULT = 11;
    public static final int MSG_RC_DATA = 12;
    public static final int MSG_RC_BTN_EVENT = 13;
    public static final int MSG_RC_GPS_INFO = 14;
    public static final int MSG_RC_FACTORY_CLI_INPUTDATA = 15;
    public static final int MSG_RC_FACTORY_CLI_RESULT = 16;
    public static final int MSG_RC_FACTORY_BATTERY_INFO = 17;
    public static final int MSG_GYRO_ID = 18;
    public static final int MSG_CAPTURE_STAT = 19;
    public static final int MSG_FLIGHT_STATUS = 20;
    public static final int MSG_POWER_OFF = 21;
    public static final int MSG_WIFI_RSSI = 22;
    public static final int MSG_HEARTBEAT = 23;
    public static final int MSG_VERSION_RSP = 24;
    public static final int MSG_CALIBRATION = 25;
    public static final int MSG_SN_RSP = 26;
    public static final int MSG_SEND_ENCRYPT = 27;
    public static final int MSG_STATISTICS = 28;
    public static final int MSG_TEMPERTURE_CALIB = 29;
    public static final int MSG_START_DEBUG = 30;

    public static final int MSG_ENTER_FACTORY = 100;
    public static final int MSG_EXIT_FACTORY = 101;

    /**
     * Declared native, so calling any of these before the matching native library is loaded throws
     * UnsatisfiedLinkError.
     */
    public native static boolean isBindDeviceSuppeorted();

    private native int udp_probe_cmd();

    private native int udp_receive();

    private native int udp_deinit();

    /**
     * All five values are stored before notifying, so a listener reading the getters in its
     * callback sees the complete new set.
     */
    public void setMsgNav(float alt, float dist2home, float speed,
            float longitude, float latitude) {
        mAltitude = alt;
        mDist2Home = dist2home;
        mSpeed = speed;
        mLongitude = longitude;
        mLatitude = latitude;
        notifyUser(MSG_WECAM_NAV);
    }

    public void setMsgFlt(int cputime, int fly_time, float phi, float theta,
            float psi) {
        mCpuTime = cputime;
        mFlightTime = fly_time;
        mPhi = phi;
        mTheta = theta;
        mPsi = psi;
        notifyUser(MSG_WECAM_FLT);
    }

    public void setMsgCheckError(int error_flag) {
        mDroneErrStatus = error_flag;
        notifyUser(MSG_CHECK_ERROR);
    }

    public float getFlightAltitude() {
        return mAltitude;
    }

    public float getFlightDist2Home() {
        return mDist2Home;
    }

    public float getFlightSpeed() {
        return mSpeed;
    }

    public int getCpuTime() {
        return mCpuTime;
    }

    public int getFlightTime() {
        return mFlightTime;
    }

    public int getDroneErrStatus() {
        return mDroneErrStatus;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getPhi() {
        return mPhi;
    }
    
    public float getTheta() {
        return mTheta;
    }
    
    public float getPsi() {
        return mPsi;
    }
    
    public String getAcceleration() {
        return mAcceleration;
    }
    
    public String getMagnetism() {
        return mMagnetism;
    }
    
    public String getAttitude() {
        return mAttitude;
    }
    
    public String getBarometer() {
        return mBarometer;
    }
    
    public String getBaroZ() {
        return mBaroZ;
    }
    
    public String getGyro() {
        return mGyro;
    }
    
    public int getFix() {
        return mFix;
    }
    
    public int getGPSCount() {
        return mGPSCount;
    }
    
    public int getmUpdateResult() {
        return mUpdateResult;
    }
    
    public void resetmUpdateResult() {
        mUpdateResult = -1;
    }
    
    public FlightStatus getFlightStatus() {
        return mFlightStatus;
    }
    
    public int getRSSI() {
        return mRSSI;
    }
    
    public String getVersion() {
        return mVersionString;
    }
    
    public String getSN() {
        return mSNString;
    }
    
    public void resetEncryptResult() {
        mEncryptResult = -1;
    }
    
    public int getEncryptResult() {
        return mEncryptResult;
    }
    
    public int getStartDebugResult() {
        return mStartDebugResult;
    }
    
    public String getStatisticsBundle() {
        return mStatisticsBundle;
    }
    
    /**
     * Returns a new object on each call, so changing its public fields does not affect this
     * instance.
     */
    public TempertureCalibStatus getTempertureCalibStatus() {
        return new TempertureCalibStatus(mTempStart, mTempEnd);
    }
}
