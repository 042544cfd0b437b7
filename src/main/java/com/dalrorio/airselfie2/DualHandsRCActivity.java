/*
 * Runs the two-thumb flight screen. It puts a joystick or motion control fragment into the layout
 * according to the stored operation mode, and passes that fragment's stick values out through
 * getThr, getYaw, getEle and getAli. Device callbacks from the base activity update the status
 * bar, the event bar, the camcorder fragment and the take-off button. A long press on the take-off
 * button is timed by a Handler message and toggles the inherited mSwitchValue and
 * mSlidingToLanding. updateTakeOffUI redraws the button from those two values and the fatal-error
 * count. Three popups (event list, camera tone, flying speed) count as open while their frame is
 * VISIBLE, and any touch on the control area closes them.
 */
package com.dalrorio.airselfie2;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Intent;
import android.media.SoundPool;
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
import com.dalrorio.rc.JoyStickControlFragment;
import com.dalrorio.rc.SensorControlFragment;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.settings.FlightState;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.utils.DelayTimer;
import com.dalrorio.widget.EventBar;
import com.dalrorio.widget.FlightInfoView;
import com.dalrorio.widget.MyToast;
import com.dalrorio.widget.PreCheckToggleButton;
import com.dalrorio.widget.RCCheckDialogHelper;
import com.dalrorio.widget.StatusBarFragment;
import com.dalrorio.widget.TipFragment;
import com.dalrorio.widget.TossHintFragment;
import com.dalrorio.widget.TouchEventListenerViewGroup;
import com.dalrorio.widget.VideoOverlayView;

/**
 * Registers itself as the listener for most of its own widgets. onClick, shouldChecked,
 * onIntercept, onTouch and onFlyingSpeedChanged therefore each tell the source apart by comparing
 * the view with the stored fields.
 */
public class DualHandsRCActivity extends FlyBaseActivity implements View.OnClickListener, PreCheckToggleButton
        .PreCheckListener, TouchEventListenerViewGroup.InterceptListener, View.OnTouchListener, FlyingSpeedAbstractFragment
        .OnFlyingSpeedChangedListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "DualHandsRCActivity";

    /**
     * The only message mTakeOffHandler acts on. ACTION_DOWN on the take-off button posts it, and
     * release, cancel or moving away removes it before it fires.
     */
    private static final int MSG_SWITCH_TAKEOFF = 1;

    /**
     * Number of fatal conditions reported as active by enableFatalError, never below zero. While
     * it is above zero and the motors are off, the take-off button is disabled. Example: an accel
     * error and a baro error give 2, and clearing only the baro error leaves 1, so the button
     * stays disabled.
     */
    private int mFatalErrorCnt = 0;

    /**
     * Hold time in milliseconds before a pressed take-off button triggers switchTakeOff.
     */
    private static final int SWITCH_TAKEOFF_LONG_PRESS_DELAY = 2400;

    /**
     * Passed to Vibrator.vibrate with repeat -1. Values alternate off and on durations in
     * milliseconds, starting with a wait: wait 100, buzz 10, wait 100, buzz 80, played once.
     */
    private static final long[] KEY_PRESS_PATTERN = {100, 10, 100, 80};

    private Vibrator mVibrator;

    private SurfaceView mVideoView;
    private ViewGroup mEventListFrame;
    private EventBar mEventBar;
    private EventBar.EventItem mApEvent;
    private ControlBaseFragment mControlBaseFragment;
    private CamcorderFragment mCamcorderFragment;
    private TossHintFragment mTossHintFragment;
    private ImageButton mTakeOffButton;
    private PreCheckToggleButton mLandingButton;
    private PreCheckToggleButton mGoHomeButton;
    private Button mSwitchRcButton;
    private ImageButton mSwitchCamButton;
    private ImageButton mFlightInfoButton;
    private ImageButton mCameraToneButton;
    private ViewGroup mCameraToneFrame;
    private TextView mDelayHint;
    private StatusBarFragment mStatusBarFragment;
    private FlightInfoView mFlightInfoView;
    private TextView mBatteryDebugView;
    private TextView mFlyingSpeedView;
    private ViewGroup mFlyingSpeedFrame;
    private Button mEmergencyStopButton;
    /**
     * Set by onLowStorageRecording. onRecordStopped reads it so the record button stays disabled
     * after a stop while storage is low.
     */
    private boolean mIsRecordingFull = false;
    /**
     * Set by onLowStorageSnapshot. onSnapCompleted and onPause read it so that re-enabling
     * snapshots does not override a low-storage block.
     */
    private boolean mIsSnapshotFull = false;

    private ImageButton mRecentPhotoButton;
    private ImageButton mHomeBtn;

    /**
     * True after a long press while the motors are on asks to land. isLanding reports it, and a
     * second long press clears it. It is also reset when the flight state returns to IDLE, on a
     * crash and on a motor-off report.
     */
    private boolean mSlidingToLanding = false;

    /**
     * Builds the base activity, optionally shows the RC hardware check dialog, and fetches the
     * vibrator that vibrate() needs for every take-off press.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检测RC硬件
        if (mAppSettings.shouldRCCheckShow()) {
            // The second argument is passed as true. Whether the dialog appears at all depends
            // only on the settings flag.
            RCCheckDialogHelper.showDialog(this, true);
        }

        // mVibrator must be set before the first touch on the take-off button, because onTouch
        // calls vibrate() on ACTION_DOWN.
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Returns the same video_view that onSetContentView keeps in mVideoView. The lookup only finds
     * it after setContentView has inflated the layout.
     */
    @Override
    protected SurfaceView onAssignSurface() {
        return findViewById(R.id.video_view);
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_dual_hands_rc);
        // Called right after setContentView because the replace transaction needs the
        // control_fragment container to be in the inflated layout.
        updateControlFragment();

        mVideoView = findViewById(R.id.video_view);

        mEventBar = findViewById(R.id.event_bar);
        // The event bar slides in from the top. Taps on it reach onClick only if some other code
        // registers this activity as its click listener, since nothing here sets one.
        mEventBar.setAnimation(EventBar.TOP_ANIMATION);

        mHomeBtn = findViewById(R.id.btn_home);
        mHomeBtn.setOnClickListener(this);

        mTossHintFragment = (TossHintFragment) getSupportFragmentManager().findFragmentById(R.id.toss_hint);

        mStatusBarFragment = (StatusBarFragment) getSupportFragmentManager().findFragmentById(R.id.status_bar);

        mGoHomeButton = findViewById(R.id.btn_go_home);
        // shouldChecked is asked before the go-home and landing toggles change state. It only ever
        // vetoes the landing button.
        mGoHomeButton.setPreCheckListener(this);

        mLandingButton = findViewById(R.id.btn_landing);
        mLandingButton.setPreCheckListener(this);

        mSwitchRcButton = findViewById(R.id.switch_mode_rc);
        mSwitchRcButton.setOnClickListener(this);
        // Sets the mode label now and may pop a tip dialog at screen start if the settings ask for
        // one.
        updateSwitchRcButton();

        mSwitchCamButton = findViewById(R.id.switch_mode_cam);
        mSwitchCamButton.setOnClickListener(this);

        mRecentPhotoButton = findViewById(R.id.recent_photo);
        mRecentPhotoButton.setOnClickListener(this);

        mCamcorderFragment = (CamcorderFragment) getSupportFragmentManager().findFragmentById(R.id.camcorder_fragment);
        // Routes the camcorder fragment's snap, start-record and stop-record taps into
        // mCamUIInterface, which applies the rate check and the self-timer.
        mCamcorderFragment.setUIInterface(mCamUIInterface);

        mDelayHint = findViewById(R.id.delay_hint);

        mFlightInfoButton = findViewById(R.id.btn_flight_info);
        mFlightInfoButton.setOnClickListener(this);
        // The info button stays hidden here. onDeviceConnected enables it, and onClick swaps it
        // with the flight info panel.
        mFlightInfoButton.setVisibility(View.GONE);

        mFlightInfoView = findViewById(R.id.flight_info);
        mFlightInfoView.setOnClickListener(this);
        // Hidden until onDeviceConnected shows it in develop mode. onFlightInfoUpdate only draws
        // into it while it is VISIBLE.
        mFlightInfoView.setVisibility(View.GONE);

        mTakeOffButton = findViewById(R.id.btn_take_off);
        mTakeOffButton.setOnClickListener(this);
        // Gets both a click and a touch listener. onTouch always returns false, so normal click
        // handling still runs, but take-off itself only comes from the delayed handler message.
        mTakeOffButton.setOnTouchListener(this);

        mCameraToneButton = findViewById(R.id.btn_camera_tone);
        mCameraToneButton.setOnClickListener(this);

        mCameraToneFrame = findViewById(R.id.camera_tone_frame);
        mEventListFrame = findViewById(R.id.event_list_frame);

        mFlyingSpeedView = findViewById(R.id.flying_speed);
        mFlyingSpeedView.setOnClickListener(this);
        mFlyingSpeedFrame = findViewById(R.id.flying_speed_frame);

        mEmergencyStopButton = findViewById(R.id.btn_emergency_stop);
        mEmergencyStopButton.setOnClickListener(this);

        // Outside develop mode the raw-voltage label is hidden, though onBatteryUpdate keeps
        // writing to it.
        mBatteryDebugView = findViewById(R.id.batt_debug_info);
        if (!mAppSettings.isDevelopMode())
            mBatteryDebugView.setVisibility(View.GONE);

        VideoOverlayView videoOverlay = findViewById(R.id.video_overlay);
        // Keeps the overlay drawn above the video surface so the face-detect indicator stays
        // visible.
        videoOverlay.setZOrderOnTop(true);
        setFaceDetectIndicator(videoOverlay);

        final TouchEventListenerViewGroup controlFragmentContainer = findViewById(R.id
                .control_fragment);
        // Every touch in the control area reaches onIntercept first, which closes any open popup.
        controlFragmentContainer.setOnInterceptListener(this);
    }

    /**
     * Builds a new control fragment for the current mode and swaps it into the control_fragment
     * container. Keypad and stick share the joystick fragment. For any other mode no fragment is
     * created, and the transaction is committed only when mControlBaseFragment is non-null, so the
     * first call with an unknown mode leaves the container empty.
     */
    private void updateControlFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        String tag = null;
        switch (mAppSettings.getOperationMode()) {
            case AppSettings.OPERATION_MODE_KEYPAD: // fall through
            case AppSettings.OPERATION_MODE_STICK:
                tag = "JoyStickControlFragment";
                mControlBaseFragment = new JoyStickControlFragment();
                break;
            case AppSettings.OPERATION_MODE_SENSOR:
                tag = "SensorControlFragment";
                mControlBaseFragment = new SensorControlFragment();
                break;

        }
        if (null != mControlBaseFragment) {
            // replace removes whatever control fragment was there, so after a mode switch the
            // getters read only the new fragment.
            ft.replace(R.id.control_fragment, mControlBaseFragment, tag);
            ft.commit();
        }
    }

    /**
     * Labels the switch button with the active mode and shows the matching TipFragment when
     * settings ask for that tip. Unknown modes leave the label unchanged.
     */
    private void updateSwitchRcButton() {
        switch (mAppSettings.getOperationMode()) {
            case AppSettings.OPERATION_MODE_KEYPAD: // fall through
            case AppSettings.OPERATION_MODE_STICK:
                mSwitchRcButton.setText("J Mode");
                if (mAppSettings.isShowTip(AppSettings.SHOW_TIP_DUAL_HAND_JOYSTICK_MODE)) {
                    TipFragment df = new TipFragment();
                    df.show(getSupportFragmentManager(), TipFragment.TIP_DUAL_HAND_JOYSTICK_MODE);
                }
                break;
            case AppSettings.OPERATION_MODE_SENSOR:
                mSwitchRcButton.setText("M Mode");
                if (mAppSettings.isShowTip(AppSettings.SHOW_TIP_DUAL_HAND_MOTION_MODE)) {
                    TipFragment df = new TipFragment();
                    df.show(getSupportFragmentManager(), TipFragment.TIP_DUAL_HAND_MOTION_MODE);
                }
                break;

        }
    }

    /**
     * Toggles between motion and stick mode and then rebuilds both the fragment and the label.
     * Keypad counts as a stick mode, so keypad goes to sensor and the next switch goes to stick,
     * not back to keypad. An unknown mode changes nothing.
     */
    private void switchOperationMode() {
        boolean modeSwitched = false;
        switch (mAppSettings.getOperationMode()) {
            case AppSettings.OPERATION_MODE_KEYPAD: // fall through
            case AppSettings.OPERATION_MODE_STICK:
                mAppSettings.setOperationMode(AppSettings.OPERATION_MODE_SENSOR);
                modeSwitched = true;
                break;
            case AppSettings.OPERATION_MODE_SENSOR:
                mAppSettings.setOperationMode(AppSettings.OPERATION_MODE_STICK);
                modeSwitched = true;
                break;

        }
        if (modeSwitched) {
            updateControlFragment();
            updateSwitchRcButton();
        }
    }

    /**
     * Throttle from the active control fragment, or 0 when none is attached yet.
     */
    @Override
    public float getThr() {
        if (null != mControlBaseFragment) {
            float thr = mControlBaseFragment.getThr();
            if (0 != thr) {
                return thr;
            }
        }

        return 0;
    }

    /**
     * Yaw from the active control fragment, or 0 when none is attached.
     */
    @Override
    public float getYaw() {
        if (null != mControlBaseFragment) {
            if (mControlBaseFragment.getYaw() != 0) {
                return mControlBaseFragment.getYaw();
            }
        }

        return 0;
    }

    /**
     * Elevator value from the control fragment, 0 without one.
     */
    @Override
    public float getEle() {
        if (null != mControlBaseFragment) {
            return mControlBaseFragment.getEle();
        }
        return 0;
    }

    /**
     * Aileron value from the control fragment, 0 without one.
     */
    @Override
    public float getAli() {
        if (null != mControlBaseFragment) {
            return mControlBaseFragment.getAli();
        }
        return 0;
    }

    /**
     * A pending slide-to-landing wins. Otherwise the landing toggle only counts while VISIBLE, so
     * on devices where onDeviceConnected hid it (GONE) a checked state is ignored.
     */
    @Override
    protected boolean isLanding() {
        if (mSlidingToLanding)
            return true;

        if (mLandingButton.getVisibility() != View.VISIBLE)
            return false;

        return mLandingButton.isChecked();
    }

    @Override
    protected void onLowTemperature(boolean lowTemperature) {
        // Low temperature both adds a fatal event and counts toward mFatalErrorCnt, blocking
        // take-off while motors are off. Removal passes a freshly built item with the same text
        // and level as the added one.
        super.onLowTemperature(lowTemperature);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                .rc_low_temperature), EventBar.LEVEL_FATAL);
        enableFatalError(lowTemperature);
        if (lowTemperature) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    /**
     * motorOn is the motor-on state reported by the device and becomes mSwitchValue.
     * updateTakeOffUI runs afterwards and sets the button's enabled state again.
     */
    @Override
    protected void onMotorLockUpdate(boolean lockSuccess, boolean motorOn) {
        super.onMotorLockUpdate(lockSuccess, motorOn);

        Log.i(TAG, "onMotorLockUpdate :" + lockSuccess + " motor on:" + motorOn);
        // lockSuccess only decides the button state briefly.
        mTakeOffButton.setEnabled(lockSuccess);
        if (motorOn) {
            mSwitchValue = SWITCH_ON;
        } else {
            mSwitchValue = SWITCH_OFF;
        }
        updateTakeOffUI(motorOn);

        // The toss hint is driven only when the device config asks for it, and the fragment may be
        // absent from the layout.
        if (mDeviceConfig.showTossHint()) {
            if (mTossHintFragment != null) {
                mTossHintFragment.setMotorOn(motorOn);
            }
        }
    }

    /**
     * Once the camera is ready, record, snapshot and mode switching are enabled again. The tone
     * button shows only in photo mode, as onModeSwitched does.
     */
    @Override
    protected void onCameraInited() {
        super.onCameraInited();

        mCamcorderFragment.enableRecord(true);
        mCamcorderFragment.enableSnapshot(true);
        mSwitchCamButton.setEnabled(true);

        if (mCurrentMode == IPCameraManager.PHOTO_MODE) {
            mCameraToneButton.setVisibility(View.VISIBLE);
        } else {
            mCameraToneButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Applies the device's feature flags to the controls. A landing button that is not supported
     * is set GONE, which also makes isLanding ignore it.
     */
    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        if (mDeviceConfig.isSupport_one_key_landing() && mDeviceConfig.isShow_one_key_landing_ui()) {
            mLandingButton.setEnabled(true);
        } else {
            mLandingButton.setVisibility(View.GONE);
        }

        if (!mDeviceConfig.isSupport_go_home()) {
            mGoHomeButton.setVisibility(View.GONE);
        } else {
            mGoHomeButton.setEnabled(true);
        }

        if (!mDeviceConfig.isSupportDashboard()) {
            mFlightInfoView.setVisibility(View.GONE);
        }

        // This check comes after the dashboard check, so develop mode shows flight info even on
        // devices without dashboard support.
        if (mAppSettings.isDevelopMode()) {
            mFlightInfoView.setVisibility(View.VISIBLE);
        }

        mFlightInfoButton.setEnabled(true);
    }

    /**
     * On disconnect, every action control is disabled, battery and signal levels drop to 0,
     * pending notifications are cancelled and all event bar items are cleared.
     */
    @Override
    protected void onDeviceDisconnected() {
        super.onDeviceDisconnected();

        mCamcorderFragment.enableSnapshot(false);
        mCamcorderFragment.enableRecord(false);
        mSwitchCamButton.setEnabled(false);
        mTakeOffButton.setEnabled(false);

        mLandingButton.setEnabled(false);
        mGoHomeButton.setEnabled(false);

        mStatusBarFragment.setBatteryLevel(0);
        mStatusBarFragment.setSignalLevel(0);

        mFlightInfoButton.setEnabled(false);
        cancelAllNotification();

        mEventBar.removeAllEvents();
    }

    /**
     * Motors off: the button shows the take-off image and is enabled only while no fatal error is
     * counted. Motors on: it shows the landing image and stays enabled so a long press can request
     * landing, whatever mSlidingToLanding is.
     */
    private void updateTakeOffUI(boolean motorOn) {
        if (!motorOn) {
            if (mFatalErrorCnt > 0) {
                mTakeOffButton.setEnabled(false);
                mTakeOffButton.setImageResource(R.drawable.rc_takeoff_land);
            } else {
                mTakeOffButton.setEnabled(true);
                mTakeOffButton.setImageResource(R.drawable.rc_takeoff_land);
            }
        } else {
            if (mSlidingToLanding) {
                mTakeOffButton.setEnabled(true);
                mTakeOffButton.setImageResource(R.drawable.rc_goto_land_land);
            } else {
                mTakeOffButton.setEnabled(true);
                mTakeOffButton.setImageResource(R.drawable.rc_goto_land_land);
            }
        }
    }

    @Override
    protected void onFlightStatusUpdate(boolean success, FlightStatus flightStatus) {
        super.onFlightStatusUpdate(success, flightStatus);

        // Acts only when the reported flight state differs from mLastApMode. The previous mode
        // event is replaced, and flightEvent returning null leaves no mode event shown.
        if (mLastApMode != flightStatus.flight) {
            if (mApEvent != null)
                mEventBar.removeEvent(mApEvent);

            String flightStr = flightEvent(flightStatus.flight);
            if (flightStr != null) {
                mApEvent = new EventBar.EventItem(flightStr, EventBar.LEVEL_BASE);
                mEventBar.addEvent(mApEvent);
            }

            // Leaving IDLE starts the flight and flight-time records and hands the record to the
            // event bar. Returning to IDLE stops both and clears any pending slide-to-landing.
            // Example: IDLE to a flying state starts recording, and a flying state back to IDLE
            // stops it.
            if (mLastApMode == FlightState.IDLE) {
                startFlightRecord();
                if (mEventBar != null) {
                    mEventBar.setFlightRecord(getFlightRecord());
                }
                startFlightTimeRecord();
            } else if (flightStatus.flight == FlightState.IDLE){
                if (mEventBar != null) {
                    mEventBar.releaseFlightRecord();
                }
                stopFlightRecord();
                stopFlightTimeRecord();
                mSlidingToLanding = false;
            }
        }
    }

    /**
     * The battery level comes from device config with isFlying taken from mSwitchValue, so the
     * same voltage can map to a different level in flight. The percentage is shown only in develop
     * mode, and the raw voltage always goes to the debug label.
     */
    @Override
    protected void onBatteryUpdate(boolean update, int rawVol, int percent) {
        super.onBatteryUpdate(update, rawVol, percent);
        if (update) {
            boolean isFlying = (mSwitchValue == SWITCH_ON);
            int level = mDeviceConfig.decideBatteryLevel(rawVol, isFlying, percent);

            Log.i(TAG, "## onBatteryUpdate, level:" + level);
            mStatusBarFragment.setBatteryLevel(level);
            mStatusBarFragment.showBatteryPercentage(mAppSettings.isDevelopMode());
            if (mAppSettings.isDevelopMode()) {
                mStatusBarFragment.setBatteryPercentage(percent);
            }
            mBatteryDebugView.setText(String.valueOf(rawVol));
        }
    }

    /**
     * The signal strength becomes a bar level through device config. The dBm figure is shown only
     * in develop mode.
     */
    @Override
    protected void onWiFiSignalUpdate(boolean update, int signalStrength) {
        super.onWiFiSignalUpdate(update, signalStrength);
        if (update) {
            int level = mDeviceConfig.decideRCSignalLevel(signalStrength);
            Log.i(TAG, "## onWiFiSignalUpdate, level:" + level);
            mStatusBarFragment.setSignalLevel(level);
            mStatusBarFragment.showSignalDBM(mAppSettings.isDevelopMode());
            if (mAppSettings.isDevelopMode()) {
                mStatusBarFragment.setSignalDBM(signalStrength);
            }
        }
    }

    /**
     * With an update, the level is derived from free space against mSDTotalSpace. Without one,
     * fixed values are sent instead of computed ones.
     */
    @Override
    protected void onSDFreeSpaceUpdate(boolean update, long freeSpace) {
        super.onSDFreeSpaceUpdate(update, freeSpace);
        if (update) {
            int level = decideSDCardFreeSpaceLevel(freeSpace, mSDTotalSpace);
            Log.i(TAG, "## onSDFreeSpaceUpdate, level:" + level);
            mStatusBarFragment.setSDCardSpaceLevel(level);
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

    /**
     * Snapshot is re-enabled first and then disabled again if storage is low, so the low-storage
     * flag wins. Progress resets to 0 and the shutter sound plays whether or not the capture
     * succeeded, with a toast only on failure.
     */
    @Override
    protected void onSnapCompleted(boolean success) {
        super.onSnapCompleted(success);

        mCamcorderFragment.enableSnapshot(true);
        mSwitchCamButton.setEnabled(true);
        if (mIsSnapshotFull) {
            mCamcorderFragment.enableSnapshot(false);
        }
        mCamcorderFragment.setCaptureProgress(0);


        playSound(mCameraShutterSoundId);

        if (!success)
            CommonUtil.showToastDontStack(this, R.string.rc_capture_failed, MyToast.LEVEL_ERRO);
    }

    /**
     * The record button was disabled by onStartRecord to block repeat taps and comes back here. On
     * failure the fragment is set back to not recording.
     */
    @Override
    protected void onRecordStarted(boolean success) {
        super.onRecordStarted(success);

        mCamcorderFragment.enableRecord(true);
        if (success) {
            mCamcorderFragment.setRecordState(true);
            mCamcorderFragment.resetRecordingTime();
            playSound(mRecorderShutterSoundId);
        } else {
            mCamcorderFragment.setRecordState(false);
            CommonUtil.showToastDontStack(this, R.string.rc_record_failed, MyToast.LEVEL_ERRO);
        }
    }

    /**
     * The list opens only when there are at least two events. Visibility is set at the start of
     * the animation, so isEventListShowing() is true at once.
     */
    private void showEventList() {
        // With one event or none the bar already shows everything, so the call returns at once.
        if (mEventBar.getEvents().size() <= 1)
            return;

        final Animator a = AnimatorInflater.loadAnimator(this, R.animator.animator_top_in);
        // Each animator removes its own listeners when it ends, so the inflated animator holds no
        // reference to this activity.
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                a.removeAllListeners();
            }
        });
        a.setTarget(mEventListFrame);
        a.start();
        mEventListFrame.setVisibility(View.VISIBLE);

        // The list fragment comes from EventBar and is tagged "EventList" so that dismissEventList
        // can find and remove it.
        EventBar.ListFragment f = mEventBar.newListFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.event_list_frame, f, "EventList");
        ft.commit();
    }

    /**
     * Visibility becomes GONE only when the out-animation ends. Until then isEventListShowing()
     * still reports true.
     */
    private void dismissEventList() {
        final Animator a = AnimatorInflater.loadAnimator(this, R.animator.animator_top_out);
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                a.removeAllListeners();

                // Removal waits for the out-animation to end so the list stays visible while it
                // slides away. deleteListFragment lets EventBar drop its reference first.
                Fragment f = getSupportFragmentManager().findFragmentByTag("EventList");
                mEventBar.deleteListFragment();
                if (f != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(f);
                    ft.commit();
                }
                mEventListFrame.setVisibility(View.GONE);
            }
        });
        a.setTarget(mEventListFrame);
        a.start();
    }

    private boolean isEventListShowing() {
        return mEventListFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * Dispatches by comparing the clicked view with each stored widget. Several branches close
     * other popups first so that only one popup is open at a time.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(mSwitchCamButton)) {
            // Camera mode cannot change during recording. Only movie and photo are expected as
            // current modes.
            if (mIsRecording) {
                CommonUtil.showToastDontStack(this, R.string.rc_exit_recording);
                return;
            }
            if (mCurrentMode == IPCameraManager.MOVIE_MODE) {
                switchMode(IPCameraManager.PHOTO_MODE);
            } else if (mCurrentMode == IPCameraManager.PHOTO_MODE) {
                switchMode(IPCameraManager.MOVIE_MODE);
            } else {
                throw new IllegalStateException("unexpected mCurrentMode:" + mCurrentMode);
            }
            // Stays disabled until onModeSwitched reports back, successful or not.
            mSwitchCamButton.setEnabled(false);
        } else if (v.equals(mCameraToneButton)) {
            if (isEventListShowing())
                dismissEventList();

            if (!isCameraToneShowing()) {
                showCameraTone();
            } else
                dismissCameraTone();
        } else if (v.equals(mVideoView)) {
            if (isCameraToneShowing()) {
                dismissCameraTone();
            }
            if (isFlyingSpeedSettingShowing()) {
                dismissFlyingSpeedSetting();
            }
        } else if (v.equals(mSwitchRcButton)) {
            switchOperationMode();
        } else if (v.equals(mFlightInfoButton)) {
            // The info button and the flight info panel swap visibility, so a tap on either one
            // toggles between them.
            mFlightInfoButton.setVisibility(View.INVISIBLE);
            mFlightInfoView.setVisibility(View.VISIBLE);
        } else if (v.equals(mFlightInfoView)) {
            mFlightInfoButton.setVisibility(View.VISIBLE);
            mFlightInfoView.setVisibility(View.INVISIBLE);
        } else if (v.equals(mEventBar)) {
            if (isCameraToneShowing()) {
                dismissCameraTone();
            }
            if (isFlyingSpeedSettingShowing()) {
                dismissFlyingSpeedSetting();
            }
            if (isEventListShowing())
                dismissEventList();
            else
                showEventList();
        } else if (v.equals(mEmergencyStopButton)){
            // Switches the local state straight to motors off with no confirmation. The state
            // machine goes back to SM_IDLE and the toss hint stops.
            mSwitchValue = SWITCH_OFF;
            updateTakeOffUI(false);
            mFlightStateMachine = FlightState.SM_IDLE;
            if (mDeviceConfig.showTossHint()) {
                mTossHintFragment.stopHint();
                mTossHintFragment.setMotorOn(false);
            }
        } else if (v.equals(mHomeBtn)) {
            // The home button goes through onBackPressed, so the first press only closes an open
            // popup.
            onBackPressed();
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
            // Going to the gallery is refused while recording or while motors are on, but only
            // with WiFi connected. Otherwise MainActivity opens on its Gallery fragment and this
            // screen finishes.
            if (mIsRecording && mIsWiFiConnected) {
                CommonUtil.showToastDontStack(this, R.string.rc_exit_recording, MyToast.LEVEL_ERRO);
                return;
            } else if (mSwitchValue == SWITCH_ON && mIsWiFiConnected) {
                CommonUtil.showToastDontStack(this, R.string.rc_exit_motor_on, MyToast.LEVEL_ERRO);
                return;
            }

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.CURRENT_FRAGMENT, "Gallery");
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDroneCrashed(boolean isCrashed) {
        // A crash counts as a fatal error and ends the flight records as a return to IDLE would.
        // Clearing the crash only removes the event.
        super.onDroneCrashed(isCrashed);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                .rc_drone_crashed), EventBar.LEVEL_FATAL);

        enableFatalError(isCrashed);
        if (isCrashed) {
            if (mEventBar != null) {
                mEventBar.addEvent(i);
                mEventBar.releaseFlightRecord();
            }
            stopFlightRecord();
            stopFlightTimeRecord();
            mSlidingToLanding = false;
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onMagInterfered(boolean isInterfered) {
        // Magnetic interference only shows an error-level event and does not count toward
        // mFatalErrorCnt, so take-off stays allowed.
        super.onMagInterfered(isInterfered);
        EventBar.EventItem i = new EventBar.EventItem(getString(R.string.rc_mag_interfered), EventBar.LEVEL_ERROR);
        if (isInterfered) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onDroneMotorOff(boolean isOff) {
        // Only a true report acts. It clears the local motor state, the slide-to-landing request,
        // both flight records and the toss hint, and a false report changes nothing.
        super.onDroneMotorOff(isOff);
        if (isOff) {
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
    protected void onTakingOff(boolean isTakingOff) {
        // Informational event only, with no effect on the take-off button.
        super.onTakingOff(isTakingOff);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string.rc_taking_off), EventBar.LEVEL_INFO);
        if (isTakingOff) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onLanding(boolean isLanding) {
        // Informational event shown for the whole landing. Landing requests come from isLanding,
        // not from here.
        super.onLanding(isLanding);

        final EventBar.EventItem i = new EventBar.EventItem(getString(R.string.rc_landing), EventBar.LEVEL_INFO);
        if (isLanding) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onDroneInitializing(boolean isInitializing) {
        // Initialization counts as fatal, so take-off stays blocked until the drone reports it has
        // finished.
        super.onDroneInitializing(isInitializing);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string.rc_drone_initializing), EventBar.LEVEL_FATAL);
        enableFatalError(isInitializing);
        if (isInitializing) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onElevationTooHigh(boolean isTooHigh) {
        // Altitude over the limit counts as fatal and adds a fatal event.
        super.onElevationTooHigh(isTooHigh);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                .rc_elevation_too_high), EventBar.LEVEL_FATAL);
        enableFatalError(isTooHigh);
        if (isTooHigh) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onSDError(boolean isError) {
        // Shows a fatal-level event but does not call enableFatalError, so an SD error alone does
        // not block take-off.
        super.onSDError(isError);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                .rc_sd_card_error), EventBar.LEVEL_FATAL);
        if (isError) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onSonarError(boolean isError) {
        // Shows a fatal-level event without counting as fatal, so take-off is not blocked.
        super.onSonarError(isError);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                .rc_sonar_error), EventBar.LEVEL_FATAL);
        if (isError) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onOpticFlowError(boolean isError) {
        // Shows a fatal-level event without counting as fatal, so take-off stays allowed.
        super.onOpticFlowError(isError);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                .rc_optic_flow_error), EventBar.LEVEL_FATAL);
        if (isError) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onAccelError(boolean isError) {
        // An accelerometer error counts toward mFatalErrorCnt as well as showing its event.
        super.onAccelError(isError);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                .rc_accel_error), EventBar.LEVEL_FATAL);
        enableFatalError(isError);
        if (isError) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onMagError(boolean isError) {
        // A magnetometer error counts as fatal, unlike the interference report above.
        super.onMagError(isError);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                .rc_mag_error), EventBar.LEVEL_FATAL);

        enableFatalError(isError);
        if (isError) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onBaroError(boolean isError) {
        // A barometer error counts as fatal and adds its event.
        super.onBaroError(isError);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                .rc_baro_error), EventBar.LEVEL_FATAL);

        enableFatalError(isError);
        if (isError) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }

    @Override
    protected void onUnauthorized(boolean isUnauthorized) {
        // Counts as fatal and matches the removed item by the same text and level.
        super.onUnauthorized(isUnauthorized);
        enableFatalError(isUnauthorized);
        if (isUnauthorized) {
            mEventBar.addEvent(new EventBar.EventItem(getString(R.string.rc_unauthorized), EventBar.LEVEL_FATAL));
        } else {
            mEventBar.removeEvent(new EventBar.EventItem(getString(R.string.rc_unauthorized), EventBar.LEVEL_FATAL));
        }
    }


    @Override
    protected void onGyroCalibrationRequired(boolean isRequired) {
        // A required gyro calibration counts as fatal until it is reported done.
        super.onGyroCalibrationRequired(isRequired);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                .rc_gyro_calibration_required), EventBar.LEVEL_FATAL);
        enableFatalError(isRequired);
        if (isRequired) {
            mEventBar.addEvent(i);
        } else {
            mEventBar.removeEvent(i);
        }
    }


    @Override
    protected void onDroneNotReady(boolean isNotReady) {
        // Counts as fatal without adding any event bar item.
        super.onDroneNotReady(isNotReady);
        enableFatalError(isNotReady);
    }

    /**
     * Only delegates. The sound ids used here all come from the base activity.
     */
    @Override
    protected void onLoadSound(SoundPool soundPool) {
        super.onLoadSound(soundPool);
    }

    @Override
    protected void onLowBatteryDisableFly(boolean isLowBatteryToDisableFly) {
        // A battery too low to fly blocks take-off through the fatal count, with no event of its
        // own. Low-battery events come from onLowBattery.
        super.onLowBatteryDisableFly(isLowBatteryToDisableFly);
        enableFatalError(isLowBatteryToDisableFly);
    }

    /**
     * Each true report adds one and each false report removes one, with a floor of zero, so a
     * false with no prior true leaves 0. The button is then redrawn for the current switch state,
     * and any other mSwitchValue skips the redraw. Example: count 1, baro clears, count 0, motors
     * off, button enabled.
     */
    private void enableFatalError(boolean fatal) {
        if (fatal) {
            mFatalErrorCnt++;
        } else {
            if (mFatalErrorCnt > 0)
                --mFatalErrorCnt;
        }

        if (mSwitchValue == SWITCH_ON) {
            updateTakeOffUI(true);
        } else if (mSwitchValue == SWITCH_OFF) {
            updateTakeOffUI(false);
        }
    }

    /**
     * Vetoes checking the landing toggle while motors are off and shows a hint toast. Every other
     * toggle is always allowed.
     */
    @Override
    public boolean shouldChecked(View view) {
        if (view.equals(mLandingButton)) {
            if (mSwitchValue == SWITCH_OFF) {
                CommonUtil.showToastDontStack(this, R.string.rc_landing_disable_hint);
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors the flag onto both camera buttons, and leaves the fragment alone if it is not yet
     * assigned.
     */
    @Override
    protected void disableCameraAction(boolean val) {
        super.disableCameraAction(val);
        if (mCamcorderFragment != null) {
            mCamcorderFragment.enableSnapshot(!val);
            mCamcorderFragment.enableRecord(!val);
        }
    }

    /**
     * Low and critical are exclusive. Switching to one removes the other's event and stops its
     * sound before starting its own, with 10 * 1000 passed for low and 5 * 1000 for critical. Any
     * other level only vibrates. Clearing stops both sounds, the vibration and both events.
     */
    @Override
    protected void onLowBattery(boolean isLowBattery, int lowBatLevel) {
        super.onLowBattery(isLowBattery, lowBatLevel);

        EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                .rc_low_battery), EventBar.LEVEL_WARN);
        EventBar.EventItem iLow = new EventBar.EventItem(getString(R.string
                .rc_critical_low_battery), EventBar.LEVEL_ERROR);

        if (isLowBattery) {
            vibrate(LOW_BATTERY_PATTERN);

            if (lowBatLevel == DeviceConfig.BATTERY_LOW) {
                mEventBar.removeEvent(iLow);
                mEventBar.addEvent(i);
                cancelWarn(mCriticalLowBatterySoundId);
                playSound(mLowBatterySoundId, 10 * 1000, true);
            } else if (lowBatLevel == DeviceConfig.BATTERY_CRITICAL) {
                mEventBar.removeEvent(i);
                mEventBar.addEvent(iLow);
                cancelWarn(mLowBatterySoundId);
                playSound(mCriticalLowBatterySoundId, 5 * 1000, true);
            }
        } else {
            vibrateCancel(LOW_BATTERY_PATTERN);
            cancelWarn(mLowBatterySoundId);
            cancelWarn(mCriticalLowBatterySoundId);
            mEventBar.removeEvent(i);
            mEventBar.removeEvent(iLow);
        }
    }

    /**
     * A weak signal adds a warning, vibrates and starts a warning sound. Clearing removes an equal
     * item and stops both.
     */
    @Override
    protected void onWeakSignal(boolean isWeakSignal) {
        super.onWeakSignal(isWeakSignal);

        if (isWeakSignal) {
            EventBar.EventItem i = new EventBar.EventItem(getString(R.string
                    .rc_weak_signal), EventBar.LEVEL_WARN);

            mEventBar.addEvent(i);
            vibrate(RC_WEAK_PATTERN);
            playSound(mRCWeakSoundId, 3 * 1000, true);
        } else {
            mEventBar.removeEvent(new EventBar.EventItem(getString(R.string
                    .rc_weak_signal), EventBar.LEVEL_WARN));
            vibrateCancel(RC_WEAK_PATTERN);
            cancelWarn(mRCWeakSoundId);
        }
    }

    @Override
    protected void onCaptureStateUpdate(int capturedCount, int totalCaptureCount) {
        Log.e(TAG, "onCaptureStateUpdate :" + capturedCount + " , " + totalCaptureCount);
        super.onCaptureStateUpdate(capturedCount, totalCaptureCount);
        // Integer percent of shots done. Example: 2 of 5 gives 200 / 5 = 40.
        int progress = capturedCount * 100 / totalCaptureCount;
        mCamcorderFragment.setCaptureProgress(progress);

        // The final shot gets no sound here because onSnapCompleted plays the shutter sound
        // itself.
        if (capturedCount != totalCaptureCount) {
            playSound(mCameraShutterSoundId);
        }
    }

    /**
     * Attitude is drawn only while the panel is visible, so hidden updates do no work on the view.
     */
    @Override
    protected void onFlightInfoUpdate(int cpuTime, int flightTime, float roll, float pitch, float
            yaw) {
        super.onFlightInfoUpdate(cpuTime, flightTime, roll, pitch, yaw);
        if (mFlightInfoView.getVisibility() == View.VISIBLE) {
            mFlightInfoView.setPitch(pitch);
            mFlightInfoView.setRoll(roll);
            mFlightInfoView.setHeading(yaw);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels any running self-timer so no delayed snapshot fires after the screen is left.
        mDelayTimer.cancel();
        // A cancelled self-timer takes no photo, so the buttons it held come back here.
        if (mDelayHint.getVisibility() == View.VISIBLE) {
            mDelayHint.setVisibility(View.INVISIBLE);
            mSwitchCamButton.setEnabled(true);
            // Snapshot comes back only if storage is not low.
            mCamcorderFragment.enableSnapshot(!mIsSnapshotFull);
        }
    }

    private boolean isCameraToneShowing() {
        return mCameraToneFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * The frame becomes VISIBLE as the pop-in starts, so isCameraToneShowing is true at once. A
     * fresh CameraTone2LiteFragment tagged "CameraTone" replaces any earlier one.
     */
    private void showCameraTone() {
        final Animator a = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                a.removeAllListeners();
            }
        });
        a.setTarget(mCameraToneFrame);
        a.start();
        mCameraToneFrame.setVisibility(View.VISIBLE);
        mCameraToneFrame.setOnClickListener(this);

        CameraTone2LiteFragment f = new CameraTone2LiteFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.camera_tone_frame, f, "CameraTone");
        ft.commit();
    }

    /**
     * The frame stays VISIBLE until the pop-out ends, and only then is the tagged fragment removed
     * and the frame set GONE.
     */
    private void dismissCameraTone() {
        final Animator a = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                a.removeAllListeners();

                Fragment f = getSupportFragmentManager().findFragmentByTag("CameraTone");
                if (f != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(f);
                    ft.commit();
                }
                mCameraToneFrame.setVisibility(View.GONE);
            }
        });
        a.setTarget(mCameraToneFrame);
        a.start();
    }

    private boolean isFlyingSpeedSettingShowing() {
        return mFlyingSpeedFrame.getVisibility() == View.VISIBLE;
    }

    /**
     * The fragment reports speed changes back through onFlyingSpeedChanged. It is tagged
     * "FlyingSpeed" so the dismiss step can find it.
     */
    private void showFlyingSpeedSetting() {
        final Animator a = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_in);
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                a.removeAllListeners();
            }
        });
        a.setTarget(mFlyingSpeedFrame);
        a.start();
        mFlyingSpeedFrame.setVisibility(View.VISIBLE);
        mFlyingSpeedFrame.setOnClickListener(this);

        FlyingSpeedLiteFragment f = new FlyingSpeedLiteFragment();
        f.setOnFlyingSpeedChangedListener(this);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.flying_speed_frame, f, "FlyingSpeed");
        ft.commit();
    }

    /**
     * After the pop-out the fragment is removed, the frame hidden and its click listener cleared
     * again.
     */
    private void dismissFlyingSpeedSetting() {
        final Animator a = AnimatorInflater.loadAnimator(this, R.animator.animator_pop_out);
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                a.removeAllListeners();

                Fragment f = getSupportFragmentManager().findFragmentByTag("FlyingSpeed");
                if (f != null) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.remove(f);
                    ft.commit();
                }
                mFlyingSpeedFrame.setVisibility(View.GONE);
                mFlyingSpeedFrame.setOnClickListener(null);
            }
        });
        a.setTarget(mFlyingSpeedFrame);
        a.start();
    }

    /**
     * Back closes the camera tone and flying speed popups, both in one press if both are open.
     * Only when neither was open does the activity handle back normally. The event list is not
     * considered here.
     */
    @Override
    public void onBackPressed() {
        boolean canceled = false;
        if (isCameraToneShowing()) {
            dismissCameraTone();
            canceled = true;
        }

        if (isFlyingSpeedSettingShowing()) {
            dismissFlyingSpeedSetting();
            canceled = true;
        }

        if (!canceled) {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Take off is triggered by a long press; releasing or moving away cancels it
        if (!v.equals(mTakeOffButton))
            return false;
        // Drift allowance in the view's own touch coordinates before a press stops counting as a
        // long press.
        float threshold = 50;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                vibrate();

                // The down position is kept as the reference for ACTION_MOVE.
                mTakeOffButtonX = event.getX();
                mTakeOffButtonY = event.getY();

                // Any pending message is cleared first so that a new press restarts the full 2400
                // ms countdown.
                if (mTakeOffHandler.hasMessages(MSG_SWITCH_TAKEOFF)) {
                    mTakeOffHandler.removeMessages(MSG_SWITCH_TAKEOFF);
                }
                mTakeOffHandler.sendEmptyMessageDelayed(MSG_SWITCH_TAKEOFF, SWITCH_TAKEOFF_LONG_PRESS_DELAY);
                if (mDeviceConfig.showTossHint()) {
                    // The hint is told whether this press would start the motors (true while
                    // motors are off).
                    mTossHintFragment.startHint(mSwitchValue == SWITCH_OFF);
                }
                return false;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mTakeOffHandler.hasMessages(MSG_SWITCH_TAKEOFF)) {
                    Log.w(TAG, "## Cancel Takeoff!");
                    mTakeOffHandler.removeMessages(MSG_SWITCH_TAKEOFF);
                    if (mDeviceConfig.showTossHint()) {
                        mTossHintFragment.stopHint();
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                boolean isCancel = false;
                // Moving past 50 on either axis cancels the press. Example: down at (100, 100) and
                // a move to (160, 110) gives dx 60 > 50, so it cancels, while a move to (130, 140)
                // does not.
                if (Math.abs(event.getX() - mTakeOffButtonX) > threshold) {
                    isCancel = true;
                } else if (Math.abs(event.getY() - mTakeOffButtonY) > threshold) {
                    isCancel = true;
                }
                if (isCancel && mTakeOffHandler.hasMessages(MSG_SWITCH_TAKEOFF)) {
                    Log.w(TAG, "## Cancel Takeoff!");
                    mTakeOffHandler.removeMessages(MSG_SWITCH_TAKEOFF);
                    if (mDeviceConfig.showTossHint()) {
                        mTossHintFragment.stopHint();
                    }
                }

                return false;
        }
        return false;
    }

    /**
     * Down point of the current take-off press, written on ACTION_DOWN and compared on
     * ACTION_MOVE.
     */
    private float mTakeOffButtonX;
    private float mTakeOffButtonY;

    /**
     * Runs on the UI thread when the long press completes. With motors off and confirmation
     * required, a dialog opens and mTakeConfirmDialogListener finishes the job. With motors on,
     * each call toggles slide-to-landing. With motors off and no confirmation, the state goes to
     * on and the flight records start.
     */
    private void switchTakeOff() {
        if (mDeviceConfig.NeedTakeOffConfirm() && mSwitchValue == SWITCH_OFF) {
            ConfirmTakeOffDialog dialog = new ConfirmTakeOffDialog(this);
            dialog.setDialogListener(mTakeConfirmDialogListener);
            dialog.show();
        } else {
            if (mSwitchValue == SWITCH_ON) {
                if (mSlidingToLanding) {
                    mSlidingToLanding = false;
                    updateTakeOffUI(true);

                } else {
                    mSlidingToLanding = true;
                    updateTakeOffUI(true);
                }
            } else if (mSwitchValue == SWITCH_OFF) {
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
     * OK performs the same start as the direct path: switch on, redraw, and start the flight and
     * time records. Cancel redraws the button in the motors-off state.
     */
    private ConfirmActionDialog.DialogListener mTakeConfirmDialogListener = new ConfirmActionDialog.DialogListener() {

        @Override
        public void onResult(Dialog dialog, boolean isOK) {
            if (isOK) {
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

    private ConfirmActionDialog.DialogListener mEmergencyStopDialogListener = new ConfirmActionDialog.DialogListener() {

        @Override
        public void onResult(Dialog dialog, boolean isOK) {
            if (isOK) {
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
     * Created with the no-argument Handler constructor on the thread that builds the activity, so
     * switchTakeOff runs on that thread's looper.
     */
    private Handler mTakeOffHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == MSG_SWITCH_TAKEOFF) {
                vibrate();
                Log.i(TAG, "## switch takeoff!");
                switchTakeOff();
            }
        }

    };

    /**
     * Repeat index -1 plays KEY_PRESS_PATTERN once.
     */
    private void vibrate() {
        mVibrator.vibrate(KEY_PRESS_PATTERN, -1);
    }

    /**
     * The first touch anywhere in the control area closes every open popup.
     */
    @Override
    public boolean onIntercept(MotionEvent ev) {
        if (isEventListShowing()) {
            dismissEventList();
        }

        if (isCameraToneShowing()) {
            dismissCameraTone();
        }

        if (isFlyingSpeedSettingShowing()) {
            dismissFlyingSpeedSetting();
        }
        return false;
    }



    @Override
    protected void onModeSwitched(boolean success, int mode) {
        // The switch button comes back even on failure. On success, the icon, the camcorder layout
        // and the tone button follow the new mode, and leaving photo mode also closes an open tone
        // popup.
        super.onModeSwitched(success, mode);
        mSwitchCamButton.setEnabled(true);

        if (success) {
            if (mode == IPCameraManager.MOVIE_MODE) {
                mSwitchCamButton.setImageResource(R.drawable.rc_sm_record_land);
                mCamcorderFragment.movieMode();
                mCameraToneButton.setVisibility(View.INVISIBLE);
                if (isCameraToneShowing()) {
                    dismissCameraTone();
                }
            } else if (mode == IPCameraManager.PHOTO_MODE) {
                mSwitchCamButton.setImageResource(R.drawable.rc_sm_capture_land);
                mCamcorderFragment.photoMode();
                mCameraToneButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onLowStorageSnapshot(boolean val) {
        super.onLowStorageSnapshot(val);

        // Low snapshot storage adds a warning and blocks snapshots. The flag keeps onSnapCompleted
        // and onPause from re-enabling them.
        if (val) {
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
    protected void onLowStorageRecording(boolean val) {
        super.onLowStorageRecording(val);

        // Low recording storage adds the same warning text and blocks recording. The flag keeps
        // onRecordStopped from re-enabling it.
        if (val) {
            mEventBar.addEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), EventBar.LEVEL_WARN));
            mCamcorderFragment.enableRecord(false);
            mIsRecordingFull = true;
        } else {
            mEventBar.removeEvent(new EventBar.EventItem(getString(R.string.rc_sd_card_low_storage), EventBar.LEVEL_WARN));
            mIsRecordingFull = false;
            mCamcorderFragment.enableRecord(true);
        }
    }

    @Override
    protected void onRecordStopped(boolean success) {
        super.onRecordStopped(success);

        // Re-enabled first and then disabled again after a successful stop if storage is low. A
        // failed stop keeps the recording state shown as on.
        mCamcorderFragment.enableRecord(true);
        if (success) {
            mCamcorderFragment.setRecordState(false);
            mCamcorderFragment.resetRecordingTime();
            if (mIsRecordingFull) {
                mCamcorderFragment.enableRecord(false);
            }
            playSound(mRecorderShutterSoundId);
        } else {
            mCamcorderFragment.setRecordState(true);
            CommonUtil.showToastDontStack(this, R.string.rc_record_failed, MyToast.LEVEL_ERRO);
        }
    }

    @Override
    protected void onRecordStatusChanged(boolean isRecording, int sec) {
        // Periodic status from the camera: the elapsed seconds are shown while recording, and the
        // timer resets when not.
        super.onRecordStatusChanged(isRecording, sec);

        if (isRecording) {
            mCamcorderFragment.setRecordState(true);
            mCamcorderFragment.updateRecordingTime(sec);
        } else {
            mCamcorderFragment.setRecordState(false);
            mCamcorderFragment.resetRecordingTime();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * The speed value is not passed on. The control fragment rereads its settings through
     * updateSettings(this).
     */
    @Override
    public void onFlyingSpeedChanged(int speed) {
        if (mControlBaseFragment != null) {
            mControlBaseFragment.updateSettings(this);
        }
    }

    /**
     * Self-timer callbacks: each interval shows the remaining seconds and beeps. At time-up the
     * configured burst is taken and the countdown label hidden, and onSnapCompleted later
     * re-enables the buttons that onSnap disabled.
     */
    private DelayTimer.DelayListener mDelayListener = new DelayTimer.DelayListener() {
        @Override
        public void onIntervalReached(int remainTimeSecond) {
            mDelayHint.setText(String.valueOf(remainTimeSecond));
            playSound(mDelayHintSoundId);
        }

        @Override
        public void onTimeUp() {
            int continuousShots = mAppSettings.getCameraContinuousShots();
            snapshot(continuousShots);
            playSound(mCameraFocusSoundId);

            mDelayHint.setVisibility(View.INVISIBLE);

        }
    };

    /**
     * Field initializers run in source order, so mDelayListener is already set when it is passed
     * here. Putting this line above it would hand the timer null.
     */
    private DelayTimer mDelayTimer = new DelayTimer(mDelayListener);

    /**
     * Camcorder tap handlers. Each one first checks mAllowCameraOperation and, when refused, shows
     * the SD-missing toast if mSDHasError is set, otherwise the too-frequent toast.
     */
    private CamcorderFragment.UIInterface mCamUIInterface = new CamcorderFragment.UIInterface() {
        @Override
        public void onSnap() {
            if (!mAllowCameraOperation) {
                Log.i(TAG, "snapshot operation too frequency");
                if (!mSDHasError) {
                    CommonUtil.showToastDontStack(DualHandsRCActivity.this, R.string.hint_snapshot_too_frequency);
                } else {
                    CommonUtil.showToastDontStack(DualHandsRCActivity.this, R.string.hint_sdcard_not_detected);
                }
                return;
            }

            // Snapshot and mode switch stay disabled until onSnapCompleted, or until onPause if
            // the self-timer is cancelled.
            mCamcorderFragment.enableSnapshot(false);
            mSwitchCamButton.setEnabled(false);

            mCamcorderFragment.setCaptureProgress(0);
            int continuousShots = mAppSettings.getCameraContinuousShots();
            int delayShooting = mAppSettings.getCameraDelayShooting();
            // With the delay off the burst fires at once. Otherwise the countdown label appears
            // and the timer drives the shot.
            if (delayShooting == AppSettings.CAMERA_DELAY_SHOOTING_OFF) {
                snapshot(continuousShots);

                playSound(mCameraFocusSoundId);
            } else {
                mDelayHint.setVisibility(View.VISIBLE);
                // delayShooting is multiplied by 1000 to match the 1000L first argument, e.g. a
                // setting of 3 becomes 3000.
                mDelayTimer.start(1000L, delayShooting * 1000);
            }

        }

        @Override
        public void onStartRecord() {
            Log.d(TAG, "onStartRecord");

            if (!mAllowCameraOperation) {
                Log.i(TAG, "record operation too frequency");
                if (!mSDHasError) {
                    CommonUtil.showToastDontStack(DualHandsRCActivity.this, R.string.hint_snapshot_too_frequency);
                } else {
                    CommonUtil.showToastDontStack(DualHandsRCActivity.this, R.string.hint_sdcard_not_detected);
                }
                return;
            }

            // Disabled until onRecordStarted re-enables it, which blocks double taps.
            mCamcorderFragment.enableRecord(false);
            startRecord();
        }

        @Override
        public void onStopRecord() {
            Log.d(TAG, "onStopRecord");

            if (!mAllowCameraOperation) {
                Log.i(TAG, "record operation too frequency");
                if (!mSDHasError) {
                    CommonUtil.showToastDontStack(DualHandsRCActivity.this, R.string.hint_snapshot_too_frequency);
                } else {
                    CommonUtil.showToastDontStack(DualHandsRCActivity.this, R.string.hint_sdcard_not_detected);
                }
                return;
            }

            // Disabled until onRecordStopped re-enables it, unless recording storage is low.
            mCamcorderFragment.enableRecord(false);
            stopRecord();
        }
    };
}
