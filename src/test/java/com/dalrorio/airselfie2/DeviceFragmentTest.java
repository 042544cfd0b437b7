/*
 * Drives MainActivity under Robolectric through its device screen. It covers the disconnected view
 * with the last Wi-Fi name, and the connected view against a running test drone, with mode buttons
 * behind tips, the firmware update button and the loss of the link. It also covers the logo taps
 * that toggle develop mode. start builds the activity after the test has set up the settings and
 * the network, and tearDown takes down the activity from start, so every test must call start.
 */
package com.dalrorio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import org.robolectric.RobolectricTestRunner;

import com.dalrorio.IPCameraManager.Replies;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.testing.DroneTestSupport;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {
    @Rule
    public TemporaryFolder mMedia = new TemporaryFolder();

    private final AppSettings mSettings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private MainActivity start() {
        // This is set before setup, which runs the activity up to resumed.
        mSettings.setIsEntered("MainActivity", true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs what the activity posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing leaves only activities started by the test's own clicks for
        // getNextStartedActivity to return.
        shadowOf(mController.get()).clearNextStartedActivities();
        return mController.get();
    }

    private static String startedClass(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void disconnectedShowsTheLastWifiAndHowToConnect() {
        DroneTestSupport.joinWifi(null);
        mSettings.setLastConnectedWifi("AirSelfie2_a1b2c3");
        MainActivity activity = start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnected_container).getVisibility());
        assertEquals("Last connected Wi-Fi: AirSelfie2_a1b2c3",
                ((TextView) activity.findViewById(R.id.conn_wifi)).getText().toString());

        View connect = activity.findViewById(R.id.connect_device);
        assertTrue(connect.isEnabled());
        connect.performClick();
        // The connect button opens the system Wi-Fi picker rather than a screen of the app.
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.how_to_connect).performClick();
        // The how-to-connect dialog carries the Wi-Fi animation image.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.wifi_animation) instanceof ImageView);
    }

    @Test
    public void connectedShowsTheDroneAndItsFlyingModesBehindTheirTips() throws Exception {
        DroneStandIn drone = DroneTestSupport.startDrone(DroneStandIn.Camera.MR100, mMedia.getRoot());
        // The finally block stops the drone even when an assertion fails; on the normal path stop
        // runs again there after the link-loss step.
        try {
            // With every tip on, the first tap on a mode opens its tip instead of the mode.
            mSettings.setShowTip(AppSettings.SHOW_ALL_TIPS, true);
            MainActivity activity = start();
            View connected = activity.findViewById(R.id.connected_container);
            Replies.waitFor(() -> connected.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, connected.getVisibility());
            ImageView droneImage = activity.findViewById(R.id.drone_img);
            assertEquals(R.drawable.img_airselfie2, shadowOf(droneImage.getDrawable()).getCreatedFromResId());

            // the first tap on a mode shows its tip, whose button opens the mode
            activity.findViewById(R.id.goto_easy_mode).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment tip = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tip_easy_single_hand");
            // Ticking tip_checked before the button saves the tip as not to be shown again, which
            // the last assertion below reads back.
            tip.getView().findViewById(R.id.tip_checked).performClick();
            tip.getView().findViewById(R.id.tip_button).performClick();
            Intent single = shadowOf(activity).getNextStartedActivity();
            assertEquals(SingleHandRCActivity.class.getName(), single.getComponent().getClassName());
            // Easy mode opens SingleHandRCActivity with extra 0; medium mode, below, gives 1.
            assertEquals(0, single.getIntExtra("single_hand_mode", -1));
            assertFalse(mSettings.isShowTip(AppSettings.SHOW_TIP_EASY_SINGLE_HAND));

            // a tip not to show again leaves the way open
            activity.findViewById(R.id.goto_easy_mode).performClick();
            assertEquals(SingleHandRCActivity.class.getName(), startedClass(activity));
            // Turning all tips off lets medium and expert open their screens on the first tap.
            mSettings.setShowTip(AppSettings.SHOW_ALL_TIPS, false);
            activity.findViewById(R.id.goto_medium_mode).performClick();
            assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("single_hand_mode", -1));
            activity.findViewById(R.id.goto_expert_mode).performClick();
            assertEquals(DualHandsRCActivity.class.getName(), startedClass(activity));

            // the drone's firmware is older than the bundled update
            View update = activity.findViewById(R.id.device_update_button);
            // The button is not shown at once, so the test waits until it is.
            Replies.waitFor(update::isShown);
            update.performClick();
            Intent updateScreen = shadowOf(activity).getNextStartedActivity();
            assertEquals("firmware_update_fragment", updateScreen.getStringExtra(SubSettingsActivity.KEY_SUB_FRAGMENT));
            assertEquals("ESMDA-1.1.0", updateScreen.getBundleExtra(SubSettingsActivity.KEY_SUB_EXTRAS)
                    .getString(FirmwareUpdateFragment.KEY_UPDATE_NEW_VERSION_NAME));

            // five silent seconds mean the link is lost
            drone.stop();
            // The real sleep lets the drone's shutdown take effect; six seconds of looper time
            // then pass the five-second silence.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnected_container).getVisibility());
            assertEquals(View.GONE, connected.getVisibility());
            assertEquals("Last connected Wi-Fi: AirSelfie2_a1b2c3",
                    ((TextView) activity.findViewById(R.id.conn_wifi)).getText().toString());
        } finally {
            drone.stop();
        }
    }

    @Test
    public void quickLogoTapsToggleDevelopModeAndAPauseCountsAgain() {
        // Develop mode starts off so each toggle can be checked.
        mSettings.setDevelopMode(false);
        MainActivity activity = start();
        View logo = activity.findViewById(R.id.small_logo);

        for (int i = 0; i < 3; i++) logo.performClick();
        // Three taps, then a three-second pause: the pause resets the count, so the next five taps
        // leave develop mode off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (int i = 0; i < 5; i++) logo.performClick();
        assertFalse(mSettings.isDevelopMode());

        // after five taps the next one toggles
        logo.performClick();
        assertTrue(mSettings.isDevelopMode());
        // Six more taps toggle it back: five to count and the sixth to flip.
        for (int i = 0; i < 6; i++) logo.performClick();
        assertFalse(mSettings.isDevelopMode());
    }
}
