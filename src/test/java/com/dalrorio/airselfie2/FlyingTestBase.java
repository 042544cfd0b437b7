package com.dalrorio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.dalrorio.IPCameraManager.Replies;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.testing.DroneTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.function.Predicate;

import standin.drone.DroneStandIn;
import standin.drone.FlightSide;

/**
 * Runs the drone stand-in (MR100 camera) and opens a flying screen on it from the device tab's
 * button, with tips and first-use prompts already seen and the sticks at full sensitivity.
 */
abstract class FlyingTestBase<A extends FlyBaseActivity> {
    @Rule
    public TemporaryFolder mMedia = new TemporaryFolder();

    final Context mContext = RuntimeEnvironment.getApplication();
    final AppSettings mSettings = AppSettings.getInstance(mContext);
    DroneStandIn mDrone;
    A mActivity;
    private ActivityController<MainActivity> mMain;
    private ActivityController<A> mController;

    @Before
    public void setUp() throws Exception {
        mSettings.setIsEntered("MainActivity", true);
        mSettings.setShowTip(AppSettings.SHOW_ALL_TIPS, false);
        for (String prompt : new String[] {AppSettings.FIRST_IN_PROMPT_TAKEOFF_S, AppSettings.FIRST_IN_PROMPT_LAND_S,
                AppSettings.FIRST_IN_PROMPT_FLYING_SPEED_S, AppSettings.FIRST_IN_PROMPT_SHOT_S}) {
            mSettings.setFirstInPrompt(prompt, 1);
        }
        mSettings.setFirstInPrompt(AppSettings.FIRST_IN_PROMPT_FACE_TRACKING_S, 2);
        mSettings.setOperationMode(AppSettings.OPERATION_MODE_STICK);
        mSettings.setJoystickMode(AppSettings.JOYSTICK_MODE_AMERICA);
        mSettings.setSensitivityPercent(AppSettings.SENSITIVITY_PERCENT_HIGH);
        mSettings.setDroneFace(AppSettings.DRONE_FACE_FRONT);
        mSettings.setCameraContinuousShots(0);
        mSettings.setCameraDelayShooting(0);
        mSettings.setDevelopMode(false);
        mDrone = DroneTestSupport.startDrone(DroneStandIn.Camera.MR100, mMedia.getRoot());
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        if (mMain != null) {
            mMain.destroy();
        }
        mDrone.stop();
    }

    /** Gives the phone an accelerometer; the tilt controls register with it when they attach. */
    static void addAccelerometer(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Taps the device tab's mode button and opens the screen it starts, once the drone takes its
     * control frames.
     */
    A open(int modeButton, Class<A> screen) {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        View button = mMain.get().findViewById(modeButton);
        Replies.waitFor(() -> mMain.get().findViewById(R.id.connected_container).isShown() && button.isEnabled());
        button.performClick();
        Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
        mMain.pause().stop();
        mController = Robolectric.buildActivity(screen, intent).setup();
        mActivity = mController.get();
        Replies.waitFor(() -> mDrone.flight.lastFrame() != null);
        return mActivity;
    }

    ActivityController<A> controller() {
        return mController;
    }

    <V extends View> V view(int id) {
        return mActivity.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle(0);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Lays out the stick's surface as the platform does, then puts a finger on the stick and
     * pushes it far towards (dx, dy), holding it at the rim.
     */
    static void push(View stick, float dx, float dy) {
        shadowOf((SurfaceView) stick).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.TRANSLUCENT, 400, 400);
        touch(stick, MotionEvent.ACTION_DOWN, 100, 100);
        touch(stick, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
    }

    static void release(View view) {
        touch(view, MotionEvent.ACTION_UP, 100, 100);
    }

    /** Holds the take-off button for the app's long press and lets go. */
    void longPressTakeOff() {
        View takeOff = view(R.id.btn_take_off);
        Replies.waitFor(takeOff::isEnabled);
        touch(takeOff, MotionEvent.ACTION_DOWN, 10, 10);
        idle(2500);
        touch(takeOff, MotionEvent.ACTION_UP, 10, 10);
    }

    /**
     * Puts a finger on the take-off button, has the system cancel the touch, and waits out a long
     * press: the drone stays down.
     */
    void assertACancelledPressOnTakeOffDoesNotTakeOff() {
        View takeOff = view(R.id.btn_take_off);
        Replies.waitFor(takeOff::isEnabled);
        touch(takeOff, MotionEvent.ACTION_DOWN, 10, 10);
        touch(takeOff, MotionEvent.ACTION_CANCEL, 10, 10);
        idle(2500);
        assertEquals(mActivity.SWITCH_OFF, mActivity.mSwitchValue);
    }

    /** Takes off and waits until the screen, too, knows the drone is flying. */
    void takeOff() {
        longPressTakeOff();
        Replies.waitFor(() -> mDrone.flight.flight() == 6 && mActivity.mFlightStateMachine == 102);
    }

    /** Waits for the control frames reaching the drone to satisfy the check, and asserts it. */
    void assertFrame(String what, Predicate<FlightSide.Frame> check) {
        Replies.waitFor(() -> check.test(mDrone.flight.lastFrame()));
        assertTrue(what, check.test(mDrone.flight.lastFrame()));
    }

    /**
     * Waits for the camera to answer its first queries, then puts it in the mode (0 photo, 1
     * video) with the screen's switch button; the camera commander keeps its mode from earlier
     * screens.
     */
    void awaitCamera(int mode, int switchButton) {
        Replies.waitFor(() -> mActivity.mIsCameraInited && mActivity.mAllowCameraOperation);
        assertTrue(mActivity.mIsCameraInited && mActivity.mAllowCameraOperation);
        if (mActivity.mCurrentMode != mode) {
            click(switchButton);
            Replies.waitFor(() -> mActivity.mCurrentMode == mode && view(switchButton).isEnabled());
        }
        assertEquals(mode, mActivity.mCurrentMode);
    }

    /**
     * Fills the drone's card to 50 MB short of full, so that the screen turns recording off, then
     * frees it, so that recording comes back; the camera tells the card's space after a shot, and
     * the app reads it at the next.
     */
    void assertRecordingComesBackOnceTheCardHasRoomAgain(Runnable takePhoto) throws IOException {
        File filler = new File(mMedia.getRoot(), "filler");
        try (RandomAccessFile file = new RandomAccessFile(filler, "rw")) {
            file.setLength((8L << 30) - (50L << 20));
        }
        View record = view(R.id.record_btn);
        takePhoto.run();
        takePhoto.run();
        Replies.waitFor(() -> !record.isEnabled());
        assertFalse(record.isEnabled());

        assertTrue(filler.delete());
        takePhoto.run();
        takePhoto.run();
        Replies.waitFor(record::isEnabled);
        assertTrue(record.isEnabled());
    }

    int files(String folder) {
        File[] files = new File(mMedia.getRoot(), folder).listFiles(File::isFile);
        return files == null ? 0 : files.length;
    }

    static boolean near(float value, float expected) {
        return Math.abs(value - expected) < 0.01f;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
