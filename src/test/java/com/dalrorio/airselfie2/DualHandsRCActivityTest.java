/*
 * Drives DualHandsRCActivity under Robolectric against the drone that DroneTestSupport starts in
 * FlyingTestBase.setUp. Each test opens the screen from the device tab's expert-mode button, then
 * acts through touches, clicks and main-looper time (idle). It reads the results from the drone's
 * last control frame, from mSettings, from the screen's views and from the media folder that backs
 * the drone's card. Tests that need the drone in the air first call takeOff or longPressTakeOff.
 * Tests that use camera buttons first call awaitCamera.
 */
package com.dalrorio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.dalrorio.IPCameraManager.Replies;
import com.dalrorio.rc.SensorControlFragment;
import com.dalrorio.rtvplayer.RTVPlayer;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.utils.DelayTimer;
import com.dalrorio.utils.FlightRecord;
import com.dalrorio.widget.EventBar;
import com.dalrorio.widget.TossHintFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class DualHandsRCActivityTest extends FlyingTestBase<DualHandsRCActivity> {

    /**
     * Opens the screen through the device tab's goto_expert_mode button; the base class also keeps
     * the result in mActivity and waits until the drone has a control frame.
     */
    private DualHandsRCActivity open() {
        return open(R.id.goto_expert_mode, DualHandsRCActivity.class);
    }

    @Test
    public void twoSticksFlyTheDrone() {
        open();
        // "J Mode" is the label for OPERATION_MODE_STICK, which setUp stores before every test.
        assertEquals("J Mode", ((TextView) view(R.id.switch_mode_rc)).getText().toString());
        View left = view(R.id.joyStickView1);
        View right = view(R.id.joyStickView2);

        // Screen y grows downwards, so a dy of -1000 pushes the left stick far up, well past the
        // rim of the 400 px surface that push lays out; with SENSITIVITY_PERCENT_HIGH from setUp,
        // full deflection reads as 1 in the frame.
        push(left, 0, -1000);
        push(right, 1000, 0);
        assertFrame("throttle up, aileron right", f -> f.thr == 1 && f.ail == 1 && f.ele == 0 && f.rud == 0);

        // Lifting the left stick must drop throttle back to 0 while the right stick, moved
        // straight down (dy +1000), gives full elevator and no aileron.
        release(left);
        push(right, 0, 1000);
        assertFrame("elevator back only", f -> f.thr == 0 && f.ail == 0 && f.ele == 1);
        release(right);
        // With both sticks lifted, the frames must return to zero on every checked axis.
        assertFrame("sticks centred", f -> f.thr == 0 && f.ele == 0);
    }

    @Test
    public void tiltModeSteersOnlyWhileTheHintIsHeld() {
        // The accelerometer has to exist before the screen opens, or the tilt controls find no
        // sensor to register with.
        addAccelerometer(mContext);
        open();
        // Clicking the mode button switches to tilt control: the label changes, the sensor
        // operation mode is stored in AppSettings, and a SensorControlFragment takes the
        // control_fragment slot.
        click(R.id.switch_mode_rc);
        assertEquals("M Mode", ((TextView) view(R.id.switch_mode_rc)).getText().toString());
        assertEquals(AppSettings.OPERATION_MODE_SENSOR, mSettings.getOperationMode());
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.control_fragment)
                instanceof SensorControlFragment);

        SensorManager sensors = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Feeds one accelerometer reading to every registered listener; the frames only reflect it
        // once a finger is on the motion hint.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {9f, -9f, 0f}).build());
        View hint = view(R.id.motion_hint);
        // Pressing the hint starts steering from the last reading, which gives full elevator and
        // full left aileron here.
        touch(hint, MotionEvent.ACTION_DOWN, 10, 10);
        assertFrame("tilted forward and left", f -> f.ele == 1 && f.ail == -1);
        touch(hint, MotionEvent.ACTION_UP, 10, 10);
        assertFrame("hint let go", f -> f.ele == 0 && f.ail == 0);
        // After the finger lifts, the axes go back to zero and the hint shows its press-to-control
        // text again.
        assertEquals(mActivity.getString(R.string.rc_press_to_control), ((TextView) hint).getText().toString());
    }

    @Test
    public void tiltModeStopsSteeringWhenTheHoldIsCancelled() {
        addAccelerometer(mContext);
        open();
        click(R.id.switch_mode_rc);
        SensorManager sensors = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {9f, -9f, 0f}).build());
        View hint = view(R.id.motion_hint);
        touch(hint, MotionEvent.ACTION_DOWN, 10, 10);
        assertFrame("tilted forward and left", f -> f.ele == 1 && f.ail == -1);
        // ACTION_CANCEL, sent when the system takes the touch away, must end steering just as
        // ACTION_UP does.
        touch(hint, MotionEvent.ACTION_CANCEL, 10, 10);
        assertFrame("hold cancelled", f -> f.ele == 0 && f.ail == 0);
    }

    @Test
    public void flyingSpeedPanelScalesTheSticks() {
        open();
        // The first click shows the speed panel and the slow option stores the low sensitivity;
        // the second click hides the panel, and idle(300) lets its delayed hiding run before the
        // visibility is read.
        click(R.id.flying_speed);
        assertEquals(View.VISIBLE, view(R.id.flying_speed_frame).getVisibility());
        click(R.id.flying_speed_slow);
        assertEquals(AppSettings.SENSITIVITY_PERCENT_LOW, mSettings.getSensitivityPercent());
        click(R.id.flying_speed);
        idle(300);
        assertEquals(View.GONE, view(R.id.flying_speed_frame).getVisibility());

        push(view(R.id.joyStickView1), 0, -1000);
        // The same full push that gives thr 1 at high sensitivity must give thr 0.5 after the slow
        // setting.
        assertFrame("half throttle", f -> f.thr == 0.5f);
    }

    @Test
    public void joystickModeTipShowsUntilToldNotTo() {
        // setUp turns every tip off through SHOW_ALL_TIPS, so this one is switched back on before
        // opening to make the screen show its dialog.
        mSettings.setShowTip(AppSettings.SHOW_TIP_DUAL_HAND_JOYSTICK_MODE, true);
        open();
        DialogFragment tip = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("tip_dual_hand_joystick_mode");
        // Ticking the check box and then pressing the button must both dismiss the dialog and
        // store that the tip is not to be shown again; idle(0) runs the pending dismissal.
        tip.getView().findViewById(R.id.tip_checked).performClick();
        tip.getView().findViewById(R.id.tip_button).performClick();
        idle(0);
        assertFalse(tip.isAdded());
        assertFalse(mSettings.isShowTip(AppSettings.SHOW_TIP_DUAL_HAND_JOYSTICK_MODE));
    }

    @Test
    public void longPressTakesOffWithTheTossCountdownAndLandsLeavingAFlightRecord() throws Exception {
        open();
        View takeOff = view(R.id.btn_take_off);
        ImageView battery = view(R.id.level_bat_img);
        // The first flight status enables the button, then reports the motors off, which ends any
        // hint: the press waits for that report, which also sets the battery level.
        Replies.waitFor(() -> takeOff.isEnabled() && battery.getDrawable().getLevel() > 0);
        TossHintFragment toss = (TossHintFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.toss_hint);
        // While the button is held, the toss countdown steps through its indicators: at 1500 ms
        // the second is lit and the third is not yet.
        touch(takeOff, MotionEvent.ACTION_DOWN, 10, 10);
        idle(1500);
        assertTrue(toss.isShowing());
        assertTrue(toss.getView().findViewById(R.id.indicator2).isEnabled());
        assertFalse(toss.getView().findViewById(R.id.indicator3).isEnabled());
        idle(1000);
        // Letting go after 2500 ms in all, the same hold as longPressTakeOff, must turn the motors
        // on.
        touch(takeOff, MotionEvent.ACTION_UP, 10, 10);
        assertFrame("motors on", f -> f.motorsOn);
        // Waits for the same drone and screen states that takeOff waits for, so the screen counts
        // as flying before the next press.
        Replies.waitFor(() -> mDrone.flight.flight() == 6 && mActivity.mFlightStateMachine == 102);

        // A second long press while flying asks for landing, and the drone and the switch must
        // both return to off.
        longPressTakeOff();
        assertFrame("landing asked", f -> f.landing);
        Replies.waitFor(() -> mDrone.flight.flight() == 0 && mActivity.mSwitchValue == mActivity.SWITCH_OFF);

        // Finishing the flight leaves exactly one file in the flightRecord folder under external
        // storage; it is a zip with non-empty RC data and an events log that lists the landing
        // event followed by four spaces and "added".
        File records = new File(Environment.getExternalStorageDirectory(),
                mActivity.getString(R.string.custom_name) + "/flightRecord");
        Replies.waitFor(() -> records.listFiles(File::isFile).length == 1);
        try (ZipFile zip = new ZipFile(records.listFiles(File::isFile)[0])) {
            assertTrue(zip.getEntry(FlightRecord.RC_DATA_FILE).getSize() > 0);
            String events = new String(zip.getInputStream(zip.getEntry(FlightRecord.EVENTS_FILE)).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(events, events.contains(mActivity.getString(R.string.rc_landing) + "    added"));
        }
    }

    @Test
    public void emergencyStopCutsTheMotorsAtOnce() {
        open();
        // takeOff returns only once both the drone and the screen report flight, so the stop is
        // sent from the flying state.
        takeOff();
        // The very next frames must have the motors off, and the drone's flight value then falls
        // to 0.
        click(R.id.btn_emergency_stop);
        assertFrame("motors off", f -> !f.motorsOn);
        Replies.waitFor(() -> mDrone.flight.flight() == 0);
        assertEquals(0, mDrone.flight.flight());
    }

    @Test
    public void liveVideoPlaysWhileTheScreenIsInFront() {
        open();
        // The player is a private field, so reflection reads it; playback starts on its own once
        // the screen is up.
        RTVPlayer player = ReflectionHelpers.getField(mActivity, "mRTVPlayer");
        Replies.waitFor(player::isPlaying);
        assertTrue(player.isPlaying());
        // Pausing must stop playback at once, with no waiting, while resuming restarts it only
        // after some delay, hence the waitFor.
        controller().pause();
        assertFalse(player.isPlaying());
        controller().resume();
        Replies.waitFor(player::isPlaying);
        assertTrue(player.isPlaying());
    }

    @Test
    public void cameraTonePanelSetsATimedBurst() {
        open();
        // Puts the camera in photo mode (0), since the burst and delay set here apply to
        // snapshots.
        awaitCamera(0, R.id.switch_mode_cam);
        click(R.id.btn_camera_tone);
        click(R.id.camera_continuous_shot_3pics);
        click(R.id.camera_time_lapse_3sec);
        // The two panel options are stored at once as 3 shots and a 3 s delay.
        assertEquals(3, mSettings.getCameraContinuousShots());
        assertEquals(3, mSettings.getCameraDelayShooting());
        click(R.id.btn_camera_tone);
        idle(300);
        assertEquals(View.GONE, view(R.id.camera_tone_frame).getVisibility());

        // The delay shows as a countdown in delay_hint: "3" at the click, "2" after 1100 ms with
        // no photo saved yet, and hidden by 3300 ms; once the button is enabled again, three
        // photos are in the photo folder.
        click(R.id.snapshot);
        TextView countdown = view(R.id.delay_hint);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("3", countdown.getText().toString());
        idle(1100);
        assertEquals("2", countdown.getText().toString());
        assertEquals(0, files("photo"));
        idle(2200);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        Replies.waitFor(() -> view(R.id.snapshot).isEnabled());
        assertEquals(3, files("photo"));
    }

    @Test
    public void videoModeRecordsWithItsTimer() {
        open();
        awaitCamera(0, R.id.switch_mode_cam);
        // Switching to video mode (1) hides the camera tone button, and the record toggle appears
        // once the camera has changed mode.
        click(R.id.switch_mode_cam);
        ToggleButton record = view(R.id.record_btn);
        Replies.waitFor(record::isShown);
        assertEquals(1, mActivity.mCurrentMode);
        assertEquals(View.INVISIBLE, view(R.id.btn_camera_tone).getVisibility());

        // The record toggle is driven by a down/up touch pair; checking it waits until the
        // recording has started.
        touch(record, MotionEvent.ACTION_DOWN, 10, 10);
        touch(record, MotionEvent.ACTION_UP, 10, 10);
        Replies.waitFor(record::isChecked);
        // About 2.1 s into recording, the timer must read "00:02".
        idle(2100);
        assertEquals("00:02", ((TextView) view(R.id.rec_time)).getText().toString());

        // A second tap stops the recording, and the camera then saves exactly one video file.
        touch(record, MotionEvent.ACTION_DOWN, 10, 10);
        touch(record, MotionEvent.ACTION_UP, 10, 10);
        Replies.waitFor(() -> !record.isChecked());
        Replies.waitFor(() -> files("video") == 1);
        assertEquals(1, files("video"));
    }

    @Test
    public void telemetryFillsTheStatusBarAndRaisesBatteryWarnings() {
        open();
        ImageView battery = view(R.id.level_bat_img);
        ImageView signal = view(R.id.level_rc_img);
        ImageView card = view(R.id.level_sd_space_img);
        // The first telemetry gives battery level 6 and signal level 5, while the card image stays
        // at 0.
        Replies.waitFor(() -> battery.getDrawable().getLevel() == 6 && signal.getDrawable().getLevel() == 5);
        assertEquals(6, battery.getDrawable().getLevel());
        assertEquals(5, signal.getDrawable().getLevel());
        assertEquals(0, card.getDrawable().getLevel());

        EventBar events = view(R.id.event_bar);
        // A battery value of 30 moves the image to level 2 with a low-battery event, and 15 moves
        // it to level 1 with the critical text; the bar still holds a single event, so the
        // critical warning takes the low one's place instead of adding to it.
        mDrone.flight.setBattery(30);
        Replies.waitFor(() -> battery.getDrawable().getLevel() == 2);
        assertEquals(mActivity.getString(R.string.rc_low_battery), events.getText().toString());
        mDrone.flight.setBattery(15);
        Replies.waitFor(() -> battery.getDrawable().getLevel() == 1);
        assertEquals(mActivity.getString(R.string.rc_critical_low_battery), events.getText().toString());
        assertEquals(1, events.getEvents().size());
    }

    @Test
    public void galleryOpensOnlyWithTheMotorsOff() {
        open();
        takeOff();
        // While the motors run, the gallery button only shows the motor-on toast and the screen
        // stays open.
        click(R.id.recent_photo);
        assertFalse(mActivity.isFinishing());
        assertEquals(mActivity.getString(R.string.rc_exit_motor_on), ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.my_toast_text)).getText().toString());

        click(R.id.btn_emergency_stop);
        // Once the motors are stopped, the same button starts MainActivity on its Gallery fragment
        // and finishes this screen.
        click(R.id.recent_photo);
        Intent gallery = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("Gallery", gallery.getStringExtra("current_fragment"));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void aCancelledPressOnTakeOffDoesNotTakeOff() {
        open();
        // Uses the shared check from FlyingTestBase: a touch cancelled by the system must not
        // count as a long press.
        assertACancelledPressOnTakeOffDoesNotTakeOff();
    }

    @Test
    public void recordingComesBackOnceTheCardHasRoomAgain() throws Exception {
        open();
        awaitCamera(0, R.id.switch_mode_cam);
        // Photo mode is needed because the shared check takes its shots with this screen's
        // snapshot button.
        assertRecordingComesBackOnceTheCardHasRoomAgain(this::takePhoto);
    }

    /** Takes a photo with the snapshot button and waits until the camera takes the next one. */
    private void takePhoto() {
        click(R.id.snapshot);
        // The next shot may be taken only once the snapshot button is enabled again and the screen
        // allows camera operation; the card-space check relies on each shot finishing in turn.
        Replies.waitFor(() -> view(R.id.snapshot).isEnabled() && mActivity.mAllowCameraOperation);
    }

    @Test
    public void aCancelledDragCentresTheStick() {
        open();
        View left = view(R.id.joyStickView1);
        push(left, 0, -1000);
        assertFrame("throttle up", f -> f.thr == 1);
        // A cancelled drag must centre the stick the same way as lifting the finger does.
        touch(left, MotionEvent.ACTION_CANCEL, 100, 100);
        assertFrame("stick centred", f -> f.thr == 0);
    }

    @Test
    public void aClosedTakeOffConfirmationStopsItsShine() {
        open();
        // Builds the confirmation dialog directly on the screen, and idle(100) lets the slider
        // queue its shine on its private handler.
        ConfirmTakeOffDialog dialog = new ConfirmTakeOffDialog(mActivity);
        dialog.show();
        idle(100);
        Handler shine = ReflectionHelpers.getField(dialog.findViewById(R.id.confirm_slider), "mHandler");
        dialog.dismiss();
        idle(200);
        // Once dismissed and after 200 ms more, the handler must hold no message with what 1.
        assertFalse(shine.hasMessages(1));
    }

    @Test
    public void aRestartedPhotoTimerCountsDownOnce() {
        open();
        // Restarts the private delay timer 500 ms into its first run; 1600 ms after the restart
        // the hint must read "2". The first run would already be 2100 ms old at that point, so a
        // single countdown from the restart is expected.
        DelayTimer timer = ReflectionHelpers.getField(mActivity, "mDelayTimer");
        TextView countdown = view(R.id.delay_hint);
        timer.start(1000L, 3000L);
        idle(500);
        timer.start(1000L, 3000L);
        idle(1600);
        assertEquals("2", countdown.getText().toString());
    }
}
