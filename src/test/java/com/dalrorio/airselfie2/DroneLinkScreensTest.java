/*
 * Each test opens a screen against a test drone that setUp starts with the MR100 camera. It waits,
 * through DroneTestSupport.await, until the screen shows what the drone holds or the drone sees
 * the command. Every test must assign screen, since tearDown destroys it before stopping the
 * drone.
 */
package com.dalrorio.airselfie2;

import static com.dalrorio.testing.DroneTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalrorio.testing.DroneTestSupport;
import com.dalrorio.utils.CommonUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.drone.DroneStandIn;
import standin.drone.FlightSide;

/** The screens whose jobs go to the drone's flight side, against the drone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkScreensTest {
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    private DroneStandIn drone;
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception {
        drone = DroneTestSupport.startDrone(DroneStandIn.Camera.MR100, media.getRoot());
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        drone.stop();
    }

    /**
     * Builds SubSettingsActivity up to resumed with the fragment key, and keeps its controller in
     * screen for tearDown.
     */
    private Activity subSettings(String fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubSettingsActivity.class)
                .putExtra(SubSettingsActivity.KEY_SUB_FRAGMENT, fragment);
        screen = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup();
        return screen.get();
    }

    @Test
    public void aboutDroneShowsTheDroneItsFirmwareSerialAndFreeSpace() throws Exception {
        File photo = new File(media.getRoot(), "photo/IMG_0001.jpg");
        photo.getParentFile().mkdirs();
        // 3 << 20 is 3,145,728 bytes, or 3 MB, so the free space expected below is 8192 − 3 = 8189
        // MB.
        Files.write(photo.toPath(), new byte[3 << 20]); // of the card's 8192 MB
        Activity activity = subSettings(SubSettingsActivity.ABOUT_DRONE_FRAGMENT);
        TextView firmware = activity.findViewById(R.id.firmware_version_value);
        TextView serial = activity.findViewById(R.id.sn_value);
        TextView free = activity.findViewById(R.id.storage_value);

        // The firmware field shows the first comma-separated part of FlightSide.VERSION; the wait
        // ends only when all three fields match.
        await(() -> FlightSide.VERSION.startsWith(firmware.getText() + ",")
                && FlightSide.SERIAL.contentEquals(serial.getText())
                && CommonUtil.storageMBFormatter(8189).contentEquals(free.getText()), 30);
        assertEquals("AirSelfie2", ((TextView) activity.findViewById(R.id.name_value)).getText().toString());
    }

    @Test
    public void gyroCalibrationRunsToItsCompletedDialogOnEitherCamera() throws Exception {
        calibrateGyro();
        // The MR100 screen and drone are torn down by hand before a Novatek drone starts, and
        // tearDown then handles the second pair.
        screen.pause().stop().destroy();
        drone.stop();
        drone = DroneTestSupport.startDrone(DroneStandIn.Camera.NOVATEK, media.getRoot());
        calibrateGyro();
    }

    private void calibrateGyro() throws Exception {
        // The dialog from before the click is kept so that a completed dialog from the first run
        // cannot satisfy the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Activity activity = subSettings(SubSettingsActivity.GYRO_CALIBRATION_FRAGMENT);
        View button = activity.findViewById(R.id.calibration_button);
        // The wait lasts until the button is enabled. After the click, completion is a new alert
        // dialog with the completed message.
        await(button::isEnabled, 30);

        button.performClick();
        String completed = activity.getString(R.string.gyro_calibration_completed);
        await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog != before && completed.contentEquals(shadowOf(dialog).getMessage());
        }, 30);
    }

    @Test
    public void findMyDroneReachesTheDroneAsControlMode32() throws Exception {
        // MainActivity is built directly here, and its controller is stored so that tearDown can
        // destroy it.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        View find = screen.get().findViewById(R.id.find_my_drone);
        await(() -> find.isEnabled() && find.getVisibility() == View.VISIBLE, 30);

        find.performClick();
        // Clicking the dialog's positive button confirms the request.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        // The drone's flight side must record control mode 32 within the shorter wait.
        await(() -> drone.flight.controlMode() == 32, 5);
    }
}
