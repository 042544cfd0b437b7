/*
 * Robolectric tests of SettingsFragment as it appears under MainActivity's settings tab.
 * openSettings builds the activity, drops any intents it started during setup, taps the tab and
 * returns the fragment from the wrapper's child manager. openEntry clicks a preference, takes the
 * intent that click started and builds SubSettingsActivity from it, so the sub-screen can be
 * driven directly. Stored choices are read back from the shared AppSettings singleton. The last
 * two tests depend on DroneTestSupport: one passes null to joinWifi, the other starts a
 * DroneStandIn on a temporary media folder and stops it in finally.
 */
package com.dalrorio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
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

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Gives each test a new directory for the drone's media, removed after the test.
     */
    @Rule
    public TemporaryFolder mMedia = new TemporaryFolder();

    private final AppSettings mSettings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @After
    public void tearDown() {
        // mController is set only by openSettings, so every test must call it before tearDown
        // runs.
        mController.pause().stop().destroy();
    }

    private SettingsFragment openSettings() {
        mSettings.setIsEntered("MainActivity", true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Clearing the started-activity queue means the next getNextStartedActivity returns only
        // what a preference click starts, not anything launched while the activity was being
        // built.
        shadowOf(mActivity).clearNextStartedActivities();
        mActivity.findViewById(R.id.navigation_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment wrap = mActivity.getSupportFragmentManager().findFragmentById(R.id.content);
        // SettingsFragment lives in the wrapper fragment's child manager, not in the activity's
        // manager.
        return (SettingsFragment) wrap.getChildFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    private SubSettingsActivity openEntry(SettingsFragment settings, String key) {
        settings.findPreference(key).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        // Building from the captured intent hands the sub-screen the extras the preference chose,
        // and idling afterwards lets its fragment finish attaching.
        SubSettingsActivity screen = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void cameraToneStoresBurstAndTimer() {
        // Storing the 5-shot preset before opening makes the checked radio button prove that the
        // screen reads the stored value.
        mSettings.setCameraContinuousShots(AppSettings.CAMERA_CONTINUOUS_SHOOTING_5PCS);
        SubSettingsActivity screen = openEntry(openSettings(), "pref_camera_tone_key");
        assertEquals("Camera", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals(R.id.camera_continuous_shot_5pics,
                ((RadioGroup) screen.findViewById(R.id.camera_continuous_shot_group)).getCheckedRadioButtonId());

        screen.findViewById(R.id.camera_continuous_shot_3pics).performClick();
        screen.findViewById(R.id.camera_time_lapse_10sec).performClick();
        // Each radio click is saved at once, with no confirm step: 3 shots and a 10-second delay.
        assertEquals(3, mSettings.getCameraContinuousShots());
        assertEquals(10, mSettings.getCameraDelayShooting());
    }

    @Test
    public void flyingSpeedStoresItsPercent() {
        SubSettingsActivity screen = openEntry(openSettings(), "pref_flying_speed_key");
        screen.findViewById(R.id.flying_speed_fast).performClick();
        assertEquals(AppSettings.SENSITIVITY_PERCENT_HIGH, mSettings.getSensitivityPercent());
        screen.findViewById(R.id.flying_speed_slow).performClick();
        assertEquals(AppSettings.SENSITIVITY_PERCENT_LOW, mSettings.getSensitivityPercent());
    }

    @Test
    public void droneFaceIsChosenFromItsList() {
        mSettings.setDroneFace(AppSettings.DRONE_FACE_FRONT);
        SettingsFragment settings = openSettings();
        ListPreference face = settings.findPreference("pref_drone_face_key");
        face.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ListPreference shows its choices in a dialog fragment under this tag in the fragment's
        // manager; performItemClick at position 1 picks the second entry.
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Position 1 maps to DRONE_FACE_BACK, and the summary is taken from the entries array at
        // that same index.
        assertEquals(AppSettings.DRONE_FACE_BACK, mSettings.getDroneFace());
        assertEquals(mActivity.getResources().getStringArray(R.array.pref_drone_face_entries)[1],
                face.getSummary().toString());
    }

    @Test
    public void showTipsTurnsAllTipsOffAndOn() {
        // Starting with all tips on makes the first click a switch-off.
        mSettings.setShowTip(AppSettings.SHOW_ALL_TIPS, true);
        SettingsFragment settings = openSettings();
        settings.findPreference("pref_show_tip_key").performClick();
        // Two separate tips are checked to show that the one preference turns every tip off, not
        // just a flag of its own.
        assertFalse(mSettings.isShowTip(AppSettings.SHOW_TIP_EASY_SINGLE_HAND));
        assertFalse(mSettings.isShowTip(AppSettings.SHOW_TIP_DUAL_HAND_JOYSTICK_MODE));
        settings.findPreference("pref_show_tip_key").performClick();
        assertTrue(mSettings.isShowTip(AppSettings.SHOW_ALL_TIPS));
    }

    @Test
    public void droneEntriesAskForTheDronesWifiFirst() {
        // Passing null to joinWifi sets up the case where no drone network is joined.
        DroneTestSupport.joinWifi(null);
        SettingsFragment settings = openSettings();
        settings.findPreference("pref_format_sdcard_key").performClick();
        // Without the drone's Wi-Fi no sub-screen starts; instead the hint appears in the
        // activity's event bar.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(mActivity.getString(R.string.hint_connect_drone),
                ((TextView) mActivity.findViewById(R.id.event_bar)).getText().toString());
    }

    @Test
    public void connectedTheFormatAndFirmwareEntriesOpenTheirScreens() throws Exception {
        DroneStandIn drone = DroneTestSupport.startDrone(DroneStandIn.Camera.MR100, mMedia.getRoot());
        try {
            SettingsFragment settings = openSettings();
            // Waits for the fragment's mIsWiFiConnected flag, because clicks made before it turns
            // true take the not-connected path tested above.
            Replies.waitFor(() -> settings.mIsWiFiConnected);

            settings.findPreference("pref_format_sdcard_key").performClick();
            assertEquals(SubSettingsActivity.FORMAT_SDCARD_FRAGMENT,
                    shadowOf(mActivity).getNextStartedActivity().getStringExtra(SubSettingsActivity.KEY_SUB_FRAGMENT));

            settings.findPreference("pref_check_fw_update_key").performClick();
            // The firmware screen starts only after the update check answers, so the test polls
            // with peek, which leaves the intent queued for the get below.
            Replies.waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
            Intent update = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(SubSettingsActivity.FIRMWARE_UPDATE_FRAGMENT,
                    update.getStringExtra(SubSettingsActivity.KEY_SUB_FRAGMENT));
            // The new version name travels in the KEY_SUB_EXTRAS bundle; the expected value is the
            // one this MR100 drone setup yields.
            assertEquals("ESMDA-1.1.0", update.getBundleExtra(SubSettingsActivity.KEY_SUB_EXTRAS)
                    .getString(FirmwareUpdateFragment.KEY_UPDATE_NEW_VERSION_NAME));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the drone running into
            // later tests.
            drone.stop();
        }
    }
}
