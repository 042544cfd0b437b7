/*
 * Runs the single-hand flight screen. It loads either the selfie or the motion control fragment,
 * chosen by an intent extra, and answers the throttle, yaw, elevator and aileron queries from that
 * fragment, or with 0 when none was loaded. A long press on the take-off button starts flight from
 * motors off, or toggles sliding-to-landing while flying, and mSwitchValue carries that motor
 * state for the battery, landing-check, double-tap and gallery paths. Drone status callbacks
 * become event bar items, sounds and vibrations, and several of them also move mFatalErrorCnt,
 * which keeps take-off disabled while above 0. Camera actions disable their controls until a
 * completion callback enables them again, and a tap on the video first closes any open panel
 * before it acts as a shutter.
 */
package com.dalrorio.airselfie2;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.network.FlightStatus;
import com.dalrorio.rc.ControlBaseFragment;
import com.dalrorio.rc.SingleHandMotionRCFragment;
import com.dalrorio.rc.SingleHandSelfieFragment;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.settings.FlightState;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.utils.DelayTimer;
import com.dalrorio.widget.CameraOrientationHint;
import com.dalrorio.widget.EventBar;
import com.dalrorio.widget.MyToast;
import com.dalrorio.widget.PreCheckToggleButton;
import com.dalrorio.widget.RCCheckDialogHelper;
import com.dalrorio.widget.SingleHandFirstInPromptFragment;
import com.dalrorio.widget.StatusBarFragment;
import com.dalrorio.widget.TossHintFragment;
import com.dalrorio.widget.VideoOverlayView;

/**
 * Serves as the click, touch, pre-check, flying-speed and checked-change listener for its own
 * views. onClick tells views apart by equals against the stored references, so a view registered
 * here that matches no branch gets no action.
 */
public class SingleHandRCActivity extends FlyBaseActivity implements
        View.OnClickListener,
        PreCheckToggleButton.PreCheckListener,
        View.OnTouchListener,
        FlyingSpeedAbstractFragment.OnFlyingSpeedChangedListener,
        CompoundButton.OnCheckedChangeListener
{
    private static final String TAG = "SingleHandRCActivity";

    /**
     * Intent extra key read in onSetContentView. A missing extra defaults to
     * SINGLE_HAND_MOTION_MODE, and a value other than the two constants below loads no control
     * fragment.
     */
    public static final String SINGLE_HAND_MODE = "single_hand_mode";
    public static final int SINGLE_HAND_SELFIE_MODE = 0;
    public static final int SINGLE_HAND_MOTION_MODE = 1;

    /**
     * Tags given to the chosen control fragment when it replaces the control_fragment container.
     */
    private static final String SELFIE_FRAGMENT = "SelfieFragment";
    private static final String MOTION_FRAGMENT = "MotionFragment";

    /**
     * Source of the stick values. It is null when the intent carried an unknown mode, and then
     * every get* override returns 0.
     */
    private ControlBaseFragment mControlBaseFragment;
    private StatusBarFragment mStatusBarFragment;
    private CamcorderFragment mCamcorderFragment;
    private TossHintFragment mTossHintFragment;
    private SurfaceView mVideoView;
    private ImageButton mSwitchButton;
    private ImageButton mRecentPhotoButton;
    private EventBar mEventBar;
    private ImageButton mCameraToneButton;
    /**
     * Both PreCheckToggleButtons ask shouldChecked before they change their checked state.
     */
    private PreCheckToggleButton mGoHomeButton;
    private PreCheckToggleButton mLandingButton;
    /**
     * Countdown text for delayed shooting; its visibility also tells onPause whether a countdown
     * was running.
     */
    private TextView mDelayHint;
    private ImageButton mTakeOffButton;
    private ViewGroup mCameraToneFrame;
    private ViewGroup mEventListFrame;

    /**
     * 2400 ms that the take-off button must be held, with the finger staying within 50 px, before
     * MSG_SWITCH_TAKEOFF runs switchTakeOff.
     */
    private static final int SWITCH_TAKEOFF_LONG_PRESS_DELAY = 1200 * 2;
    private static final int MSG_SWITCH_TAKEOFF = 1;
    /**
     * Press point recorded at ACTION_DOWN, in the button's own coordinates, against which
     * ACTION_MOVE measures drift.
     */
    private float mTakeOffButtonX;
    private float mTakeOffButtonY;

    private Vibrator mVibrator;
    /**
     * Vibrator pattern in ms of alternating off and on times: wait 100, buzz 10, pause 100, buzz
     * 80. vibrate() passes -1, so it plays once without repeating.
     */
    private static final long[] KEY_PRESS_PATTERN={100, 10, 100, 80};

    /**
     * Event item for the current flight mode, kept so onFlightStatusUpdate can remove it when the
     * mode changes.
     */
    private EventBar.EventItem mApEvent;

    private ViewGroup mFlyingSpeedFrame;
    private TextView mFlyingSpeedView;
    /**
     * Raw battery value; hidden with GONE outside develop mode but still given new text by
     * onBatteryUpdate.
     */
    private TextView mBatteryDebugView;

    /**
     * Countdown callbacks for delayed shooting, which snapshotUserAction starts.
     */
    private DelayTimer.DelayListener mDelayListener = new DelayTimer.DelayListener() {
        @Override
        public void onIntervalReached(int seconds) {
            // Shows the seconds value the timer reports at each interval and plays the tick sound.
            mDelayHint.setText(String.valueOf(seconds));
            playSound(mDelayHintSoundId);
        }

        @Override
        public void onTimeUp() {
            // The continuous-shot count is read when the countdown ends, not when it starts, so a
            // setting changed during the countdown applies to this capture.
            int shots = mAppSettings.getCameraContinuousShots();
            snapshot(shots);
            playSound(mCameraFocusSoundId);
            // Hiding the hint also marks the countdown as finished for onPause, which restores
            // controls only while the hint is visible.
            mDelayHint.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Built as a field initializer, so mDelayListener must stay declared above it; moved below,
     * the timer would receive a null listener.
     */
    private DelayTimer mDelayTimer = new DelayTimer(mDelayListener);


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the RC check dialog when the stored setting asks for it.
        if (mAppSettings.shouldRCCheckShow()) {
            RCCheckDialogHelper.showDialog(this, false);
        }
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    protected SurfaceView onAssignSurface() {
        // Hands the base activity the same video_view surface that onSetContentView stores as
        // mVideoView.
        return findViewById(R.id.video_view);
    }

    @Override
    protected void onSetContentView() {
        // Inflates the layout and collects every view reference. The control fragment chosen here
        // fixes which stick source the get* overrides read for the life of the activity.
        setContentView(R.layout.activity_single_hand_rc);
        mSwitchButton = findViewById(R.id.switch_mode);
        mSwitchButton.setOnClickListener(this);

        Intent intent = getIntent();
        // Defaults to motion mode when the extra is absent. Any other value matches neither branch
        // and leaves mControlBaseFragment null.
        int mode = intent.getIntExtra(SINGLE_HAND_MODE, SINGLE_HAND_MOTION_MODE);
        if (mode == SINGLE_HAND_SELFIE_MODE) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            SingleHandSelfieFragment selfieFragment = new SingleHandSelfieFragment();
            // commit() is asynchronous, so mControlBaseFragment refers to the fragment before the
            // transaction has attached it.
            transaction.replace(R.id.control_fragment, selfieFragment, SELFIE_FRAGMENT);
            transaction.commit();
            mControlBaseFragment = selfieFragment;
        } else if (mode == SINGLE_HAND_MOTION_MODE) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            SingleHandMotionRCFragment motionFragment = new SingleHandMotionRCFragment();
            transaction.replace(R.id.control_fragment, motionFragment, MOTION_FRAGMENT);
            transaction.commit();
            mControlBaseFragment = motionFragment;
        }

        // Toss hint and camcorder fragments are declared in the layout and found by id. The
        // camcorder fragment receives mCamUIInterface, so its snap and record buttons call back
        // into this activity.
        mTossHintFragment = (TossHintFragment) getSupportFragmentManager().findFragmentById(R.id.toss_hint);
        mCamcorderFragment = (CamcorderFragment) getSupportFragmentManager().findFragmentById(R.id.camcorder_fragment);
        mCamcorderFragment.setUIInterface(mCamUIInterface);
        // The take-off button gets both listeners. onTouch drives the long press, and because
        // onTouch returns false the click still reaches onClick, which has no branch for this
        // button.
        mTakeOffButton = findViewById(R.id.btn_take_off);
        mTakeOffButton.setOnClickListener(this);
        mTakeOffButton.setOnTouchListener(this);
        mRecentPhotoButton = findViewById(R.id.recent_photo);
        mRecentPhotoButton.setOnClickListener(this);
        ImageButton homeButton = findViewById(R.id.btn_home);
        // The home button goes through onBackPressed, so it closes an open tone or speed panel
        // before it leaves the screen.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mEventBar = findViewById(R.id.event_bar);
        mEventBar.setAnimation(EventBar.BOTTOM_ANIMATION);
        mStatusBarFragment = (StatusBarFragment) getSupportFragmentManager().findFragmentById(R.id.status_bar);
        mLandingButton = findViewById(R.id.btn_landing);
        mGoHomeButton = findViewById(R.id.btn_go_home);
        mCameraToneButton = findViewById(R.id.btn_camera_tone);
        mDelayHint = findViewById(R.id.delay_hint);
        mCameraToneFrame = findViewById(R.id.camera_tone_frame);
        mEventListFrame = findViewById(R.id.event_list_frame);
        mVideoView = findViewById(R.id.video_view);
        mLandingButton.setPreCheckListener(this);

        mGoHomeButton.setPreCheckListener(this);
        mCameraToneButton.setOnClickListener(this);
        // Taps on the video surface go to onClick, where they close panels or act as the shutter.
        mVideoView.setOnClickListener(this);
        mFlyingSpeedView = findViewById(R.id.flying_speed);
        mFlyingSpeedView.setOnClickListener(this);
        mFlyingSpeedFrame = findViewById(R.id.flying_speed_frame);
        mEmergencyStopButton = findViewById(R.id.btn_emergency_stop);
        mEmergencyStopButton.setOnClickListener(this);
        mBatteryDebugView = findViewById(R.id.batt_debug_info);
        if (!mAppSettings.isDevelopMode()) {
            mBatteryDebugView.setVisibility(View.GONE);
        }
        VideoOverlayView cameraOverlay = findViewById(R.id.video_overlay);
        // Kept on top in Z order so that what the overlay draws appears above the video surface;
        // it is then registered through setFaceDetectIndicator.
        cameraOverlay.setZOrderOnTop(true);
        setFaceDetectIndicator(cameraOverlay);

        // Runs after all views are set up, so the prompt dialog opens over a complete screen.
        checkIfShowFirstInPrompt();
    }

    /**
     * Returns the fragment's throttle, or 0 with no fragment. The non-zero test changes only a
     * negative zero, which comes back as a plain 0.
     */
    @Override
    public float getThr() {
        if (mControlBaseFragment != null) {
            float thr = mControlBaseFragment.getThr();
            if (thr != 0) {
                return thr;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Same rule as getThr, for yaw. The fragment's getYaw is called a second time to produce the
     * returned value.
     */
    @Override
    public float getYaw() {
        if (mControlBaseFragment != null) {
            if (mControlBaseFragment.getYaw() != 0) {
                return mControlBaseFragment.getYaw();
            }
            return 0;
        }
        return 0;
    }

    /**
     * Elevator and aileron pass the fragment's value straight through, or 0 when no control
     * fragment was loaded.
     */
    @Override
    public float getEle() {
        if (mControlBaseFragment != null) {
            return mControlBaseFragment.getEle();
        }
        return 0;
    }


    @Override
    public float getAli() {
        if (mControlBaseFragment != null) {
            return mControlBaseFragment.getAli();
        }
        return 0;
    }

    /**
     * Reports landing when a long press has set mSlidingToLanding, or when the one-key landing
     * button is visible and checked. A hidden landing button counts as not landing, whatever its
     * checked state.
     */
    @Override
    protected boolean isLanding() {
        if (mSlidingToLanding) {
            return true;
        }

        if (mLandingButton.getVisibility() != View.VISIBLE) {
            return false;
        }
        return mLandingButton.isChecked();
    }

    @Override
    protected void onMotorLockUpdate(boolean lockSuccess, boolean motorRunning) {
        super.onMotorLockUpdate(lockSuccess, motorRunning);
        Log.i(TAG, "onMotorLockUpdate :"+ lockSuccess + " motor on:" + motorRunning);
        mTakeOffButton.setEnabled(lockSuccess);

        // Copies the reported motor state into mSwitchValue and redraws the take-off button from
        // it.
        if (motorRunning) {
            mSwitchValue = SWITCH_ON;
        } else {
            mSwitchValue = SWITCH_OFF;
        }
        updateTakeOffUI(motorRunning);
        // The toss hint hears about the motor state only when the device config enables it and the
        // fragment exists in the layout.
        if (mDeviceConfig.showTossHint() && mTossHintFragment != null) {
            mTossHintFragment.setMotorOn(motorRunning);
        }
    }

    @Override
    protected void onCameraInited() {
        super.onCameraInited();
        mCamcorderFragment.enableRecord(true);
        mCamcorderFragment.enableSnapshot(true);
        mSwitchButton.setEnabled(true);
        if (mCurrentMode == IPCameraManager.PHOTO_MODE) {
            mCameraToneButton.setVisibility(View.VISIBLE);
        } else {
            mCameraToneButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();
        // Landing is enabled only when the device both supports one-key landing and wants its UI.
        // Otherwise the button is made INVISIBLE, which keeps its layout space and makes isLanding
        // report false. Go-home follows the same pattern on its single support flag.
        boolean canLand =
                mDeviceConfig.isSupport_one_key_landing() &&
                        mDeviceConfig.isShow_one_key_landing_ui();
        if (canLand) {
            mLandingButton.setEnabled(true);
        } else {
            mLandingButton.setVisibility(View.INVISIBLE);
        }

        if (!mDeviceConfig.isSupport_go_home()) {
            mGoHomeButton.setVisibility(View.INVISIBLE);
        } else {
            mGoHomeButton.setEnabled(true);
        }
    }

    @Override
    protected void onDeviceDisconnected() {
        // Disables every camera and flight control and zeroes the battery and signal levels; they
        // come back through onDeviceConnected, onCameraInited and later status updates.
        // Notifications and event bar items are cleared, so warnings from before the disconnect do
        // not stay on screen.
        super.onDeviceDisconnected();
        mCamcorderFragment.enableSnapshot(false);
        mCamcorderFragment.enableRecord(false);
        mSwitchButton.setEnabled(false);
        mTakeOffButton.setEnabled(false);
        mLandingButton.setEnabled(false);
        mGoHomeButton.setEnabled(false);
        mStatusBarFragment.setBatteryLevel(0);
        mStatusBarFragment.setSignalLevel(0);
        cancelAllNotification();
        mEventBar.removeAllEvents();
    }
    /**
     * Set while flying by a long press to request landing, and read by isLanding. It is cleared by
     * a return to IDLE, a crash, a motor-off report or a second long press.
     */
    private boolean mSlidingToLanding = false;
    /**
     * Number of fatal reports currently active, counted up and down by enableFatalError. While it
     * is above 0 and the motors are off, the take-off button stays disabled.
     */
    private int mFatalErrorCnt = 0;

    /**
     * Redraws the take-off button from the motor state. With motors off it shows the take-off
     * image and is enabled only when mFatalErrorCnt is 0. With motors on it shows the go-to-land
     * image and is enabled whether or not sliding-to-landing is set.
     */
    private void updateTakeOffUI(boolean isMotorOn) {

        if (!isMotorOn) {
            if (mFatalErrorCnt > 0) {
                mTakeOffButton.setEnabled(false);
                mTakeOffButton.setImageResource(R.drawable.rc_takeoff_port);
            } else {
                mTakeOffButton.setEnabled(true);
                mTakeOffButton.setImageResource(R.drawable.rc_takeoff_port);
            }
        } else {
            if (mSlidingToLanding) {
                mTakeOffButton.setEnabled(true);
                mTakeOffButton.setImageResource(R.drawable.rc_goto_land_port);
            } else {
                mTakeOffButton.setEnabled(true);
                mTakeOffButton.setImageResource(R.drawable.rc_goto_land_port);
            }
        }
    }


    @Override
    protected void onFlightStatusUpdate(boolean success, FlightStatus status) {
        super.onFlightStatusUpdate(success, status);
        // Acts only when status.flight differs from mLastApMode, so repeated reports of the same
        // mode do not add events again or restart the records.
        if (mLastApMode != status.flight) {
            // Only one flight-mode item is kept: the previous one is removed before the new hint
            // is added, and nothing is added when flightEvent returns null.
            if (mApEvent != null) {
                mEventBar.removeEvent(mApEvent);
            }
            String hint = flightEvent(status.flight);
            if (hint != null) {
                mApEvent = new EventBar.EventItem(hint, EventBar.LEVEL_BASE);
                mEventBar.addEvent(mApEvent);
            }

            // Leaving IDLE counts as take-off and starts the flight record and timer. Entering
            // IDLE ends them and clears any pending sliding-to-landing. A change between two
            // non-IDLE modes touches only the event bar.
            if (mLastApMode == FlightState.IDLE) {
                // take off
                startFlightRecord();
                if (mEventBar != null) {
                    mEventBar.setFlightRecord(getFlightRecord());
                }
                startFlightTimeRecord();
            } else if (status.flight == FlightState.IDLE) {
                if (mEventBar != null) {
                    mEventBar.releaseFlightRecord();
                }
                stopFlightRecord();
                stopFlightTimeRecord();
                mSlidingToLanding = false;
            }
        }
    }

    @Override
    protected void onBatteryUpdate(boolean success, int battery, int percentage) {
        super.onBatteryUpdate(success, battery, percentage);
        // A failed reading is ignored, so the status bar keeps the last value.
        if (success) {
            // The level is decided with a flying flag taken from mSwitchValue, so the same reading
            // can map to a different level code with motors on than with motors off.
            boolean flying = (mSwitchValue == SWITCH_ON);
            int levelCode = mDeviceConfig.decideBatteryLevel(battery, flying, percentage);
            mStatusBarFragment.setBatteryLevel(levelCode);
            // Only develop mode shows the percentage next to the level.
            mStatusBarFragment.showBatteryPercentage(mAppSettings.isDevelopMode());
            if (mAppSettings.isDevelopMode()) {
                mStatusBarFragment.setBatteryPercentage(percentage);
            }
            mBatteryDebugView.setText(String.valueOf(battery));
        }
    }

    @Override
    protected void onWiFiSignalUpdate(boolean success, int db) {
        super.onWiFiSignalUpdate(success, db);
        // A failed signal reading leaves the last level showing; only develop mode shows the raw
        // dBm value.
        if (success) {
            int code = mDeviceConfig.decideRCSignalLevel(db);
            mStatusBarFragment.setSignalLevel(code);
            mStatusBarFragment.showSignalDBM(mAppSettings.isDevelopMode());
            if (mAppSettings.isDevelopMode()) {
                mStatusBarFragment.setSignalDBM(db);
            }
        }
    }

    @Override
    protected void onSDFreeSpaceUpdate(boolean success, long freeSpace) {
        super.onSDFreeSpaceUpdate(success, freeSpace);
        if (success) {
            // The level code comes from free space against mSDTotalSpace. A failed reading instead
            // sets the fixed code 99 and, in develop mode, -1 as the free space.
            int code = decideSDCardFreeSpaceLevel(freeSpace, mSDTotalSpace);
            mStatusBarFragment.setSDCardSpaceLevel(code);
            mStatusBarFragment.showSDCardFreeSpace(mAppSettings.isDevelopMode());
            if (mAppSettings.isDevelopMode()) {
                mStatusBarFragment.setSDCardFreeSpace(freeSpace);
            }
        } else {
            mStatusBarFragment.setSDCardSpaceLevel(99);
            mStatusBarFragment.showSDCardFreeSpace(mAppSettings.isDevelopMode());
            if (mAppSettings.isDevelopMode()) {
                mStatusBarFragment.setSDCardFreeSpace(-1L);
            }
        }
    }

    @Override
    protected void onSnapCompleted(boolean success) {
        super.onSnapCompleted(success);
        // Enables again the video tap, snapshot and mode switch that snapshotUserAction and
        // surfaceViewClickAction turned off. Snapshot is enabled first and then disabled again
        // when storage is full, so the full flag wins.
        mVideoView.setClickable(true);
        mCamcorderFragment.enableSnapshot(true);
        mSwitchButton.setEnabled(true);
        if (mIsSnapshotFull) {
            mCamcorderFragment.enableSnapshot(false);
        }
        // Resets the progress bar. The shutter sound here covers the last shot, because
        // onCaptureStateUpdate plays it only for the shots before the last.
        mCamcorderFragment.setCaptureProgress(0);
        playSound(mCameraShutterSoundId);
        if (!success) {
            CommonUtil.showToastDontStack(this, R.string.rc_capture_failed, MyToast.LEVEL_ERRO);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so double taps are handled only between
        // those two calls.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ControlBaseFragment.DOUBLE_TAP);
        // Only this app sends the double tap (SingleHandMotionRCFragment); other apps'
        // broadcasts don't reach the receiver (before Android 13, a signature permission keeps
        // them out).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mInternalBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mInternalBroadcastReceiver, filter, getPackageName() + ".permission.DOUBLE_TAP", null);
        }
    }

    @Override
    protected void onRecordStarted(boolean success) {
        super.onRecordStarted(success);
        // onStartRecord disabled the record button and surfaceViewClickAction disabled the video
        // tap; both come back whatever the outcome.
        mVideoView.setClickable(true);
        mCamcorderFragment.enableRecord(true);
        if (success) {
            mCamcorderFragment.setRecordState(true);
            mCamcorderFragment.resetRecordingTime();
            playSound(mRecorderShutterSoundId);
        } else {
            // A failed start puts the record indicator back to not recording and shows an error
            // toast.
            mCamcorderFragment.setRecordState(false);
            CommonUtil.showToastDontStack(this, R.string.rc_record_failed, MyToast.LEVEL_ERRO);
        }
    }

    @Override
    protected void onRecordStopped(boolean success) {
        super.onRecordStopped(success);
        mVideoView.setClickable(true);
        mCamcorderFragment.enableRecord(true);
        if (success) {
            mCamcorderFragment.setRecordState(false);
            mCamcorderFragment.resetRecordingTime();
            // After a successful stop, a full card keeps the record button disabled.
            if (mIsRecordingFull) {
                mCamcorderFragment.enableRecord(false);
            }
            playSound(mRecorderShutterSoundId);
        } else {
            // A failed stop sets the record indicator back to recording and shows an error toast.
            mCamcorderFragment.setRecordState(true);
            CommonUtil.showToastDontStack(this, R.string.rc_record_failed, MyToast.LEVEL_ERRO);
        }

    }

    /**
     * Sets the record indicator from each status report, updating the elapsed time while recording
     * and resetting it otherwise.
     */
    @Override
    protected void onRecordStatusChanged(boolean recording, int timeInSeconds) {
        super.onRecordStatusChanged(recording, timeInSeconds);
        if (recording) {
            mCamcorderFragment.setRecordState(true);
            mCamcorderFragment.updateRecordingTime(timeInSeconds);
        } else {
            // recording stopped
            mCamcorderFragment.setRecordState(false);
            mCamcorderFragment.resetRecordingTime();
        }
    }

    @Override
    protected void onModeSwitched(boolean success, int mode) {
        super.onModeSwitched(success, mode);
        // The switch button is enabled again whether or not the switch worked, undoing the disable
        // in onClick; the rest of the UI changes only on success.
        mSwitchButton.setEnabled(true);
        if (success) {
            // switch ui
            if (mode == IPCameraManager.MOVIE_MODE) {
                mSwitchButton.setImageResource(R.drawable.rc_sm_record_port);
                mCamcorderFragment.movieMode();
                mCameraToneButton.setVisibility(View.INVISIBLE);
                // The camera tone panel is closed on entering movie mode because its button is
                // hidden in that mode.
                if (isCameraToneShowing()) {
                    dismissCameraTone();
                }
            } else if (mode == IPCameraManager.PHOTO_MODE) {
                mSwitchButton.setImageResource(R.drawable.rc_sm_capture_port);
                mCamcorderFragment.photoMode();
                mCameraToneButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set by the low-storage callbacks. While true, the completion callbacks and
     * surfaceViewClickAction keep the matching camera action off.
     */
    private boolean mIsRecordingFull = false;
    private boolean mIsSnapshotFull = false;

    @Override
    protected void onLowStorageSnapshot(boolean low) {
        super.onLowStorageSnapshot(low);
        if (low) {
            // Snapshot and recording warnings use the same text and level. Removal passes a newly
            // built item with those values, not the instance that was added.
            mEventBar.addEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), EventBar.LEVEL_WARN));
            mCamcorderFragment.enableSnapshot(false);
            mIsSnapshotFull = true;
        } else {
            mEventBar.removeEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), EventBar.LEVEL_WARN));
            mIsSnapshotFull = false;
            mCamcorderFragment.enableSnapshot(true);
        }
    }

    @Override
    protected void onLowStorageRecording(boolean low) {
        super.onLowStorageRecording(low);
        if (low) {
            mEventBar.addEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), EventBar.LEVEL_WARN));
            mCamcorderFragment.enableRecord(false);
            mIsRecordingFull = true;
        } else {
            mEventBar.removeEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), EventBar.LEVEL_WARN));
            mIsRecordingFull = false;
            mCamcorderFragment.enableRecord(true);
        }
    }

    private Button mEmergencyStopButton;

    @Override
    public void onClick(View v) {
        // The mode switch is refused while recording. Otherwise it toggles between movie and photo
        // and disables itself until onModeSwitched reports back. Any other mCurrentMode throws, so
        // the mode must be one of the two when this button is tapped.
        if (v.equals(mSwitchButton)) {
            if (mIsRecording) {
                CommonUtil.showToastDontStack(this, R.string.rc_exit_recording);
            } else {
                if (mCurrentMode == IPCameraManager.MOVIE_MODE) {
                    switchMode(IPCameraManager.PHOTO_MODE);
                } else if (mCurrentMode == IPCameraManager.PHOTO_MODE) {
                    switchMode(IPCameraManager.MOVIE_MODE);
                } else {
                    throw new IllegalStateException("unexpected mCurrentMode:" + mCurrentMode);
                }
                mSwitchButton.setEnabled(false);
            }
        } else if (v.equals(mCameraToneButton)) {
            // The tone and speed panels each close the event list first, so the event list does
            // not stay open under the panel opened here.
            if (isEventListShowing()) {
                dismissEventList();
            }
            if (!isCameraToneShowing()) {
                showCameraTone();
            } else {
                dismissCameraTone();
            }
        } else if (v.equals(mVideoView)) {
            // A tap closes open panels first. If the tone or speed panel was open, or the event
            // list was, the tap does nothing more. Only a tap with nothing open, while Wi-Fi is
            // connected, reaches surfaceViewClickAction.
            boolean exit = false;
            if (isCameraToneShowing()) {
                dismissCameraTone();
                exit = true;
            }
            if (isFlyingSpeedSettingShowing()) {
                dismissFlyingSpeedSetting();
                exit = true;
            }
            if (isEventListShowing()) {
                dismissEventList();
            } else {
                if (!exit && mIsWiFiConnected) {
                    surfaceViewClickAction(v);
                }
            }
        } else if (v.equals(mEventBar)) {
            // A tap on the event bar closes the other panels and then toggles the event list.
            if (isCameraToneShowing()) {
                dismissCameraTone();
            }
            if (isFlyingSpeedSettingShowing()) {
                dismissFlyingSpeedSetting();
            }
            if (isEventListShowing()) {
                dismissEventList();
            } else {
                showEventList();
            }
        } else if (v.equals(mEmergencyStopButton)) {
            // emergency stop
            mSwitchValue = SWITCH_OFF;
            // Besides marking motors off, the emergency stop acts at once with no confirmation. It
            // clears the 180-degree turn flag, redraws the button for motors off and resets
            // mFlightStateMachine to SM_IDLE, then stops the toss hint when the device uses it.
            mTurning180 = false;
            updateTakeOffUI(false);
            mFlightStateMachine = FlightState.SM_IDLE;
            if (mDeviceConfig.showTossHint()) {
                mTossHintFragment.stopHint();
                mTossHintFragment.setMotorOn(false);
            }
        } else if (v.equals(mFlyingSpeedView)) {
            if (isEventListShowing()) {
                dismissEventList();
            }
            if (!isFlyingSpeedSettingShowing()) {
                showFlyingSpeedSetting();
            } else {
                dismissFlyingSpeedSetting();
            }
        } else if (v.equals(mRecentPhotoButton)) {
            // The gallery is refused while recording or with motors on, but only while Wi-Fi is
            // connected. When it is allowed, MainActivity opens on its Gallery fragment and this
            // screen finishes.
            if (mIsRecording && mIsWiFiConnected) {
                CommonUtil.showToastDontStack(this, R.string.rc_exit_recording, MyToast.LEVEL_ERRO);
                return;
            }

            if (mSwitchValue == SWITCH_ON && mIsWiFiConnected) {
                CommonUtil.showToastDontStack(this, R.string.rc_exit_motor_on, MyToast.LEVEL_ERRO);
                return;
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.CURRENT_FRAGMENT, "Gallery");
            startActivity(intent);
            finish();
        }
    }


    /**
     * A double tap from the control fragment toggles mTurning180 only while motors are on; taps
     * with motors off are ignored.
     */
    private BroadcastReceiver mInternalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ControlBaseFragment.DOUBLE_TAP.equals(intent.getAction())) {
                if (mSwitchValue == SWITCH_ON) {
                    mTurning180 = !mTurning180;
                    Log.i(TAG, "turn 180 :" + mTurning180);
                }
            }
        }
    };

    /**
     * Enables or disables snapshot, record and the video tap together; the camcorder fragment is
     * checked for null before use.
     */
    @Override
    protected void disableCameraAction(boolean disable) {
        super.disableCameraAction(disable);
        if (mCamcorderFragment != null) {
            mCamcorderFragment.enableSnapshot(!disable);
            mCamcorderFragment.enableRecord(!disable);
        }
        mVideoView.setClickable(!disable);
    }

    @Override
    protected void onDroneCrashed(boolean occur) {
        super.onDroneCrashed(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_drone_crashed),
                EventBar.LEVEL_FATAL);
        // enableFatalError runs for both occur values, so a crash report and its clearing move
        // mFatalErrorCnt up and then down.
        enableFatalError(occur);
        // A crash ends the flight record and timer and drops sliding-to-landing, as a return to
        // IDLE does in onFlightStatusUpdate. mSwitchValue is not changed here.
        if (occur) {
            if (mEventBar != null) {
                mEventBar.addEvent(item);
                mEventBar.releaseFlightRecord();
            }
            stopFlightRecord();
            stopFlightTimeRecord();
            mSlidingToLanding = false;
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onMagInterfered(boolean occur) {
        super.onMagInterfered(occur);
        // Magnetic interference is shown as an error but does not count toward mFatalErrorCnt.
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_mag_interfered),
                EventBar.LEVEL_ERROR);
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onDroneMotorOff(boolean occur) {
        super.onDroneMotorOff(occur);
        // Only an occurring report acts: motors are marked off, the button is redrawn, and the
        // flight record, timer and toss hint stop. A clearing report does nothing.
        if (occur) {
            mSwitchValue = SWITCH_OFF;
            updateTakeOffUI(false);
            mSlidingToLanding = false;
            if (mEventBar != null) {
                mEventBar.releaseFlightRecord();
            }
            stopFlightRecord();
            stopFlightTimeRecord();
            if (mDeviceConfig.showTossHint()) {
                mTossHintFragment.stopHint();
                mTossHintFragment.setMotorOn(false);
            }
        }
    }

    @Override
    protected void onDroneInitializing(boolean occur) {
        super.onDroneInitializing(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_drone_initializing),
                EventBar.LEVEL_FATAL);
        // Besides this one, the crash, gyro calibration, low temperature, elevation,
        // accelerometer, magnetometer, barometer and unauthorized reports also count toward
        // mFatalErrorCnt and block take-off while active.
        enableFatalError(occur);
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onGyroCalibrationRequired(boolean occur) {
        super.onGyroCalibrationRequired(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_gyro_calibration_required),
                EventBar.LEVEL_FATAL);
        enableFatalError(occur);
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    /**
     * Counts toward mFatalErrorCnt without adding an event bar item.
     */
    @Override
    protected void onDroneNotReady(boolean occur) {
        super.onDroneNotReady(occur);
        enableFatalError(occur);
    }

    @Override
    protected void onTakingOff(boolean occur) {
        super.onTakingOff(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_taking_off),
                EventBar.LEVEL_INFO);
        // Taking-off and landing items are informational and do not touch mFatalErrorCnt.
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onLanding(boolean occur) {
        super.onLanding(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_landing),
                EventBar.LEVEL_INFO);
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onLowTemperature(boolean occur) {
        super.onLowTemperature(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_low_temperature),
                EventBar.LEVEL_FATAL);
        enableFatalError(occur);
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onElevationTooHigh(boolean occur) {
        super.onElevationTooHigh(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_elevation_too_high),
                EventBar.LEVEL_FATAL);
        enableFatalError(occur);
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onSDError(boolean occur) {
        super.onSDError(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_sd_card_error),
                EventBar.LEVEL_FATAL);
        // Shown as fatal but does not call enableFatalError, so an SD, sonar or optic-flow error
        // alone does not disable take-off.
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onSonarError(boolean occur) {
        super.onSonarError(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_sonar_error),
                EventBar.LEVEL_FATAL);
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onOpticFlowError(boolean occur) {
        super.onOpticFlowError(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_optic_flow_error),
                EventBar.LEVEL_FATAL);
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onAccelError(boolean occur) {
        super.onAccelError(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_accel_error),
                EventBar.LEVEL_FATAL);
        enableFatalError(occur);
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onMagError(boolean occur) {
        super.onMagError(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_mag_error),
                EventBar.LEVEL_FATAL);
        enableFatalError(occur);
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onBaroError(boolean occur) {
        super.onBaroError(occur);
        EventBar.EventItem item = new EventBar.EventItem(
                getString(R.string.rc_baro_error),
                EventBar.LEVEL_FATAL);
        enableFatalError(occur);
        if (occur) {
            mEventBar.addEvent(item);
        } else {
            mEventBar.removeEvent(item);
        }
    }

    @Override
    protected void onLoadSound(SoundPool soundPool) {
        super.onLoadSound(soundPool);
    }

    /**
     * Pre-check for the toggle buttons: returning false keeps the button from changing. Landing is
     * refused with a hint while mSwitchValue is SWITCH_OFF; go-home, and landing with motors on,
     * are allowed.
     */
    @Override
    public boolean shouldChecked(View v) {
        if (v.equals(mLandingButton) && mSwitchValue == SWITCH_OFF) {
            CommonUtil.showToastDontStack(this, R.string.rc_landing_disable_hint);
            // should not check
            return false;
        }
        return true;
    }


    @Override
    protected void onLowBattery(boolean occur, int level) {
        super.onLowBattery(occur, level);
        EventBar.EventItem lowItem = new EventBar.EventItem(
                getString(R.string.rc_low_battery),
                EventBar.LEVEL_WARN);
        EventBar.EventItem criticalItem = new EventBar.EventItem(
                getString(R.string.rc_critical_low_battery),
                EventBar.LEVEL_ERROR);

        // Low and critical items replace each other, and each level cancels the other level's
        // warning sound before starting its own, passing 10000 for low and 5000 for critical. The
        // vibration runs for any level. A clearing report stops the vibration and both sounds and
        // removes both items.
        if (occur) {
            vibrate(LOW_BATTERY_PATTERN);
            if (level == DeviceConfig.BATTERY_LOW) {
                mEventBar.removeEvent(criticalItem);
                mEventBar.addEvent(lowItem);
                // cancel critical low battery
                cancelWarn(mCriticalLowBatterySoundId);
                playSound(mLowBatterySoundId, 10000, true);
            } else if (level == DeviceConfig.BATTERY_CRITICAL) {
                mEventBar.removeEvent(lowItem);
                mEventBar.addEvent(criticalItem);
                cancelWarn(mLowBatterySoundId);
                playSound(mCriticalLowBatterySoundId, 5000, true);
            }
        } else {
            vibrateCancel(LOW_BATTERY_PATTERN);
            cancelWarn(mLowBatterySoundId);
            cancelWarn(mCriticalLowBatterySoundId);
            mEventBar.removeEvent(lowItem);
            mEventBar.removeEvent(criticalItem);
        }
    }

    @Override
    protected void onWeakSignal(boolean occur) {
        super.onWeakSignal(occur);
        // Weak signal adds a warning item, vibrates and starts its sound; a clearing report undoes
        // all three.
        if (occur) {
            EventBar.EventItem weakItem = new EventBar.EventItem(
                    getString(R.string.rc_weak_signal),
                    EventBar.LEVEL_WARN);
            mEventBar.addEvent(weakItem);
            vibrate(RC_WEAK_PATTERN);
            playSound(mRCWeakSoundId, 3000, true);
        } else {
            EventBar.EventItem weakItem = new EventBar.EventItem(
                    getString(R.string.rc_weak_signal),
                    EventBar.LEVEL_WARN);
            mEventBar.removeEvent(weakItem);
            vibrateCancel(RC_WEAK_PATTERN);
            cancelWarn(mRCWeakSoundId);
        }
    }

    @Override
    protected void onCaptureStateUpdate(int current, int all) {
        Log.e(TAG, "onCaptureStateUpdate :" + current + " , " + all);
        super.onCaptureStateUpdate(current, all);
        // Progress is an integer percentage: shot 2 of 5 gives 2 * 100 / 5 = 40. The shutter sound
        // plays for each shot except the last, whose sound comes from onSnapCompleted.
        int percent = current * 100 / all;
        mCamcorderFragment.setCaptureProgress(percent);
        if (current != all) {
            playSound(mCameraShutterSoundId);
        }
    }

    @Override
    protected void onUnauthorized(boolean occur) {
        super.onUnauthorized(occur);
        // Unauthorized counts toward mFatalErrorCnt in both directions and shows a fatal item
        // while active.
        enableFatalError(occur);
        if (occur) {
            EventBar.EventItem weakItem = new EventBar.EventItem(
                    getString(R.string.rc_unauthorized),
                    EventBar.LEVEL_FATAL);
            mEventBar.addEvent(weakItem);
        } else {
            EventBar.EventItem weakItem = new EventBar.EventItem(
                    getString(R.string.rc_unauthorized),
                    EventBar.LEVEL_FATAL);
            mEventBar.removeEvent(weakItem);
        }
    }

    @Override
    protected void onLowBatteryDisableFly(boolean occur) {
        super.onLowBatteryDisableFly(occur);
        // Counts toward mFatalErrorCnt without adding an event bar item.
        enableFatalError(occur);
    }

    /**
     * Counts reports, not distinct conditions: a condition reported true twice needs two false
     * reports before the count drops, and extra false reports stop at 0. After each change the
     * take-off button is redrawn for the current motor state; an mSwitchValue that is neither on
     * nor off leaves it as it is.
     */
    private void enableFatalError(boolean occur) {
        if (occur) {
            mFatalErrorCnt++;
        } else {
            if (mFatalErrorCnt > 0) {
                mFatalErrorCnt--;
            }
        }

        if (mSwitchValue == SWITCH_ON) {
            updateTakeOffUI(true);
        } else if (mSwitchValue == SWITCH_OFF){
            updateTakeOffUI(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any delayed-shot countdown, so no photo is taken after the screen is paused.
        mDelayTimer.cancel();
        // A cancelled countdown takes no photo, so the controls it held come back here.
        if (mDelayHint.getVisibility() == View.VISIBLE) {
            mDelayHint.setVisibility(View.INVISIBLE);
            mVideoView.setClickable(true);
            mSwitchButton.setEnabled(true);
            mCamcorderFragment.enableSnapshot(!mIsSnapshotFull);
        }
        // Pairs with the registration in onResume.
        unregisterReceiver(mInternalBroadcastReceiver);
    }

    /**
     * Callbacks from the camcorder fragment's buttons. The record buttons disable themselves
     * before each request, and onRecordStarted or onRecordStopped enables them again.
     */
    private CamcorderFragment.UIInterface mCamUIInterface = new CamcorderFragment.UIInterface() {
        @Override
        public void onSnap() {
            snapshotUserAction();
        }

        @Override
        public void onStartRecord() {
            Log.d(TAG, "onStartRecord");
            mCamcorderFragment.enableRecord(false);
            startRecord();
        }

        @Override
        public void onStopRecord() {
            Log.d(TAG, "onStopRecord");
            mCamcorderFragment.enableRecord(false);
            stopRecord();
        }
    };

    /**
     * Starts a capture from the snap button or a video tap. When the base activity disallows
     * camera operations it only shows a toast: too frequent, or no SD card when mSDHasError is
     * set.
     */
    private void snapshotUserAction() {
        if (!mAllowCameraOperation) {
            Log.i(TAG, "snapshot operation too frequency");
             if (!mSDHasError) {
                CommonUtil.showToastDontStack(SingleHandRCActivity.this, R.string.hint_snapshot_too_frequency);
             } else {
                CommonUtil.showToastDontStack(SingleHandRCActivity.this, R.string.hint_sdcard_not_detected);
             }
            return ;
        }
        // The mode switch and snapshot stay disabled until onSnapCompleted, or until onPause if
        // the countdown is cancelled, so a second capture cannot start in between.
        mSwitchButton.setEnabled(false);
        mCamcorderFragment.enableSnapshot(false);
        mCamcorderFragment.setCaptureProgress(0);
        int shots = mAppSettings.getCameraContinuousShots();
        int delaySeconds = mAppSettings.getCameraDelayShooting();
        // With delay off the capture starts now. Otherwise the countdown runs with a 1000 ms
        // interval over delaySeconds * 1000 ms, so a 3 s delay gives 3000 ms, and mDelayListener
        // takes the photo at the end.
        if (delaySeconds == AppSettings.CAMERA_DELAY_SHOOTING_OFF) {
            snapshot(shots);
            playSound(mCameraFocusSoundId);
        } else {
            mDelayHint.setVisibility(View.VISIBLE);
            mDelayTimer.start(1000L, delaySeconds * 1000);
        }
    }

    /**
     * Back closes the camera tone and flying speed panels first and leaves only when neither was
     * open; the event list is not checked here.
     */
    @Override
    public void onBackPressed() {
        boolean exit = false;
        if (isCameraToneShowing()) {
            dismissCameraTone();
            exit = true;
        }
        if (isFlyingSpeedSettingShowing()) {
            dismissFlyingSpeedSetting();
            exit = true;
        }
        if (!exit) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onTurn180Completed() {
        super.onTurn180Completed();
        // When the drone_face_switch resource is true, a finished 180-degree turn flips the stored
        // drone face between front and back and shows the orientation hint. The control fragment
        // then reloads its settings from this activity in either case.
        if (getResources().getBoolean(R.bool.drone_face_switch)) {
            int face = mAppSettings.getDroneFace();
            if (face == AppSettings.DRONE_FACE_FRONT) {
                mAppSettings.setDroneFace(AppSettings.DRONE_FACE_BACK);
            } else {
                mAppSettings.setDroneFace(AppSettings.DRONE_FACE_FRONT);
            }
            CameraOrientationHint.showHint(this, false);
        }
        if (mControlBaseFragment != null) {
            mControlBaseFragment.updateSettings(this);
        }
    }

    private boolean isCameraToneShowing() {
        return mCameraToneFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * The panel becomes visible at once while the pop-in animation runs, and a new tone fragment
     * replaces any fragment in the frame under the tag CameraTone.
     */
    private void showCameraTone() {
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
        animator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The listener removes itself through the captured local animator once the
                        // animation ends.
                        animator.removeAllListeners();
                    }
                });
        animator.setTarget(mCameraToneFrame);
        animator.start();
        mCameraToneFrame.setVisibility(View.VISIBLE);
        // A click listener makes the frame clickable, so taps on its background do not pass
        // through to the video below; onClick has no branch for the frame.
        mCameraToneFrame.setOnClickListener(this);
        CameraTone2LiteFragment cameraTone = new CameraTone2LiteFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.camera_tone_frame, cameraTone, "CameraTone");
        transaction.commit();
    }

    /**
     * Fragment removal and hiding wait for the pop-out animation to end, so isCameraToneShowing
     * stays true until then. Only at that point does the frame go GONE and lose its click
     * listener.
     */
    private void dismissCameraTone() {
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
        animator.addListener(
            new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animator.removeAllListeners();

                    Fragment subFragment = getSupportFragmentManager().findFragmentByTag("CameraTone");
                    if (subFragment != null) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(subFragment);
                        transaction.commit();
                    }
                    mCameraToneFrame.setVisibility(View.GONE);
                    mCameraToneFrame.setOnClickListener(null);
                }
            });
        animator.setTarget(mCameraToneFrame);
        animator.start();
    }

    private boolean isFlyingSpeedSettingShowing() {
        return mFlyingSpeedFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * Follows the tone panel's pattern. This activity is passed as the speed listener, so a change
     * reaches onFlyingSpeedChanged.
     */
    private void showFlyingSpeedSetting() {
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
            }
        });
        animator.setTarget(mFlyingSpeedFrame);
        animator.start();
        mFlyingSpeedFrame.setVisibility(View.VISIBLE);
        mFlyingSpeedFrame.setOnClickListener(this);
        FlyingSpeedLiteFragment fragment = new FlyingSpeedLiteFragment();
        fragment.setOnFlyingSpeedChangedListener(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.flying_speed_frame, fragment, "FlyingSpeed");
        transaction.commit();
    }

    /**
     * As with the tone panel, the frame is hidden and the fragment removed only when the pop-out
     * animation ends.
     */
    private void dismissFlyingSpeedSetting() {
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
        animator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animator.removeAllListeners();

                        Fragment subFragment = getSupportFragmentManager().findFragmentByTag("FlyingSpeed");
                        if (subFragment != null) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.remove(subFragment);
                            transaction.commit();
                        }
                        mFlyingSpeedFrame.setVisibility(View.GONE);
                        mFlyingSpeedFrame.setOnClickListener(null);
                    }
                });
        animator.setTarget(mFlyingSpeedFrame);
        animator.start();
    }

    private boolean isEventListShowing() {
        return mEventListFrame.getVisibility() == View.VISIBLE;
    }

    private void showEventList() {
        // The list opens only with at least two events; with one or none the call returns and
        // nothing is shown.
        if (mEventBar.getEvents().size() <= 1) {
            return;
        }
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_top_in);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animator.removeAllListeners();
            }
        });
        animator.setTarget(mEventListFrame);
        animator.start();
        mEventListFrame.setVisibility(View.VISIBLE);
        EventBar.ListFragment listFragment = mEventBar.newListFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.event_list_frame, listFragment, "EventList");
        transaction.commit();
    }

    private void dismissEventList() {
        Animator animator = AnimatorInflater.loadAnimator(this, R.animator.animator_top_out);
        animator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        animator.removeAllListeners();

                        Fragment subFragment = getSupportFragmentManager().findFragmentByTag("EventList");
                        // At the end of the animation the event bar drops its list fragment before
                        // that fragment is removed from the manager and the frame is hidden.
                        mEventBar.deleteListFragment();
                        if (subFragment != null) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.remove(subFragment);
                            transaction.commit();
                        }
                        mEventListFrame.setVisibility(View.GONE);
                    }
                });
        animator.setTarget(mEventListFrame);
        animator.start();
    }

    /**
     * Shows the first-use prompt as a dialog fragment when any of the five prompt flags in
     * isPromptFirstEnter still asks for it.
     */
    private void checkIfShowFirstInPrompt() {
        if (isPromptFirstEnter()) {
            SingleHandFirstInPromptFragment dialog = new SingleHandFirstInPromptFragment();
            dialog.show(getSupportFragmentManager(), "SingleHandFirstInPrompt");
        }
    }

    private boolean isPromptFirstEnter() {
        return mAppSettings.isShowFirstInPrompt(AppSettings.FIRST_IN_PROMPT_FACE_TRACKING_S, AppSettings.FIRST_IN_PROMPT_FACE_TRACKING_S_VALUE) ||
                mAppSettings.isShowFirstInPrompt(AppSettings.FIRST_IN_PROMPT_SHOT_S, AppSettings.FIRST_IN_PROMPT_SHOT_S_VALUE) ||
                mAppSettings.isShowFirstInPrompt(AppSettings.FIRST_IN_PROMPT_FLYING_SPEED_S, AppSettings.FIRST_IN_PROMPT_FLYING_SPEED_S_VALUE) ||
                mAppSettings.isShowFirstInPrompt(AppSettings.FIRST_IN_PROMPT_LAND_S, AppSettings.FIRST_IN_PROMPT_LAND_S_VALUE) ||
                mAppSettings.isShowFirstInPrompt(AppSettings.FIRST_IN_PROMPT_TAKEOFF_S, AppSettings.FIRST_IN_PROMPT_TAKEOFF_S_VALUE);
    }

    /**
     * A tap on the video acts as the shutter for the current mode: in movie mode it toggles
     * recording, in photo mode it takes a snapshot. In each case the tapped view is made
     * unclickable until the matching completion callback restores it. A full card only logs and
     * gives up, with no toast.
     */
    private void surfaceViewClickAction(View v) {
        if (mCurrentMode == IPCameraManager.MOVIE_MODE) {
            // In movie mode the frequency check comes first; in photo mode it comes after the
            // storage check.
            if (!mAllowCameraOperation) {
                Log.i(TAG, "record operation too frequency");
                if (!mSDHasError) {
                    CommonUtil.showToastDontStack(this, R.string.hint_snapshot_too_frequency);
                } else {
                    CommonUtil.showToastDontStack(this, R.string.hint_sdcard_not_detected);
                }
                return;
            }
            if (mIsRecording) {
                Log.i(TAG, "click action : stop  record");
                stopRecord();
                v.setClickable(false);
            } else {
                Log.i(TAG, "click action : start record");
                if (!mIsRecordingFull) {
                    startRecord();
                    v.setClickable(false);
                } else {
                    Log.i(TAG, "storage full, record abort");
                }
            }
        } else if (mCurrentMode == IPCameraManager.PHOTO_MODE) {
            Log.i(TAG, "click action : snapshot");
            if (!mIsSnapshotFull) {
                if (!mAllowCameraOperation) {
                    Log.i(TAG, "snapshot operation too frequency");
                    if (!mSDHasError) {
                        CommonUtil.showToastDontStack(this, R.string.hint_snapshot_too_frequency);
                    } else {
                        CommonUtil.showToastDontStack(this, R.string.hint_sdcard_not_detected);
                    }
                    return;
                }
                // snapshotUserAction repeats the same frequency check before capturing.
                snapshotUserAction();
                v.setClickable(false);
            } else {
                Log.i(TAG, "storage full, snapshot abort");
            }
        }
    }

    /**
     * Long-press detection for the take-off button. ACTION_DOWN vibrates, records the press point
     * and queues MSG_SWITCH_TAKEOFF 2400 ms ahead, dropping any earlier pending message first.
     * Returning false leaves the event to the view's own handling as well.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(mTakeOffButton)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    vibrate();
                    mTakeOffButtonX = event.getX();
                    mTakeOffButtonY = event.getY();
                    if (mTakeOffHandler.hasMessages(MSG_SWITCH_TAKEOFF)) {
                        mTakeOffHandler.removeMessages(MSG_SWITCH_TAKEOFF);
                    }
                    mTakeOffHandler.sendEmptyMessageDelayed(MSG_SWITCH_TAKEOFF, SWITCH_TAKEOFF_LONG_PRESS_DELAY);
                    if (mDeviceConfig.showTossHint()) {
                        // The toss hint starts with true when the motors are off and false when
                        // they are on.
                        mTossHintFragment.startHint(mSwitchValue == SWITCH_OFF);
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float x = event.getX();
                    float y = event.getY();
                    // Drift of more than 50 px on either axis cancels the press: down at (100,
                    // 100) and a move to (160, 110) gives dx 60, so the pending message is
                    // removed. The toss hint stops only if a message was still pending.
                    boolean isOutside = Math.abs(x - mTakeOffButtonX) > 50 || Math.abs(y - mTakeOffButtonY) > 50;
                    if (isOutside) {
                        if (mTakeOffHandler.hasMessages(MSG_SWITCH_TAKEOFF)) {
                            mTakeOffHandler.removeMessages(MSG_SWITCH_TAKEOFF);
                            if (mDeviceConfig.showTossHint()) {
                                mTossHintFragment.stopHint();
                            }
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Lifting or cancelling before the delay removes the message. After it has
                    // fired nothing is pending, and the toss hint is left as switchTakeOff set it.
                    if (mTakeOffHandler.hasMessages(MSG_SWITCH_TAKEOFF)) {
                        mTakeOffHandler.removeMessages(MSG_SWITCH_TAKEOFF);
                        if (mDeviceConfig.showTossHint()) {
                            mTossHintFragment.stopHint();
                        }
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Created with the looper of the thread that constructs the activity. The delayed message
     * fires only if no touch event removed it; it then vibrates again and runs switchTakeOff.
     */
    private Handler mTakeOffHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SWITCH_TAKEOFF) {
                vibrate();
                switchTakeOff();
            }
        }
    };

    private ConfirmActionDialog.DialogListener mTakeConfirmDialogListener = new ConfirmActionDialog.DialogListener() {
        @Override
        public void onResult(Dialog dialog, boolean yes) {
            // A confirmed take-off marks the motors on and starts the flight record and timer;
            // unlike an unconfirmed long press, it does not touch the toss hint. A refusal only
            // redraws the button for motors off.
            if (yes) {
                mSwitchValue = SWITCH_ON;
                updateTakeOffUI(true);
                startFlightRecord();
                if (mEventBar != null) {
                    mEventBar.setFlightRecord(getFlightRecord());
                }
                startFlightTimeRecord();
            } else {
                updateTakeOffUI(false);
            }
        }
    };

    private void switchTakeOff() {
        // When the device needs confirmation and the motors are off, the dialog decides through
        // mTakeConfirmDialogListener. Otherwise a long press with motors on toggles
        // mSlidingToLanding, and one with motors off marks them on at once and starts the flight
        // record, timer and toss hint.
        if (mDeviceConfig.NeedTakeOffConfirm() && mSwitchValue == SWITCH_OFF) {
            ConfirmTakeOffDialog takeOffDialog = new ConfirmTakeOffDialog(this);
            takeOffDialog.setDialogListener(mTakeConfirmDialogListener);
            takeOffDialog.show();
        } else {
            // sliding to land
            if (mSwitchValue == SWITCH_ON) {
                // Both branches redraw with motors on, so the button looks the same either way;
                // only the answer from isLanding changes.
                if (mSlidingToLanding) {
                    mSlidingToLanding = false;
                    updateTakeOffUI(true);
                } else {
                    mSlidingToLanding = true;
                    updateTakeOffUI(true);
                }
            } else if (mSwitchValue == SWITCH_OFF) {
                // Take off
                mSwitchValue = SWITCH_ON;
                updateTakeOffUI(true);
                startFlightRecord();
                if (mEventBar != null) {
                    mEventBar.setFlightRecord(getFlightRecord());
                }
                startFlightTimeRecord();
                if (mDeviceConfig.showTossHint()) {
                    mTossHintFragment.setMotorOn(true);
                }
            }
        }
    }

    /**
     * Plays KEY_PRESS_PATTERN once, both when the press starts and when the long press fires.
     */
    private void vibrate() {
        mVibrator.vibrate(KEY_PRESS_PATTERN, -1);
    }

    private ConfirmActionDialog.DialogListener mEmergencyStopDialogListener = new ConfirmActionDialog.DialogListener() {
        @Override
        public void onResult(Dialog dialog, boolean yes) {
            // A confirmed emergency stop resets the motor state, the take-off button, the flight
            // state machine and the toss hint as the emergency stop button does; a refusal changes
            // nothing.
            if (yes) {
                mSwitchValue = SWITCH_OFF;
                updateTakeOffUI(false);
                mFlightStateMachine = FlightState.SM_IDLE;
                if (mDeviceConfig.showTossHint()) {
                    mTossHintFragment.stopHint();
                    mTossHintFragment.setMotorOn(false);
                }
            }
        }
    };

    /**
     * A new flying speed makes the control fragment reload its settings from this activity.
     */
    @Override
    public void onFlyingSpeedChanged(int speed) {
        if (mControlBaseFragment != null) {
            mControlBaseFragment.updateSettings(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {}
}
