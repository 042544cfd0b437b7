/*
 * Runs a drone flight screen over Wi‑Fi: a background thread streams stick input to the drone,
 * drone telemetry is turned into warning hooks, and camera replies drive preview, photos and
 * recording. onCreate picks a DeviceConfig from the current Wi‑Fi SSID and builds the RC sender,
 * sound pool, video player and camera commander from it, and only then starts ControlThread. Every
 * 60 ms that thread reads stick values from the subclass and hands them to the sender, but only
 * once the link is up and a first flight status has set mIsInited. onTelemetryReceived moves each
 * packet onto the UI thread, where flight mode, battery, signal and sensor bits update shared
 * state. Repeated readings are reduced to one hook call per change through the mHintFlag bitmask.
 * onResponse handles camera replies in the same way, and subclasses override the empty hooks to
 * show the results.
 */
package com.dalrorio.airselfie2;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;

import androidx.annotation.Nullable;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.CameraCommandMessage;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.config.NullDeviceConfig;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.network.Telemetry;
import com.dalrorio.rc.ControlData;
import com.dalrorio.rc.SendControlData;
import com.dalrorio.rtvplayer.DefaultVideoEventCallback;
import com.dalrorio.rtvplayer.RTVPlayer;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.settings.Constant;
import com.dalrorio.settings.FlightState;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.utils.DebugLog;
import com.dalrorio.utils.FlightRecord;
import com.dalrorio.utils.VibratorManager;
import com.dalrorio.utils.WarnToneManager;
import com.dalrorio.widget.MyToast;
import com.dalrorio.widget.VideoOverlayView;

/**
 * Subclasses supply the layout, the video surface, the four stick values and the landing request,
 * and react through the protected hooks. This class is the camera commander's reply callback and
 * the telemetry receive callback.
 */
public abstract class FlyBaseActivity extends ConnectionBaseActivity implements CameraCommandMessage.Callback, Telemetry.TelemetryReceiveCallback {
    private static final String TAG = "FlyBaseActivity";
    public static final boolean DEBUG_FLYING = true;
    /**
     * Timing arrays handed on unchanged to VibratorManager through vibrate and vibrateCancel; the
     * same array is what vibrateCancel is given to cancel it.
     */
    protected static final long[] RC_WEAK_PATTERN = {0, 300, 1000, 300, 1000, 300, 1000};
    protected static final long[] LOW_BATTERY_PATTERN = {0, 200, 200, 200, 200, 200, 600, 800, 500, 800, 500, 800, 1000};

    /**
     * Bits of mHintFlag, one per warning, each set while its hook was last called with true. They
     * are this class's own numbering and are unrelated to the bit positions in the drone's status
     * words: the crash flag is bit 0 here but bit 18 in the sensor word.
     */
    private static final int HINT_FLAG_CRASH = 1;
    private static final int HINT_FLAG_MAG_INTERFERED = 1 << 1;
    private static final int HINT_FLAG_DRONE_MOTOR_OFF = 1 << 2;
    private static final int HINT_FLAG_DRONE_INIT = 1 << 3;
    private static final int HINT_FLAG_ELE_TOO_HIGH = 1 << 5;
    private static final int HINT_FLAG_ACCEL_ERR = 1 << 6;
    private static final int HINT_FLAG_MAG_ERR = 1 << 7;
    private static final int HINT_FLAG_BARO_ERR = 1 << 8;
    private static final int HINT_FLAG_SD_CARD_ERR = 1 << 9;
    private static final int HINT_FLAG_SONAR_ERR = 1 << 10;
    private static final int HINT_FLAG_OPT_ERR = 1 << 11;

    /**
     * Low-storage hints for snapshots and recording, raised and cleared only through the four
     * sendLowStorage* helpers.
     */
    private static final int HINT_FLAG_LOW_SD_SNAP = 1 << 12;
    private static final int HINT_FLAG_LOW_SD_REC = 1 << 13;

    private static final int HINT_FLAG_LOW_BATTERY = 1 << 14;
    private static final int HINT_FLAG_CRITICAL_BATTERY = 1 << 15;
    private static final int HINT_FLAG_RC_WEAK = 1 << 16;
    private static final int HINT_FLAG_TAKING_OFF = 1 << 17;
    private static final int HINT_FLAG_LANDING = 1 << 18;

    /**
     * HINT_CALI_GYRO is bit 19, which sits below the other two despite being declared after them.
     * Every flag here is a distinct power of two, so no two warnings share a bit.
     */
    private static final int HINT_LOW_BAT_DISABLED = 1 << 20;
    private static final int HINT_NOT_READY = 1 << 21;
    private static final int HINT_CALI_GYRO = 1 << 19;


    /**
     * Supplied by the current DeviceConfig; rebuilt when the device changes, and released in
     * onDestroy only after ControlThread has stopped.
     */
    private SendControlData mSendControlData;
    private ControlThread mControlThread;
    private VibratorManager mVibratorManager;
    private SoundPool mSoundPool;
    private RTVPlayer mRTVPlayer;
    /**
     * The two values mSwitchValue takes, set to 0 and 1 in the constructor; the switch value goes
     * out with each control packet and is logged as "kill".
     */
    protected int SWITCH_OFF;
    protected int SWITCH_ON;

    /**
     * Motor switch. The first flight status after connecting sets it, with flight mode IDLE
     * meaning off. ControlThread reads it on every loop.
     */
    protected int mSwitchValue;
    /**
     * Sent with every control packet and cleared by onDroneMotorOff.
     */
    protected boolean mTurning180;
    /**
     * Take-off flag sent with each packet. ControlThread sets it for auto take-off devices while
     * the state machine is SM_IDLE or SM_TAKING_OFF, and clears it while SM_FLYING or SM_LANDING.
     */
    protected boolean mTolChecked;
    /**
     * Set only from camera replies (start, stop, is-recording), so it follows what the camera
     * confirmed, not what was requested.
     */
    protected boolean mIsRecording;
    /**
     * True between onPause and onResume; ControlThread then sends zeroed sticks and initCamera
     * does nothing.
     */
    protected boolean mIsPaused;

    /**
     * Milliseconds ControlThread sleeps between sends, so at most about 16 packets a second (1000
     * / 60 ≈ 16.7).
     */
    private final int SEND_CONTROL_DELAY = 60;

    /**
     * Develop-mode flight-time display; it can be null when the layout has no such view, so every
     * use checks it.
     */
    protected Chronometer mDebugFlightTime;

    /**
     * Camera mode last confirmed by the camera; PHOTO_MODE selects the live photo path, and any
     * other value selects the live video path.
     */
    protected int mCurrentMode;
    /**
     * Ids returned by SoundPool.load in onLoadSound, for playSound and cancelWarn.
     */
    protected int mCameraShutterSoundId, mRCWeakSoundId,
            mRecorderShutterSoundId, mDelayHintSoundId;
    protected int mLowBatterySoundId;
    protected int mCriticalLowBatterySoundId;
    protected int mCameraFocusSoundId;

    protected CameraCommandFactory.CameraCommand mCameraCommand;
    protected DeviceConfig mDeviceConfig;
    protected AppSettings mAppSettings;
    /**
     * Set on the first valid mode reply after connecting and cleared on connection loss; onResume
     * restarts the preview only when it is true.
     */
    protected boolean mIsCameraInited;
    /**
     * Becomes true on the first free-space reply, then goes false for CAMERA_OPERATION_DELAY ms
     * after each snapshot reply.
     */
    protected boolean mAllowCameraOperation;
    private final int CAMERA_OPERATION_DELAY = 688;
    /**
     * Sent with each control packet and logged as "mode"; this class never assigns it, so it stays
     * 0 unless a subclass sets it.
     */
    protected int mControlMode;

    private WarnToneManager mWarnToneManager;
    /**
     * Volatile because the telemetry path sets it while ControlThread reads it.
     */
    protected volatile boolean mIsInited;
    /**
     * Flight mode from the latest flight status, updated on the UI thread; onLanding uses it to
     * tell an aborted landing from a finished one.
     */
    protected int mCurrentApMode;
    /**
     * Tracks a 180 degree turn: checkTurn180state moves it to TURN180_TURNING and then to
     * TURN180_COMPLETED.
     */
    protected int mTurn180StateMachine;
    // 100 motor off, 101 taking off, 102 flying, 103 landing
    protected volatile int mFlightStateMachine;
    /**
     * elapsedRealtime() when flight timing began; stopping the timer leaves it unchanged.
     */
    private long recordFlightTime;
    private boolean mIsRecordingFlightTime;

    /**
     * Lets only the first good free-space reply enable camera operation.
     */
    private boolean mFirstQuerySDSpace;
    private Telemetry mTelemetry;
    /**
     * new Handler() binds to the looper of the thread that constructs the activity (the main
     * thread for an activity), so every runnable posted here runs on the UI thread.
     */
    protected Handler mHandler;
    /**
     * Recording seconds counted by mRecordingRunnable; the camera's is-recording reply seeds it
     * and a stop reply resets it.
     */
    private int rec_time;
    /**
     * Flight mode held before the most recent change; -1 until the mode first changes.
     */
    protected int mLastApMode;

    /**
     * Free and total SD space start at -1 as "not yet known". Until a reply arrives, snapshot and
     * startRecord compare -1 against their thresholds.
     */
    public FlyBaseActivity() {
        mFlightStateMachine = FlightState.SM_IDLE;
        mTurn180StateMachine = FlightState.TURN180_INIT;
        recordFlightTime = 0;
        SWITCH_OFF = 0;
        SWITCH_ON = 1;
        mFirstQuerySDSpace = true;
        mTelemetry = Telemetry.createInstance();
        mHandler = new Handler();
        mLastApMode = -1;
        mSDFreeSpace = -1;
        mSDTotalSpace = -1;
        mSDHasError = false;
    }

    /**
     * Free space is handed to onSDFreeSpaceUpdate as its sizeKB argument; both values keep -1
     * until a reply sets them.
     */
    protected long mSDFreeSpace, mSDTotalSpace;
    protected boolean mSDHasError;

    /**
     * Stores the overlay view.
     */
    protected void setFaceDetectIndicator(VideoOverlayView overlayView) {
        mVideoOverlayView = overlayView;
    }

    /**
     * Hook that onSDError calls with the error state; empty here.
     */
    protected void disableCameraAction(boolean disabled) {
    }

    /**
     * Called by parseApStatus only when sensor bit 24 changes. A true call moves SM_IDLE to
     * SM_TAKING_OFF; a false call moves SM_TAKING_OFF to SM_FLYING. Any other state is left alone,
     * so a take-off bit seen while already flying changes nothing.
     */
    protected void onTakingOff(boolean taking_off) {
        if (taking_off) {
            if (mFlightStateMachine == FlightState.SM_IDLE) {
                mFlightStateMachine = FlightState.SM_TAKING_OFF;
            }
        } else {
            if (mFlightStateMachine == FlightState.SM_TAKING_OFF) {
                mFlightStateMachine = FlightState.SM_FLYING;
            }
        }
    }

    /**
     * Called on edges of sensor bit 25. Landing can start from SM_FLYING or SM_TAKING_OFF, and
     * when the bit clears the current flight mode decides the result.
     */
    protected void onLanding(boolean landing) {
        if (landing) {
            if (mFlightStateMachine == FlightState.SM_FLYING || mFlightStateMachine == FlightState.SM_TAKING_OFF) {
                mFlightStateMachine = FlightState.SM_LANDING;
            }
        } else {
            // A flight mode other than IDLE means the drone is still flying, so a cleared landing
            // bit returns to SM_FLYING. Only a landing that ends in IDLE goes back to SM_IDLE.
            if (mCurrentApMode != FlightState.IDLE && mFlightStateMachine == FlightState.SM_LANDING) {
                mFlightStateMachine = FlightState.SM_FLYING;
            } else if (mFlightStateMachine == FlightState.SM_LANDING) {
                mFlightStateMachine = FlightState.SM_IDLE;
            }
        }
    }

    /**
     * Called in onCreate before any findViewById, so the layout must be set here.
     */
    protected abstract void onSetContentView();

    /**
     * Given to the player in preparePlayer, which also runs again when the device changes.
     */
    protected abstract SurfaceView onAssignSurface();

    /**
     * Read on ControlThread on every loop; the value sent is forced to false while the state
     * machine is SM_IDLE.
     */
    protected abstract boolean isLanding();

    /**
     * getThr, getYaw, getEle and getAli are called from ControlThread, not the UI thread, every
     * SEND_CONTROL_DELAY ms. getEle is negated before it is sent.
     */
    protected abstract float getThr();

    protected abstract float getYaw();

    protected abstract float getEle();

    protected abstract float getAli();

    /**
     * Called last in onConnectionEstablished, after the device check and the camera queries.
     */
    protected void onDeviceConnected() {
    }

    /**
     * Stops the once-a-second recording tick; an override that skips super leaves the tick
     * running.
     */
    protected void onDeviceDisconnected() {
        mHandler.removeCallbacks(mRecordingRunnable);
    }

    protected void onMagError(boolean error) {
    }

    protected void onAccelError(boolean error) {
    }

    protected void onBaroError(boolean error) {
    }

    protected void onMagInterfered(boolean interfered) {
    }

    protected void onDroneInitializing(boolean initializing) {
    }

    protected void onElevationTooHigh(boolean tooHigh) {
    }

    /**
     * Both edges of sensor bit 21 end up here. Each call resets the flight state machine to
     * SM_IDLE and clears mTurning180; the argument is not read.
     */
    protected void onDroneMotorOff(boolean off) {
        mFlightStateMachine = FlightState.SM_IDLE;
        mTurning180 = false;
    }

    protected void onDroneNotReady(boolean notReady) {
    }

    protected void onSonarError(boolean error) {
    }

    protected void onOpticFlowError(boolean error) {
    }

    protected void onDroneCrashed(boolean crashed) {
    }

    protected void onUnauthorized(boolean unauthorized) {
    }

    protected void onGyroCalibrationRequired(boolean required) {
    }

    protected void onRecordStarted(boolean started) {
    }

    protected void onRecordStopped(boolean stopped) {
    }

    protected void onRecordStatusChanged(boolean isRecording, int record_time) {
    }

    protected void onModeSwitched(boolean switched, int mode) {
    }

    protected void onWeakSignal(boolean weak) {
    }

    protected void onLowBatteryDisableFly(boolean disabled) {
    }

    protected void onSnapCompleted(boolean completed) {
    }

    protected void onLowStorageSnapshot(boolean lowStorage) {
    }

    protected void onLowStorageRecording(boolean lowStorage) {
    }

    /**
     * level is DeviceConfig.BATTERY_LOW or BATTERY_CRITICAL when lowBattery is true, and
     * BATTERY_NORMAL when it clears.
     */
    @SuppressWarnings("unused")
    protected void onLowBattery(boolean lowBattery, int level) {
    }

    /**
     * Passing the error state to disableCameraAction means a subclass that implements it gets
     * camera actions turned off and on with the SD state.
     */
    protected void onSDError(boolean error) {
        disableCameraAction(error);
    }

    protected void onTurn180Completed() {
    }

    protected void onMotorLockUpdate(boolean success, boolean enable) {
    }

    protected void onFlightInfoUpdate(int cpuTime, int flightTime, float phi, float theta, float psi) {
    }

    protected void onNaviInfoUpdate(float altitude, float dist2Home, float speed, float latitude, float longitude) {
    }

    protected void onCaptureStateUpdate(int taken, int total) {
    }

    /**
     * Only successful updates are logged; an override that skips super stops the GPS entries in
     * the flight record.
     */
    protected void onFlightStatusUpdate(boolean success, FlightStatus status) {
        if (success) {
            recordGps(status);
        }
    }

    /**
     * Low and critical are exclusive flags, and entering either clears the other. For example,
     * LOW, then CRITICAL, then LOW calls onLowBattery three times. With motors off and no flags
     * set, a LOW reading calls onLowBattery(true, LOW), sets the LOW flag and calls
     * onLowBatteryDisableFly(true). A second LOW reading then calls nothing. A NORMAL reading
     * calls onLowBattery(false, NORMAL) and onLowBatteryDisableFly(false).
     */
    protected void onBatteryUpdate(boolean success, int battery, int batteryCapacity) {
        if (success) {
            // The motor switch and the pack capacity are passed to the config, which returns one
            // of the BATTERY_* levels.
            boolean isFlying = mSwitchValue == SWITCH_ON;
            int batteryStatus = mDeviceConfig.isLowBattery(battery, isFlying, batteryCapacity); //value of 1 as low battery, and value of 2 as critical low battery
            if (batteryStatus != DeviceConfig.BATTERY_NORMAL) {
                if (batteryStatus == DeviceConfig.BATTERY_LOW) {
                    if ((mHintFlag & HINT_FLAG_LOW_BATTERY) != HINT_FLAG_LOW_BATTERY) {
                        onLowBattery(true, DeviceConfig.BATTERY_LOW);
                        mHintFlag |= HINT_FLAG_LOW_BATTERY;
                        mHintFlag &= ~HINT_FLAG_CRITICAL_BATTERY;
                    }

                    // The disable-fly hint is raised only while motors are off, and only a NORMAL
                    // reading clears it; switching motors on does not.
                    if (mSwitchValue == SWITCH_OFF && (mHintFlag & HINT_LOW_BAT_DISABLED) != HINT_LOW_BAT_DISABLED) {
                        onLowBatteryDisableFly(true);
                        mHintFlag |= HINT_LOW_BAT_DISABLED;
                    }
                } else if (batteryStatus == DeviceConfig.BATTERY_CRITICAL) {
                    if ((mHintFlag & HINT_FLAG_CRITICAL_BATTERY) != HINT_FLAG_CRITICAL_BATTERY) {
                        onLowBattery(true, DeviceConfig.BATTERY_CRITICAL);
                        mHintFlag |= HINT_FLAG_CRITICAL_BATTERY;
                        mHintFlag &= ~HINT_FLAG_LOW_BATTERY;
                    }

                    if (mSwitchValue == SWITCH_OFF && (mHintFlag & HINT_LOW_BAT_DISABLED) != HINT_LOW_BAT_DISABLED) {
                        onLowBatteryDisableFly(true);
                        mHintFlag |= HINT_LOW_BAT_DISABLED;
                    }
                }
            } else {
                // Recovery from either low level reports one clear, with BATTERY_NORMAL as the
                // level.
                if ((mHintFlag & HINT_FLAG_CRITICAL_BATTERY) == HINT_FLAG_CRITICAL_BATTERY
                        || (mHintFlag & HINT_FLAG_LOW_BATTERY) == HINT_FLAG_LOW_BATTERY) {
                    onLowBattery(false, DeviceConfig.BATTERY_NORMAL);
                    mHintFlag &= ~HINT_FLAG_LOW_BATTERY;
                    mHintFlag &= ~HINT_FLAG_CRITICAL_BATTERY;
                }
                if ((mHintFlag & HINT_LOW_BAT_DISABLED) == HINT_LOW_BAT_DISABLED) {
                    onLowBatteryDisableFly(false);
                    mHintFlag &= ~HINT_LOW_BAT_DISABLED;
                }
            }
            // Every successful reading is logged, whatever its level.
            recordBattery(battery);
        }
    }

    /**
     * Reports weak signal once per change, with the threshold taken from the device config; every
     * successful reading is logged.
     */
    protected void onWiFiSignalUpdate(boolean success, int rssi) {
        if (success) {
            if (mDeviceConfig.isRCWeakSignal(rssi)) {
                if ((mHintFlag & HINT_FLAG_RC_WEAK) != HINT_FLAG_RC_WEAK) {
                    onWeakSignal(true);
                    mHintFlag |= HINT_FLAG_RC_WEAK;
                }
            } else {
                if ((mHintFlag & HINT_FLAG_RC_WEAK) == HINT_FLAG_RC_WEAK) {
                    onWeakSignal(false);
                    mHintFlag &= ~HINT_FLAG_RC_WEAK;
                }
            }
            recordRssi(rssi);
        }
    }

    /**
     * Callers set mSDFreeSpace before calling, because the thresholds below read that field rather
     * than sizeKB. sizeKB is only checked for zero or less, which counts as a card error and
     * returns before any threshold check. A failed query returns at once and leaves every flag as
     * it was.
     */
    protected void onSDFreeSpaceUpdate(boolean success, long sizeKB) {
        if (!success) {
            return;
        }
        if (sizeKB <= 0) {
            if ((mHintFlag & HINT_FLAG_SD_CARD_ERR) != HINT_FLAG_SD_CARD_ERR) {
                onSDError(true);
                mHintFlag |= HINT_FLAG_SD_CARD_ERR;
            }
            return;
        }

        if ((mHintFlag & HINT_FLAG_SD_CARD_ERR) == HINT_FLAG_SD_CARD_ERR) {
            onSDError(false);
            mHintFlag &= ~HINT_FLAG_SD_CARD_ERR;
        }

        // Below the recording threshold, a recording in progress is stopped (stopRecord only sends
        // the request; mIsRecording changes with the reply) and the low-storage hint is raised.
        if (mSDFreeSpace < Constant.SD_RECORDING_DISABLED_THRESHOLD) {
            if (mIsRecording)
                stopRecord();
            sendLowStorageRECSetMessage();
        } else {
            sendLowStorageRECUnsetMessage();
        }
        // The snapshot hint is raised only while not recording, but it is cleared whenever space
        // is above the threshold.
        if (mSDFreeSpace < Constant.SD_SNAPSHOT_DISABLED_THRESHOLD) {
            if (!mIsRecording) {
                sendLowStorageSnapSetMessage();
            }
        } else {
            sendLowStorageSnapUnsetMessage();
        }
    }

    @SuppressWarnings("unused")
    protected void onLowTemperature(boolean ignored) {
    }

    /**
     * Called once per connection, when the first valid camera mode is known.
     */
    protected void onCameraInited() {

    }

    /**
     * The window flags are set before super.onCreate and before the layout is set. The components
     * are then built in the order sender, sounds, player, camera, and the control thread starts
     * last, so it never sees an unset sender.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        mAppSettings = AppSettings.getInstance(this);

        // The layout must exist before the findViewById call that follows.
        onSetContentView();

        mDebugFlightTime = findViewById(R.id.debug_flight_time);
        if (!mAppSettings.isDevelopMode()) {
            if (mDebugFlightTime != null) {
                mDebugFlightTime.setVisibility(View.GONE);
            }
        }

        // The device config is chosen by the current Wi‑Fi SSID; a NullDeviceConfig means no known
        // device matched.
        DeviceConfig dConfig = DeviceConfig.getCurrentDevices(CommonUtil.getWifiInfo(this).getSSID());
        if (dConfig instanceof NullDeviceConfig) {
            CommonUtil.showToastDontStack(this, R.string.device_not_connected, MyToast.LEVEL_ERRO);
            finish();
        }
        mDeviceConfig = dConfig;
        mVibratorManager = new VibratorManager(this);
        prepareRCSender();
        prepareSoundPool();
        preparePlayer();
        prepareCameraCommand();

        startControlThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The control thread sends through the RC sender and writes the flight record, so it ends
        // before either is released.
        stopControlThread();

        // Released only after stopControlThread has joined, so no send can reach a sender after
        // deinit.
        mSendControlData.deinit();
        releaseSoundPool();

        if (mCameraCommand != null) {
            mCameraCommand.stop();
            mCameraCommand = null;
        }

        // Stops the callbacks that call mRTVPlayer.play.
        mRTVPlayer.deinit();
        mRTVPlayer = null;

        mVibratorManager.cancelAll();
        // Finishing the flight record here closes it even if the screen closes mid-flight.
        if (isFlightRecording()) {
            stopFlightRecord();
        }
        // Both runnables re-post themselves, so they are removed here or they would keep firing
        // after destroy.
        mHandler.removeCallbacks(mRecordingRunnable);
        mHandler.removeCallbacks(mSDSpaceUpdateRunnable);
    }

    /**
     * mIsPaused makes ControlThread send zeroed sticks. Telemetry and the preview stop until
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsPaused = true;

        mVibratorManager.pause();
        mWarnToneManager.pause();

        stopReceiveThread();
        stopPreview();
    }

    /**
     * Telemetry restarts before anything else needs it. The preview restarts only if the camera
     * was initialised; otherwise the next mode reply starts it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mIsPaused = false;
        startReceiveThread();
        mVibratorManager.resume();
        mWarnToneManager.resume();

        if (mIsCameraInited) {
            showPreview();
        }
    }

    /**
     * Leaving is refused while recording or while motors are on, but only with the link up;
     * without Wi‑Fi the screen always closes.
     */
    @Override
    public void onBackPressed() {
        if (mIsRecording && mIsWiFiConnected) {
            CommonUtil.showToastDontStack(this, R.string.rc_exit_recording, MyToast.LEVEL_ERRO);
        } else if (mSwitchValue == SWITCH_ON && mIsWiFiConnected) {
            CommonUtil.showToastDontStack(this, R.string.rc_exit_motor_on, MyToast.LEVEL_ERRO);
        } else {
            finish();
        }
    }

    /**
     * Every packet is dropped while not connected. For error, capture, flight-status and RSSI
     * packets the values are read here and captured before posting. Flight-info and navigation
     * values are read inside the UI runnable, so they show whatever mTelemetry holds when the
     * runnable runs.
     */
    @Override
    public void onTelemetryReceived(int type) {
        if (!mIsWiFiConnected)
            return;
        if (type == Telemetry.MSG_CHECK_ERROR) {
            // error status
            final int status_data = mTelemetry.getDroneErrStatus();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parseReceivedError(status_data);
                }
            });
        } else if (type == Telemetry.MSG_CAPTURE_STAT) {
            // picture capture progress
            final int pic_taken = mTelemetry.getmPicTaken();
            final int pic_total = mTelemetry.getmPicTotal();
            // Progress is reported only when a total exists; a total of 0 or less sends nothing.
            if (pic_total > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCaptureStateUpdate(pic_taken, pic_total);
                    }
                });
            }
        } else if (type == Telemetry.MSG_FLIGHT_STATUS) {
            // flight status
            final FlightStatus flightStatus = mTelemetry.getFlightStatus();
            // The first flight status after connecting sets the motor switch from the drone:
            // flight mode 0 means motors off, and anything else means already flying. mIsInited is
            // set last, and it is what lets ControlThread start sending.
            if (!mIsInited) {
                if (flightStatus.flight == FlightState.IDLE) {
                    mSwitchValue = SWITCH_OFF;
                } else {
                    mSwitchValue = SWITCH_ON;
                    mFlightStateMachine = FlightState.SM_FLYING;
                }
                final boolean motor_on = mSwitchValue == SWITCH_ON;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onMotorLockUpdate(true, motor_on);
                    }
                });
                // Set after the UI post is queued, so the motor state reaches the UI before
                // ControlThread starts sending.
                mIsInited = true;
            }
            // The steps run in order: the subclass hook, then flight-mode bookkeeping, then the
            // turn check that reads mLastApMode, then battery and sensor bits.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFlightStatusUpdate(true, flightStatus);

                    // mLastApMode changes only when the mode changes. For modes A, A, B, it
                    // becomes A at the B packet and stays A while B repeats.
                    if (mCurrentApMode != flightStatus.flight) {
                        mLastApMode = mCurrentApMode;
                    }

                    mCurrentApMode = flightStatus.flight;

                    // An OPT flight mode forces SM_FLYING, whatever the state was.
                    if (mCurrentApMode == FlightState.OPT) {
                        mFlightStateMachine = FlightState.SM_FLYING;
                    }
                    // checkTurn180state must come after mLastApMode is updated, because it detects
                    // the end of a turn through that field.
                    checkTurn180state(flightStatus);
                    onBatteryUpdate(true, flightStatus.battery, flightStatus.batt_cap);
                    parseApStatus(flightStatus.sensor);
                }
            });
        } else if (type == Telemetry.MSG_WIFI_RSSI) {
            // wifi signal
            final int rssi = mTelemetry.getRSSI();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onWiFiSignalUpdate(true, rssi);
                }
            });
        } else if (type == Telemetry.MSG_WECAM_FLT) {
            // flight info
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onFlightInfoUpdate(mTelemetry.getCpuTime(), mTelemetry.getFlightTime(), mTelemetry.getPhi(), mTelemetry.getTheta(), mTelemetry.getPsi());
                }
            });
        } else if (type == Telemetry.MSG_WECAM_NAV) {
            // navigation info
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onNaviInfoUpdate(mTelemetry.getFlightAltitude(), mTelemetry.getFlightDist2Home(), mTelemetry.getFlightSpeed(), mTelemetry.getLatitude(), mTelemetry.getLongitude());
                }
            });
        }
    }

    /**
     * A second call does nothing while a thread exists.
     */
    private void startControlThread() {
        if (mControlThread == null) {
            mControlThread = new ControlThread();
            mControlThread.start();
        }
    }

    /**
     * Clearing the flag lets the loop exit at its next check, at most one SEND_CONTROL_DELAY sleep
     * later, and join waits for that.
     */
    private void stopControlThread() {
        if (mControlThread != null) {
            mControlThread.boolThreadRunning = false;
            try {
                mControlThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "mControlThread:" + e.getMessage());
            }

            mControlThread = null;
        }
    }

    /**
     * Built from the current config and initialised before use; checkIfDeviceChanged calls this
     * again after releasing the old sender.
     */
    private void prepareRCSender() {
        mSendControlData = mDeviceConfig.getRCSender();
        mSendControlData.init("app=airselfie2");
        if (DEBUG_FLYING) {
            DebugLog.log("rc-sender :" + mSendControlData.toString());
        }
    }

    /**
     * Replies to the commands started here come back through onResponse.
     */
    private void prepareCameraCommand() {
        mCameraCommand = mDeviceConfig.getCameraCommander();
        mCameraCommand.start(this, "rssi");
        if (DEBUG_FLYING) {
            DebugLog.log("rc-sender :" + mCameraCommand.toString());
        }
    }

    /**
     * An existing player is reused and set up again: a new init, surface and event callback, as
     * happens after a device change.
     */
    private void preparePlayer() {
        if (mRTVPlayer == null) {
            mRTVPlayer = RTVPlayer.getPlayer(3);
        }
        mRTVPlayer.init(this, 1, false);
        mRTVPlayer.setSurfaceView(onAssignSurface());
        mRTVPlayer.setVideoEventCallback(mVideoEventCallback);
        mRTVPlayer.enable_nv21_notify(true);
        if (DEBUG_FLYING) {
            DebugLog.log("rc-sender :" + mRTVPlayer.toString());
        }
    }

    /**
     * Works only while connected. A running stream is stopped first, and play is posted 200 ms
     * later. The path is chosen from mCurrentMode when the runnable runs, not when showPreview is
     * called.
     */
    private void showPreview() {
        DebugLog.log("showPreview");
        if (mIsWiFiConnected) {
            if (mRTVPlayer != null && mRTVPlayer.isPlaying()) {
                mRTVPlayer.stop();
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugLog.log("showPreview play");
                    if (mRTVPlayer != null && mCameraCommand != null) {
                        if (mCurrentMode == IPCameraManager.PHOTO_MODE) {
                            mRTVPlayer.play(mCameraCommand.live_photoPath());
                        } else {
                            mRTVPlayer.play(mCameraCommand.live_videoPath());
                        }
                    }
                }
            }, 200);
        }
    }

    private void stopPreview() {
        if (mRTVPlayer != null && mRTVPlayer.isPlaying()) {
            mRTVPlayer.stop();
        }
    }

    /**
     * Started in onResume and torn down in onPause, so telemetry callbacks arrive only while the
     * screen is in the foreground.
     */
    private void startReceiveThread() {
        mTelemetry.start();
        mTelemetry.setmTelemetryReceiveCallback(this);
    }

    /**
     * The callback is removed before destroy so no packet reaches this activity after onPause.
     */
    private void stopReceiveThread() {
        if (mTelemetry != null) {
            mTelemetry.removeTelemetryCallback(this);
            mTelemetry.destroy();
        }
    }

    /**
     * The pool plays up to 3 streams at once on the music stream. Sounds load before
     * WarnToneManager wraps the pool, and subclasses can override onLoadSound to change them.
     */
    private void prepareSoundPool() {
        mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        onLoadSound(mSoundPool);
        mWarnToneManager = new WarnToneManager(mSoundPool);
    }

    /**
     * Called from onDestroy; after it, playSound and cancelWarn would fail on the null manager.
     */
    private void releaseSoundPool() {
        mSoundPool.release();
        mSoundPool = null;
        mWarnToneManager.cancelAll();
        mWarnToneManager = null;
    }

    /**
     * Calls go through WarnToneManager rather than the pool, so the loop count and cancelPrevious
     * mean whatever it does with them.
     */
    public void playSound(int soundId, int loop, boolean cancelPrevious) {
        mWarnToneManager.playSound(soundId, loop, cancelPrevious);
    }

    public void playSound(int soundId) {
        playSound(soundId, 0, false);
    }

    public void cancelWarn(int soundId) {
        mWarnToneManager.cancel(soundId);
    }

    public void vibrate(long[] pattern) {
        mVibratorManager.vibrate(pattern);
    }

    public void vibrateCancel(long[] pattern) {
        mVibratorManager.cancel(pattern);
    }

    public void cancelAllNotification() {
        mVibratorManager.cancelAll();
        mWarnToneManager.cancelAll();
    }

    /**
     * The queries go out in a fixed order and each reply arrives in onResponse. The mode reply
     * starts the preview, the recording reply restarts the timer, and the SD replies set storage
     * state and mAllowCameraOperation. Nothing is sent while paused or disconnected.
     */
    private void initCamera() {
        if (mIsWiFiConnected && !mIsPaused) {
            if (mCameraCommand != null) {
                mCameraCommand.getCurrentMode(this);
                mCameraCommand.isRecording(this);
                mCameraCommand.syncDate(this);
                mCameraCommand.syncTime(this);
                mCameraCommand.getSDStatus(this);
                mCameraCommand.getSDFreeSpace(this);
            }
        }
    }

    /**
     * The switch reply carries no mode, so the requested mode is kept here and copied into
     * mCurrentMode on success.
     */
    private int mTargetMode;

    /**
     * On devices where photo and video use different live streams, the preview stops now and the
     * switch reply restarts it.
     */
    protected void switchMode(int mode) {
        mTargetMode = mode;

        if (!mDeviceConfig.sameLiveVideo()) {
            stopPreview();
        }

        if (mCameraCommand != null) {
            mCameraCommand.switchMode(this, mode);
        }
    }

    public void snapshot() {
        snapshot(0);
    }

    /**
     * Below the snapshot threshold the request is refused at once with onSnapCompleted(false).
     * Otherwise the shot is sent with its delay, followed by a free-space query so the threshold
     * stays current.
     */
    public void snapshot(int delay) {
        if (mSDFreeSpace < Constant.SD_SNAPSHOT_DISABLED_THRESHOLD) {
            sendLowStorageSnapSetMessage();
            onSnapCompleted(false);
            return;
        } else {
            sendLowStorageSnapUnsetMessage();
        }

        if (mCameraCommand != null) {
            mCameraCommand.snapPhotoModeShot(this, delay);
            mCameraCommand.getSDFreeSpace(this);
        }
    }

    /**
     * Refusal works the same way as in snapshot, using the recording threshold; success is
     * reported only by the camera's reply.
     */
    public void startRecord() {
        if (mSDFreeSpace < Constant.SD_RECORDING_DISABLED_THRESHOLD) {
            sendLowStorageRECSetMessage();
            onRecordStarted(false);
            return;
        } else {
            sendLowStorageRECUnsetMessage();
        }

        if (mCameraCommand != null) {
            mCameraCommand.startRecord(this);
        }
    }

    public void stopRecord() {
        if (mCameraCommand != null) {
            mCameraCommand.stopRecord(this);
        }
    }

    /**
     * When the live stream ends while connected, it is started again on the path for the current
     * mode.
     */
    private DefaultVideoEventCallback mVideoEventCallback = new DefaultVideoEventCallback() {
        @Override
        public void onPlayerEndReached() {
            if (mIsWiFiConnected && mCameraCommand != null) {
                if (mCurrentMode == IPCameraManager.PHOTO_MODE) {
                    mRTVPlayer.play(mCameraCommand.live_photoPath());
                } else {
                    mRTVPlayer.play(mCameraCommand.live_videoPath());
                }
            }
        }

        @Override
        public void onFrame(int w, int h, byte[] frame) {
        }
    };

    private VideoOverlayView mVideoOverlayView;
    /**
     * Starts at 0, so the first true reading of any warning fires its hook, and a first false
     * reading fires nothing.
     */
    private int mHintFlag = 0;

    /**
     * Each case turns one camera reply into state changes and hook calls. A failed start or stop
     * re-queries the recording state, so mIsRecording follows the camera and not the request.
     */
    @Override
    public void onResponse(int what, int status, Object extra_info) {
        switch (what) {
            // Success adopts the mode that was asked for, while failure reports the mode still in
            // use. For devices that use different live streams per mode, showPreview runs again
            // after the first-init call, and it stops the stream before restarting it.
            case IPCameraManager.REQUEST_TYPE_SWITCH_MODE:
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    mCurrentMode = mTargetMode;
                    onModeSwitched(true, mTargetMode);
                    if (!mIsCameraInited) {
                        mIsCameraInited = true;
                        onCameraInited();
                        showPreview();
                    }
                } else {
                    onModeSwitched(false, mCurrentMode);
                }

                if (!mDeviceConfig.sameLiveVideo()) {
                    showPreview();
                }
                break;

            // The tick is removed before it is posted, so only one chain runs; the first tick
            // comes 1 s later, and a free-space poll starts at once.
            case IPCameraManager.REQUEST_TYPE_START_RECORD:
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    mIsRecording = true;
                    onRecordStarted(true);
                    mHandler.removeCallbacks(mRecordingRunnable);
                    mHandler.postDelayed(mRecordingRunnable, 1000);
                    mHandler.post(mSDSpaceUpdateRunnable);
                } else {
                    onRecordStarted(false);
                    if (mCameraCommand != null) {
                        mCameraCommand.isRecording(this);
                    }
                }
                break;

            case IPCameraManager.REQUEST_TYPE_STOP_RECORD:
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    mIsRecording = false;
                    onRecordStopped(true);
                    mHandler.removeCallbacks(mRecordingRunnable);
                    mHandler.removeCallbacks(mSDSpaceUpdateRunnable);
                    rec_time = 0;
                } else {
                    onRecordStopped(false);
                    if (mCameraCommand != null) {
                        mCameraCommand.isRecording(this);
                    }
                }
                break;

            // A positive time means the camera is already recording, and the count continues from
            // it. For example, a reply of 120 gives ticks of 121, 122 and so on, until the limit
            // triggers stopRecord. A time of zero or less stops the tick but leaves the space poll
            // to stop itself.
            case IPCameraManager.REQUEST_TYPE_IS_RECORDING:
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    if (extra_info instanceof Integer) {
                        int rec_time = (Integer) extra_info;
                        if (rec_time > 0) {
                            mIsRecording = true;
                            onRecordStatusChanged(true, rec_time);
                            this.rec_time = rec_time;
                            mHandler.removeCallbacks(mRecordingRunnable);
                            mHandler.postDelayed(mRecordingRunnable, 1000);
                            mHandler.post(mSDSpaceUpdateRunnable);
                        } else {
                            mIsRecording = false;
                            mHandler.removeCallbacks(mRecordingRunnable);
                            onRecordStatusChanged(false, 0);
                        }
                    } else {
                        Log.e(TAG, "extra_info is not Integer");
                    }
                }
                break;

            // Either result blocks camera operation for CAMERA_OPERATION_DELAY ms (688) before it
            // is allowed again.
            case IPCameraManager.REQUEST_TYPE_SNAPSHOT:
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    onSnapCompleted(true);
                } else {
                    onSnapCompleted(false);
                }
                mAllowCameraOperation = false;
                mHandler.postDelayed(mAllowCameraOperationRunnable, CAMERA_OPERATION_DELAY);
                break;

            // A mode that is neither photo nor movie is not adopted. A switch to the device's
            // primary live mode is sent instead, and that switch's reply finishes camera init.
            case IPCameraManager.REQUEST_GET_CURRENT_MODE:
                if (DEBUG_FLYING)
                    DebugLog.log("get current:" + status);
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    if (extra_info instanceof Integer) {
                        mCurrentMode = (Integer) extra_info;
                        if (mCurrentMode != IPCameraManager.PHOTO_MODE && mCurrentMode != IPCameraManager.MOVIE_MODE) {
                            if (mDeviceConfig instanceof NullDeviceConfig) {
                                Log.e(TAG, "should not happen");
                            } else {
                                switchMode(mDeviceConfig.getPrimaryLiveMode());
                            }
                        } else {
                            onModeSwitched(true, mCurrentMode);
                            if (!mIsCameraInited) {
                                mIsCameraInited = true;
                                onCameraInited();
                            }
                            showPreview();
                        }
                    }
                }
                break;

            // Replies come in two shapes, a bare Long or an SDSpace with total space too; a null
            // reply is ignored. Only the first good reading sets mAllowCameraOperation.
            case IPCameraManager.REQUEST_GET_SDCARD_FREE_SPACE:
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    if (extra_info == null) {
                        return;
                    }
                    try {
                        if (extra_info instanceof Long) {
                            mSDFreeSpace = (long) extra_info;
                            onSDFreeSpaceUpdate(true, mSDFreeSpace);

                            if (mFirstQuerySDSpace) {
                                mAllowCameraOperation = true;
                                mFirstQuerySDSpace = false;
                            }
                        } else if (extra_info instanceof IPCameraManager.SDSpace) {
                            mSDFreeSpace = ((IPCameraManager.SDSpace) extra_info).free_space;
                            mSDTotalSpace = ((IPCameraManager.SDSpace) extra_info).total_space;
                            onSDFreeSpaceUpdate(true, mSDFreeSpace);

                            if (mFirstQuerySDSpace) {
                                mAllowCameraOperation = true;
                                mFirstQuerySDSpace = false;
                            }
                        } else {
                            Log.e(TAG, " extra_info is not Long");
                            onSDFreeSpaceUpdate(false, -1);
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, " get sd free space error. -->" + e.getMessage());
                        onSDFreeSpaceUpdate(false, -1);
                    }
                } else {
                    onSDFreeSpaceUpdate(false, -1);
                }
                break;

            case IPCameraManager.REQUEST_GET_SDCARD_STATUS:
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    if (extra_info != null && (extra_info instanceof Boolean)) {
                        mSDHasError = (Boolean) extra_info;
                    }
                }
                break;
            // Reports the toggled state with a time of 0; mIsRecording and the timers are not
            // changed here.
            case IPCameraManager.REQUEST_TOGGLE_RECORD:
                if (status == IPCameraManager.HTTP_RESULT_OK) {
                    if (extra_info instanceof Boolean) {
                        onRecordStatusChanged((Boolean) extra_info, 0);
                    } else {
                        Log.e(TAG, "toggle record exception" + extra_info);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The device check runs first, so the camera queries go to a commander built for the device
     * now connected.
     */
    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        checkIfDeviceChanged();
        initCamera();
        onDeviceConnected();
    }

    /**
     * Clearing mIsInited stops ControlThread sending and makes the next flight status re-read the
     * motor state. Clearing mIsCameraInited lets the next mode reply restart the preview.
     */
    @Override
    protected void onConnectionLost() {
        super.onConnectionLost();
        mIsCameraInited = false;
        mIsInited = false;
        stopPreview();
        onDeviceDisconnected();
        // Checks the SSID again after the link drops, so a changed device is rebuilt before the
        // next connection.
        checkIfDeviceChanged();
    }

    /**
     * A device change on this screen is handled as a full connection loss.
     */
    @Override
    protected void onConnectionChanged() {
        Log.w(TAG, "device changed in flying UI");
        onConnectionLost();
    }

    /**
     * A different SSID can map to another device config. The player, RC sender and camera
     * commander are then rebuilt for it, based on DeviceConfig.equals; the old sender and
     * commander are released first.
     */
    private void checkIfDeviceChanged() {
        DeviceConfig newDevices = DeviceConfig.getCurrentDevices(CommonUtil.getWifiInfo(this).getSSID());
        if (!newDevices.equals(mDeviceConfig)) {
            DebugLog.log("device changed :" + newDevices.toString());
            mDeviceConfig = newDevices;
            preparePlayer();
            mSendControlData.deinit();
            prepareRCSender();
            mCameraCommand.stop();
            prepareCameraCommand();
        }
    }

    /**
     * SoundPool loads each sample asynchronously, so an id can be played before its sample is
     * ready. Every sound uses priority 1.
     */
    protected void onLoadSound(SoundPool soundPool) {
        mCameraShutterSoundId = soundPool.load(this, R.raw.camera_click, 1);
        mRecorderShutterSoundId = soundPool.load(this, R.raw.video_record, 1);
        mLowBatterySoundId = soundPool.load(this, R.raw.lowbat, 1);
        mCriticalLowBatterySoundId = soundPool.load(this, R.raw.cribat, 1);
        mRCWeakSoundId = soundPool.load(this, R.raw.rcweak, 1);
        mCameraFocusSoundId = soundPool.load(this, R.raw.camera_focus, 1);
        mDelayHintSoundId = soundPool.load(this, R.raw.delay_hint, 1);
    }

    /**
     * Ticks once a second and always re-posts itself. It runs until removed by a stop reply, a
     * zero recording time, a disconnect or onDestroy. At 895 ticks (14 min 55 s), stopRecord is
     * sent on every tick until the camera confirms.
     */
    private Runnable mRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsRecording) {
                rec_time++;
                onRecordStatusChanged(true, rec_time);
                if (rec_time >= MAX_REC_TIME) {
                    stopRecord();
                }
            }
            // Removing the tick before re-posting keeps a single chain, even if another path
            // posted one.
            mHandler.removeCallbacks(mRecordingRunnable);
            mHandler.postDelayed(mRecordingRunnable, 1000);
        }
    };

    /**
     * Polls free space every 5 s while recording and connected. It stops re-posting once either is
     * false, and onDestroy removes it.
     */
    private Runnable mSDSpaceUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsRecording && mIsWiFiConnected) {
                if (mCameraCommand != null)
                    mCameraCommand.getSDFreeSpace(FlyBaseActivity.this);
                // Re-posted only while both conditions hold; once either fails, the chain ends.
                mHandler.postDelayed(mSDSpaceUpdateRunnable, 5000);
            }
        }
    };

    private FlightRecord mFlightRecord;

    /**
     * Only one record exists at a time; a second call keeps the first record.
     */
    public void startFlightRecord() {
        if (mFlightRecord != null) {
            return;
        }
        mFlightRecord = new FlightRecord(getApplicationContext());
        mFlightRecord.startRecording();
    }

    /**
     * Nulling the field after finishing makes isFlightRecording false and stops all logging.
     */
    public void stopFlightRecord() {
        if (mFlightRecord != null) {
            mFlightRecord.finishRecording();
            mFlightRecord = null;
        }
    }

    public FlightRecord getFlightRecord() {
        return mFlightRecord;
    }

    public boolean isFlightRecording() {
        return mFlightRecord != null && mFlightRecord.isRecording();
    }

    /**
     * Notes when the flight began and runs the develop-mode chronometer from there. A call while
     * already timing keeps the first start.
     */
    protected void startFlightTimeRecord() {
        if (mIsRecordingFlightTime) {
            return;
        }
        mIsRecordingFlightTime = true;
        // Chronometer measures from elapsedRealtime, so this value is used directly as its base.
        recordFlightTime = SystemClock.elapsedRealtime();
        if (mDebugFlightTime != null) {
            mDebugFlightTime.setBase(recordFlightTime);
            mDebugFlightTime.start();
        }
    }

    protected void stopFlightTimeRecord() {
        if (!mIsRecordingFlightTime) {
            return;
        }
        mIsRecordingFlightTime = false;
        if (mDebugFlightTime != null) {
            mDebugFlightTime.stop();
        }
    }

    /**
     * Logs GPS and accuracy only while a record is open; a null status writes nothing.
     */
    protected void recordGps(FlightStatus status) {
        if (!isFlightRecording()) {
            return;
        }
        String record = null;
        if (status != null) {
            record = "gps: " + status.gps
                    + ", hacc: " + status.hacc
                    + ", vacc: " + status.vacc;
            mFlightRecord.record("gps", record);
        }
    }

    /**
     * Logs each successful battery reading while a record is open.
     */
    protected void recordBattery(int battery) {
        if (!isFlightRecording()) {
            return;
        }
        mFlightRecord.record("battery", String.valueOf(battery));
    }

    /**
     * Logs each successful RSSI reading while a record is open.
     */
    protected void recordRssi(int rssi) {
        if (!isFlightRecording()) {
            return;
        }
        mFlightRecord.record("rssi", String.valueOf(rssi));
    }

    protected void recordRc(ControlData controlData) {
        // Runs on the control thread while the UI thread may stop the record, so it reads the
        // field once.
        FlightRecord flightRecord = mFlightRecord;
        if (flightRecord == null || !flightRecord.isRecording()) {
            return;
        }
        String record = null;
        // carefree and followme are logged as false, matching the two false flags ControlThread
        // sends. landkill logs isLanding() as read here, before the idle override applied to the
        // sent value.
        if (controlData != null) {
            record = "[thr: " + controlData.gaz
                    + ", ali: " + controlData.accelero_phi
                    + ", ele: " + controlData.accelero_theta
                    + ", yaw: " + controlData.yaw + "]"
                    + ", mode: " + mControlMode
                    + ", kill: " + mSwitchValue
                    + ", tol: " + mTolChecked
                    + ", carefree: " + false
                    + ", followme: " + false
                    + ", landkill: " + isLanding();
            flightRecord.record("rc_data", record);
        }
    }

    /**
     * Masks a with b; callers shift a status word and mask with 1 to test a single bit.
     */
    private int andOperate(int a, int b) {
        return (a & b);
    }

    /**
     * Bits 0 to 2 are SD card, sonar and optic flow, and each hook fires once per change. For
     * example, a code of 5 (binary 101) flags the SD card and optic flow, while sonar is fine.
     */
    private void parseReceivedError(int code) {
        // a set bit reports an error
        boolean sd_card_ok = andOperate(code, 1) != 1;//bit 0
        boolean sonar_ok = andOperate(code >> 1, 1) != 1;//bit 1
        boolean opticFlow_ok = andOperate(code >> 2, 1) != 1;//bit2

        if (!sd_card_ok) {
            if ((mHintFlag & HINT_FLAG_SD_CARD_ERR) != HINT_FLAG_SD_CARD_ERR) {
                onSDError(true);
                mHintFlag |= HINT_FLAG_SD_CARD_ERR;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_SD_CARD_ERR) == HINT_FLAG_SD_CARD_ERR) {
                onSDError(false);
                mHintFlag &= ~HINT_FLAG_SD_CARD_ERR;
            }
        }

        if (!sonar_ok) {
            if ((mHintFlag & HINT_FLAG_SONAR_ERR) != HINT_FLAG_SONAR_ERR) {
                onSonarError(true);
                mHintFlag |= HINT_FLAG_SONAR_ERR;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_SONAR_ERR) == HINT_FLAG_SONAR_ERR) {
                onSonarError(false);
                mHintFlag &= ~HINT_FLAG_SONAR_ERR;
            }
        }

        if (!opticFlow_ok) {
            if ((mHintFlag & HINT_FLAG_OPT_ERR) != HINT_FLAG_OPT_ERR) {
                onOpticFlowError(true);
                mHintFlag |= HINT_FLAG_OPT_ERR;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_OPT_ERR) == HINT_FLAG_OPT_ERR) {
                onOpticFlowError(false);
                mHintFlag &= ~HINT_FLAG_OPT_ERR;
            }
        }

    }

    /**
     * Tests the sensor word bit by bit: 0 magnetometer, 1 accelerometer, 2 barometer, 16 magnetic
     * interference, 18 crash, 21 motor off, 22 elevation, 23 initializing, 24 taking off, 25
     * landing, 26 unauthorized, 27 not ready, 28 gyro calibration. For example, 0x01000001 sets
     * bit 0 and bit 24, so it fires onMagError(true) and onTakingOff(true).
     */
    private void parseApStatus(int code) {
        boolean mag_err = andOperate(code, 1) == 1;
        if (mag_err) {
            if ((mHintFlag & HINT_FLAG_MAG_ERR) != HINT_FLAG_MAG_ERR) {
                onMagError(true);
                mHintFlag |= HINT_FLAG_MAG_ERR;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_MAG_ERR) == HINT_FLAG_MAG_ERR) {
                onMagError(false);
                mHintFlag &= ~HINT_FLAG_MAG_ERR;
            }
        }

        boolean acc_err = andOperate(code >> 1, 1) == 1;
        if (acc_err) {
            if ((mHintFlag & HINT_FLAG_ACCEL_ERR) != HINT_FLAG_ACCEL_ERR) {
                onAccelError(true);
                mHintFlag |= HINT_FLAG_ACCEL_ERR;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_ACCEL_ERR) == HINT_FLAG_ACCEL_ERR) {
                onAccelError(false);
                mHintFlag &= ~HINT_FLAG_ACCEL_ERR;
            }
        }

        boolean bar_err = andOperate(code >> 2, 1) == 1;
        if (bar_err) {
            if ((mHintFlag & HINT_FLAG_BARO_ERR) != HINT_FLAG_BARO_ERR) {
                onBaroError(true);
                mHintFlag |= HINT_FLAG_BARO_ERR;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_BARO_ERR) == HINT_FLAG_BARO_ERR) {
                onBaroError(false);
                mHintFlag &= ~HINT_FLAG_BARO_ERR;
            }
        }

        // bit 18: drone crashed
        if ((code & 0x40000) == 0x40000) {
            if ((mHintFlag & HINT_FLAG_CRASH) != HINT_FLAG_CRASH) {
                onDroneCrashed(true);
                mHintFlag |= HINT_FLAG_CRASH;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_CRASH) == HINT_FLAG_CRASH) {
                onDroneCrashed(false);
                mHintFlag &= ~HINT_FLAG_CRASH;
            }
        }

        boolean mag_interfered = andOperate(code >> 16, 1) == 1;
        if (mag_interfered) {
            if ((mHintFlag & HINT_FLAG_MAG_INTERFERED) != HINT_FLAG_MAG_INTERFERED) {
                onMagInterfered(true);
                mHintFlag |= HINT_FLAG_MAG_INTERFERED;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_MAG_INTERFERED) == HINT_FLAG_MAG_INTERFERED) {
                onMagInterfered(false);
                mHintFlag &= ~HINT_FLAG_MAG_INTERFERED;
            }
        }

        // The hook is called with true when bit 21 is set and with false when it clears.
        boolean drone_on = andOperate(code >> 21, 1) == 1;
        if (drone_on) {
            if ((mHintFlag & HINT_FLAG_DRONE_MOTOR_OFF) != HINT_FLAG_DRONE_MOTOR_OFF) {
                onDroneMotorOff(true);
                mHintFlag |= HINT_FLAG_DRONE_MOTOR_OFF;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_DRONE_MOTOR_OFF) == HINT_FLAG_DRONE_MOTOR_OFF) {
                onDroneMotorOff(false);
                mHintFlag &= ~HINT_FLAG_DRONE_MOTOR_OFF;
            }
        }

        boolean eleTooHigh = andOperate(code >> 22, 1) == 1;
        if (eleTooHigh) {
            if ((mHintFlag & HINT_FLAG_ELE_TOO_HIGH) != HINT_FLAG_ELE_TOO_HIGH) {
                onElevationTooHigh(true);
                mHintFlag |= HINT_FLAG_ELE_TOO_HIGH;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_ELE_TOO_HIGH) == HINT_FLAG_ELE_TOO_HIGH) {
                onElevationTooHigh(false);
                mHintFlag &= ~HINT_FLAG_ELE_TOO_HIGH;
            }
        }

        boolean drone_init = andOperate(code >> 23, 1) == 1;
        if (drone_init) {
            if ((mHintFlag & HINT_FLAG_DRONE_INIT) != HINT_FLAG_DRONE_INIT) {
                onDroneInitializing(true);
                mHintFlag |= HINT_FLAG_DRONE_INIT;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_DRONE_INIT) == HINT_FLAG_DRONE_INIT) {
                onDroneInitializing(false);
                mHintFlag &= ~HINT_FLAG_DRONE_INIT;
            }
        }

        // Take-off is handled before landing, so a packet with both bits set moves the state
        // machine through both transitions in that order.
        boolean taking_off = andOperate(code >> 24, 1) == 1;
        if (taking_off) {
            if ((mHintFlag & HINT_FLAG_TAKING_OFF) != HINT_FLAG_TAKING_OFF) {
                onTakingOff(true);
                mHintFlag |= HINT_FLAG_TAKING_OFF;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_TAKING_OFF) == HINT_FLAG_TAKING_OFF) {
                onTakingOff(false);
                mHintFlag &= ~HINT_FLAG_TAKING_OFF;
            }
        }

        boolean is_landing = andOperate(code >> 25, 1) == 1;
        if (is_landing) {
            if ((mHintFlag & HINT_FLAG_LANDING) != HINT_FLAG_LANDING) {
                onLanding(true);
                mHintFlag |= HINT_FLAG_LANDING;
            }
        } else {
            if ((mHintFlag & HINT_FLAG_LANDING) == HINT_FLAG_LANDING) {
                onLanding(false);
                mHintFlag &= ~HINT_FLAG_LANDING;
            }
        }

        // Unlike the others, this has no flag: onUnauthorized(true) fires on every packet with the
        // bit set, and no false call is made.
        boolean notAuthed = andOperate(code >> 26, 1) == 1;
        if (notAuthed) {
            onUnauthorized(true);
        }

        boolean not_ready = andOperate(code >> 27, 1) == 1;
        if (not_ready) {
            if ((mHintFlag & HINT_NOT_READY) != HINT_NOT_READY) {
                onDroneNotReady(true);
                mHintFlag |= HINT_NOT_READY;
            }
        } else {
            if ((mHintFlag & HINT_NOT_READY) == HINT_NOT_READY) {
                onDroneNotReady(false);
                mHintFlag &= ~HINT_NOT_READY;
            }
        }

        boolean gyro_cali = andOperate(code >> 28, 1) == 1;
        if (gyro_cali) {
            if ((mHintFlag & HINT_CALI_GYRO) != HINT_CALI_GYRO) {
                onGyroCalibrationRequired(true);
                mHintFlag |= HINT_CALI_GYRO;
            }
        } else {
            if ((mHintFlag & HINT_CALI_GYRO) == HINT_CALI_GYRO) {
                onGyroCalibrationRequired(false);
                mHintFlag &= ~HINT_CALI_GYRO;
            }
        }

    }

    /**
     * Posted after each snapshot reply to end the CAMERA_OPERATION_DELAY block.
     */
    private Runnable mAllowCameraOperationRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "camera operation allowed");
            mAllowCameraOperation = true;
        }
    };

    /**
     * The four helpers fire their hook only when the flag changes, so repeated threshold checks
     * stay quiet.
     */
    private void sendLowStorageSnapSetMessage() {
        if ((mHintFlag & HINT_FLAG_LOW_SD_SNAP) != HINT_FLAG_LOW_SD_SNAP) {
            onLowStorageSnapshot(true);
            mHintFlag |= HINT_FLAG_LOW_SD_SNAP;
        }
    }

    private void sendLowStorageSnapUnsetMessage() {
        if ((mHintFlag & HINT_FLAG_LOW_SD_SNAP) == HINT_FLAG_LOW_SD_SNAP) {
            onLowStorageSnapshot(false);
            mHintFlag &= ~HINT_FLAG_LOW_SD_SNAP;
        }
    }

    private void sendLowStorageRECSetMessage() {
        if ((mHintFlag & HINT_FLAG_LOW_SD_REC) != HINT_FLAG_LOW_SD_REC) {
            onLowStorageRecording(true);
            mHintFlag |= HINT_FLAG_LOW_SD_REC;
        }
    }

    private void sendLowStorageRECUnsetMessage() {
        if ((mHintFlag & HINT_FLAG_LOW_SD_REC) == HINT_FLAG_LOW_SD_REC) {
            onLowStorageRecording(false);
            mHintFlag &= ~HINT_FLAG_LOW_SD_REC;
        }
    }

    /**
     * Maps a flight mode to its display string; any other mode gives null.
     */
    @SuppressWarnings("unused")
    protected String flightEvent(int apEvent) {
        String ret = null;
        switch (apEvent) {
            case FlightState.IDLE:
                ret = getString(R.string.rc_flight_mode_ready);
                break;
            case FlightState.FAILSAFE:
                ret = getString(R.string.rc_flight_mode_failsafe);
                break;
            case FlightState.TURN180:
                ret = getString(R.string.rc_turn_180);
                break;
            case FlightState.NAVI:
                ret = getString(R.string.rc_flight_mode_nav);
                break;
            case FlightState.OPT:
                ret = getString(R.string.rc_flight_mode_opt);
                break;
            case FlightState.ATTI:
                ret = getString(R.string.rc_flight_mode_att);
                break;
            default:
                break;
        }
        return ret;
    }

    private static final int MAX_REC_TIME = 895;

    /**
     * Entering TURN180 marks the turn as running. The turn counts as finished when the mode before
     * the latest change was TURN180 and the turn is still marked as running. For example, with
     * modes A, TURN180, TURN180, B, the B packet sets mLastApMode to TURN180 and fires
     * onTurn180Completed once. Setting the state to COMPLETED keeps later B packets from firing it
     * again.
     */
    private void checkTurn180state(FlightStatus status) {
        // flight mode 2 is the 180 degree turn
        if (status.flight == FlightState.TURN180) {
            mTurn180StateMachine = FlightState.TURN180_TURNING;
        }

        if (mLastApMode == FlightState.TURN180 && mTurn180StateMachine == FlightState.TURN180_TURNING) {
            onTurn180Completed();
            mTurn180StateMachine = FlightState.TURN180_COMPLETED;
        }
    }

    /**
     * Returns 99 for unknown or inconsistent sizes, or else a level from 0 to 4 by percent used.
     * Integer division rounds the free percent down and so the used percent up. For example, free
     * 25 of 100 is 75 used, giving level 3, while free 9.9% becomes 9, so 91 is used and the level
     * is 4.
     */
    protected int decideSDCardFreeSpaceLevel(long curFreeSpace, long totalSpace) {
        if (curFreeSpace < 0 || totalSpace <= 0 || curFreeSpace > totalSpace) {
            return 99;
        }
        int level;
        int freeSpacePercent = (int) (curFreeSpace * 100 / totalSpace);
        int used = 100 - freeSpacePercent;
        if (used >= 0 && used < 10) {
            level = 0;
        } else if (used >= 10 && used < 30) {
            level = 1;
        } else if (used >= 30 && used < 70) {
            level = 2;
        } else if (used >= 70 && used < 90) {
            level = 3;
        } else if (used >= 90) {
            level = 4;
        } else
            level = 99;
        return level;
    }

    private class ControlThread extends Thread {
        /**
         * A single ControlData object is refilled every loop and passed to both the sender and the
         * flight record.
         */
        private ControlData mCData = new ControlData();
        private float thr, yaw, ele, ali;
        /**
         * Volatile so that stopControlThread's write on the UI thread is seen by the loop.
         */
        volatile boolean boolThreadRunning;

        ControlThread() {
            boolThreadRunning = true;
            setName("Control Thread");
        }

        private void resetControlValues() {
            thr = 0;
            yaw = 0;
            ele = 0;
            ali = 0;
        }

        @Override
        public void run() {
            while (boolThreadRunning) {
                // While paused, zeroed sticks are still sent if the link is up, so the drone gets
                // neutral input instead of stale values.
                if (mIsPaused) {
                    resetControlValues();
                } else {
                    thr = getThr();
                    yaw = getYaw();
                    ele = getEle();
                    ali = getAli();
                }

                // Nothing is sent until the link is up and a first flight status has set mIsInited
                // and mSwitchValue. This keeps the motor switch from being sent before the drone's
                // real state is known.
                if (mIsWiFiConnected && mIsInited) {
                    // Elevator is negated before sending, so getEle's sign is the reverse of what
                    // the packet carries.
                    mCData.set(thr, yaw, -ele, ali);
                    if (mDeviceConfig.isAutoTakingOff()) {
                        if (mFlightStateMachine == FlightState.SM_IDLE || mFlightStateMachine == FlightState.SM_TAKING_OFF) {
                            mTolChecked = true;
                        }
                    }

                    // This runs after the auto take-off check and for every device, so in flight
                    // or landing the take-off flag always goes out false.
                    if (mFlightStateMachine == FlightState.SM_FLYING || mFlightStateMachine == FlightState.SM_LANDING) {
                        mTolChecked = false;
                    }

                    boolean landing = isLanding();
                    // A landing request is never sent while the state machine is SM_IDLE.
                    landing = (mFlightStateMachine == FlightState.SM_IDLE) ? false : landing;
                    // The two zero values and the two false flags are fixed; the rest comes from
                    // shared activity state read on this thread.
                    mSendControlData.fillControlData(mCData, mControlMode, mSwitchValue, 0, 0, mTolChecked, false, false, landing, mTurning180);
                    recordRc(mCData);
                }
                try {
                    // An interrupt only cuts the sleep short; the loop ends only when
                    // boolThreadRunning is cleared.
                    Thread.sleep(SEND_CONTROL_DELAY);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
