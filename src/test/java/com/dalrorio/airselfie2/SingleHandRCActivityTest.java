/*
 * Tests of SingleHandRCActivity built on FlyingTestBase, whose open, view, touch, push, release,
 * takeOff, idle, awaitCamera, files and assertFrame helpers, and whose mDrone, mSettings,
 * mActivity and mContext fields, it uses throughout. Each test opens the activity through a
 * main-screen mode button, easy or medium, then presses controls. It checks the frames sent to the
 * drone through predicates over their thr, rud, ail, ele and turn fields. Other tests cover taking
 * photos, weak-signal warnings, the first-use prompt, pausing during a shot countdown, the event
 * bar and vibration cancelling.
 */
package com.dalrorio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.dalrorio.IPCameraManager.Replies;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.widget.EventBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;


@RunWith(RobolectricTestRunner.class)
public class SingleHandRCActivityTest extends FlyingTestBase<SingleHandRCActivity> {

    @Test
    public void selfieButtonsHoldTheirPresetWhilePressed() {
        // The easy mode opens the button layout, where each button holds a fixed preset while
        // pressed.
        open(R.id.goto_easy_mode, SingleHandRCActivity.class);
        View up = view(R.id.btn_up);
        View turnLeft = view(R.id.btn_turn_left);
        // Two held buttons combine in one frame: up gives thr 1 and turn-left gives rud near -0.8.
        touch(up, MotionEvent.ACTION_DOWN, 10, 10);
        touch(turnLeft, MotionEvent.ACTION_DOWN, 10, 10);
        assertFrame("climbing, turning left", f -> f.thr == 1 && near(f.rud, -0.8f));
        // While up is held the opposite down button is disabled; it comes back once up is
        // released.
        assertFalse(view(R.id.btn_down).isEnabled());

        touch(up, MotionEvent.ACTION_UP, 10, 10);
        touch(turnLeft, MotionEvent.ACTION_UP, 10, 10);
        assertFrame("buttons let go", f -> f.thr == 0 && f.rud == 0);
        assertTrue(view(R.id.btn_down).isEnabled());
    }

    @Test
    public void aCancelledHoldLetsTheButtonGo() {
        open(R.id.goto_easy_mode, SingleHandRCActivity.class);
        View forward = view(R.id.btn_forward);
        touch(forward, MotionEvent.ACTION_DOWN, 10, 10);
        assertFrame("forward", f -> f.ele != 0);

        // Android sends ACTION_CANCEL when a gesture is taken away, and it must release the button
        // like ACTION_UP, or ele would stay nonzero and backward disabled.
        touch(forward, MotionEvent.ACTION_CANCEL, 10, 10);
        assertFrame("hold cancelled", f -> f.ele == 0);
        assertTrue(view(R.id.btn_backward).isEnabled());
    }

    @Test
    public void motionStickTiltsWhileHeldAndADoubleTapTurnsTheDrone() {
        // The accelerometer is added before opening so the activity finds it when it registers for
        // sensors.
        addAccelerometer(mContext);
        open(R.id.goto_medium_mode, SingleHandRCActivity.class);
        SensorManager sensors = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Feeds one reading of (-9, 9, 0) before the stick is touched; with the stick held, this
        // reading shows up as ail 1 and ele 1.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {-9f, 9f, 0f}).build());
        View stick = view(R.id.joyStickView);
        // Pushing 1000 pixels up pins the stick at the top, giving thr 1.
        push(stick, 0, -1000);
        assertFrame("climbing and tilted", f -> f.thr == 1 && f.ail == 1 && f.ele == 1);
        release(stick);
        assertFrame("stick let go", f -> f.thr == 0 && f.ail == 0 && f.ele == 0);

        // The drone must be airborne for a double tap to ask for a turn; the two taps are 100 ms
        // apart, and idle(0) then runs posted work so the frame carries turn.
        takeOff();
        touch(stick, MotionEvent.ACTION_DOWN, 100, 100);
        touch(stick, MotionEvent.ACTION_UP, 100, 100);
        idle(100);
        touch(stick, MotionEvent.ACTION_DOWN, 100, 100);
        touch(stick, MotionEvent.ACTION_UP, 100, 100);
        idle(0);
        assertFrame("turn asked", f -> f.turn);
        // The stored face flips to back only after the turn is handled, so the test waits for it.
        Replies.waitFor(() -> mSettings.getDroneFace() == AppSettings.DRONE_FACE_BACK);
        assertEquals(AppSettings.DRONE_FACE_BACK, mSettings.getDroneFace());
    }

    @Test
    public void tapOnTheVideoTakesAPhoto() {
        open(R.id.goto_medium_mode, SingleHandRCActivity.class);
        awaitCamera(0, R.id.switch_mode);
        SurfaceView video = view(R.id.video_view);
        // Clicking the video starts a photo and makes the view unclickable until the shot
        // finishes; the test waits for it to turn clickable again, then expects exactly one photo
        // file.
        video.performClick();
        assertFalse(video.isClickable());
        Replies.waitFor(video::isClickable);
        assertEquals(1, files("photo"));
    }

    @Test
    public void weakSignalLowersTheSignalLevelAndWarns() {
        open(R.id.goto_medium_mode, SingleHandRCActivity.class);
        ImageView signal = view(R.id.level_rc_img);
        EventBar events = view(R.id.event_bar);
        // An RSSI of -85 must drop the signal drawable to level 1 and put the weak-signal text in
        // the event bar; both follow the drone's report, so the test waits.
        mDrone.mr100.setRssi(-85);
        Replies.waitFor(() -> signal.getDrawable().getLevel() == 1);
        assertEquals(1, signal.getDrawable().getLevel());
        assertEquals(mActivity.getString(R.string.rc_weak_signal), events.getText().toString());
    }

    @Test
    public void firstUsePromptStepsThroughItsHints() {
        for (String prompt : new String[] {AppSettings.FIRST_IN_PROMPT_TAKEOFF_S, AppSettings.FIRST_IN_PROMPT_LAND_S,
                AppSettings.FIRST_IN_PROMPT_FLYING_SPEED_S, AppSettings.FIRST_IN_PROMPT_SHOT_S}) {
            // Setting each prompt's count to 0 makes the dialog show all four hints on this open.
            mSettings.setFirstInPrompt(prompt, 0);
        }
        open(R.id.goto_medium_mode, SingleHandRCActivity.class);
        DialogFragment prompt = (DialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag("SingleHandFirstInPrompt");
        View next = prompt.getView().findViewById(R.id.first_in_prompt_button);
        for (int group : new int[] {R.id.first_in_prompt_takeoff_group, R.id.first_in_prompt_land_group,
                R.id.first_in_prompt_flying_speed_group, R.id.first_in_prompt_shot_group}) {
            assertEquals(View.VISIBLE, prompt.getView().findViewById(group).getVisibility());
            next.performClick();
            assertEquals(View.INVISIBLE, prompt.getView().findViewById(group).getVisibility());
        }
        // After the last step the shot prompt is no longer due, and idling lets the dialog's
        // removal complete.
        assertFalse(mSettings.isShowFirstInPrompt(AppSettings.FIRST_IN_PROMPT_SHOT_S, 1));
        idle(0);
        assertFalse(prompt.isAdded());
    }

    @Test
    public void aCancelledPressOnTakeOffDoesNotTakeOff() {
        open(R.id.goto_medium_mode, SingleHandRCActivity.class);
        assertACancelledPressOnTakeOffDoesNotTakeOff();
    }

    @Test
    public void recordingComesBackOnceTheCardHasRoomAgain() throws Exception {
        open(R.id.goto_medium_mode, SingleHandRCActivity.class);
        awaitCamera(0, R.id.switch_mode);
        // The shared check takes a method reference and uses takePhoto each time it needs a shot.
        assertRecordingComesBackOnceTheCardHasRoomAgain(this::takePhoto);
    }

    @Test
    public void pausingDuringTheShotCountdownGivesTheControlsBack() {
        // A 3-second delay makes a click start a countdown, which the pause then interrupts.
        mSettings.setCameraDelayShooting(3);
        open(R.id.goto_medium_mode, SingleHandRCActivity.class);
        awaitCamera(0, R.id.switch_mode);
        SurfaceView video = view(R.id.video_view);
        video.performClick();
        assertEquals(View.VISIBLE, view(R.id.delay_hint).getVisibility());
        // Pausing and resuming mid-countdown must cancel it: the hint is hidden again and both the
        // video and the mode switch accept input.
        controller().pause();
        controller().resume();
        assertEquals(View.INVISIBLE, view(R.id.delay_hint).getVisibility());
        assertTrue(video.isClickable() && view(R.id.switch_mode).isEnabled());
    }

    /** Taps the video for a photo and waits until the camera takes the next one. */
    private void takePhoto() {
        SurfaceView video = view(R.id.video_view);
        video.performClick();
        // Both flags must be true: the view clickable again and mAllowCameraOperation set, so the
        // next photo is not refused.
        Replies.waitFor(() -> video.isClickable() && mActivity.mAllowCameraOperation);
    }

    @Test
    public void eventsAddedBeforeTheirListIsShownReachTheBar() {
        open(R.id.goto_medium_mode, SingleHandRCActivity.class);
        EventBar events = view(R.id.event_bar);
        String weak = mActivity.getString(R.string.rc_weak_signal);
        // A new list fragment is created before the event is added; the event must still reach the
        // bar's text.
        events.newListFragment();
        events.addEvent(new EventBar.EventItem(weak, EventBar.LEVEL_WARN));
        assertEquals(weak, events.getText().toString());
    }

    @Test
    public void aHeldVibrationCancelledByAnEqualPatternStaysOff() {
        open(R.id.goto_medium_mode, SingleHandRCActivity.class);
        // Two patterns are held at once. The first cancel uses a clone, so matching is by the
        // pattern's contents, not its reference. After both cancels the vibrator must be off.
        mActivity.vibrate(FlyBaseActivity.LOW_BATTERY_PATTERN);
        mActivity.vibrate(FlyBaseActivity.RC_WEAK_PATTERN);
        mActivity.vibrateCancel(FlyBaseActivity.LOW_BATTERY_PATTERN.clone());
        mActivity.vibrateCancel(FlyBaseActivity.RC_WEAK_PATTERN);
        assertFalse(shadowOf((Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
