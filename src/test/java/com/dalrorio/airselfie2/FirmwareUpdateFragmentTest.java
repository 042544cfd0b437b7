/*
 * Checks the firmware update flow of SubSettingsActivity against a drone with an MR100 camera
 * whose media sits in a temporary folder. checkForUpdate reads the firmware version from the
 * camera and asks UpgradeManager which update to offer. The upload test opens the update screen
 * with that version, taps into the fragment's UpgradeListener to record upload progress, and
 * pauses the screen while the update runs. It then checks the finish text, the progress values,
 * the zip left on the card, the exit dialog, and that no update is offered afterwards. Each test
 * gets its own drone, which tearDown stops after closing any screen that was opened.
 */
package com.dalrorio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.IPCameraManager.Replies;
import com.dalrorio.IPCameraManager.mr100.UpgradeManager;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.testing.DroneTestSupport;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateFragmentTest {
    /**
     * Stands in for the drone's card; the uploaded update zip ends up here.
     */
    @Rule
    public TemporaryFolder mMedia = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private DroneStandIn mDrone;
    private ActivityController<SubSettingsActivity> mScreen;

    @Before
    public void setUp() throws Exception {
        mDrone = DroneTestSupport.startDrone(DroneStandIn.Camera.MR100, mMedia.getRoot());
    }

    @After
    public void tearDown() {
        // mScreen stays null in tests that open no screen, such as the check for an
        // already-current firmware.
        if (mScreen != null)
            mScreen.pause().stop().destroy();
        mDrone.stop();
    }

    @Test
    public void uploadsAndInstallsTheUpdateOfferedForTheDronesFirmware() {
        String update = checkForUpdate();
        assertEquals("ESMDA-1.1.0", update);

        // The version name travels as a nested bundle under KEY_SUB_EXTRAS, next to the fragment
        // key that tells SubSettingsActivity which screen to show.
        Bundle extras = new Bundle();
        extras.putString(FirmwareUpdateFragment.KEY_UPDATE_NEW_VERSION_NAME, update);
        Intent intent = new Intent(mContext, SubSettingsActivity.class)
                .putExtra(SubSettingsActivity.KEY_SUB_FRAGMENT, SubSettingsActivity.FIRMWARE_UPDATE_FRAGMENT)
                .putExtra(SubSettingsActivity.KEY_SUB_EXTRAS, extras);
        mScreen = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup();
        SubSettingsActivity activity = mScreen.get();
        Button button = activity.findViewById(R.id.upd_btn);
        // The update button becomes enabled only once the screen is ready to start.
        Replies.waitFor(button::isEnabled);

        UpgradeManager.UpgradeListener screen = (UpgradeManager.UpgradeListener) activity
                .getSupportFragmentManager().findFragmentByTag(SubSettingsActivity.FIRMWARE_UPDATE_FRAGMENT);
        List<Integer> uploaded = new CopyOnWriteArrayList<>();
        // Every listener call is passed on to the fragment, so the screen keeps updating; calls to
        // onUploadingFile also record their first argument, the upload progress.
        UpgradeManager.getInstance().setUpgradeListener((UpgradeManager.UpgradeListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {UpgradeManager.UpgradeListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onUploadingFile"))
                        uploaded.add((Integer) args[0]);
                    return method.invoke(screen, args);
                }));
        button.performClick();
        // the screen goes off while the update runs
        Replies.waitFor(UpgradeManager.getInstance()::isUpgrading);
        // Pausing only once the upgrade has begun checks that the update keeps going while the
        // screen is off.
        mScreen.pause();

        TextView info = activity.findViewById(R.id.upd_version_info);
        String finished = mContext.getString(R.string.upd_finish);
        Replies.waitFor(() -> finished.equals(info.getText().toString()));
        mScreen.resume();
        // The finish text must still be there after resuming.
        assertEquals(finished, info.getText().toString());
        // More than two progress reports, the last one being 100.
        assertTrue(uploaded.toString(), uploaded.size() > 2 && uploaded.get(uploaded.size() - 1) == 100);
        assertTrue(new File(mMedia.getRoot(), "ESMDA-1.1.0.zip").isFile());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mContext.getString(R.string.upd_exit_hint), shadowOf(dialog).getMessage().toString());
        // After installing, the drone reports the new firmware, so no further update is offered.
        assertNull(checkForUpdate());
    }

    /** The update the app offers for the drone's firmware (DeviceFragment), null when none. */
    private String checkForUpdate() {
        // The camera commander for the current device must be started before the version query and
        // is stopped again afterwards.
        CameraCommandFactory.CameraCommand camera = DeviceConfig.getCurrentDevices(mContext).getCameraCommander();
        camera.start(mContext);
        Replies replies = new Replies();
        camera.getVersion(replies);
        String firmware = ((IPCameraManager.ElanVersion) replies.await(8, 100)).firmware_version;
        camera.stop();
        return UpgradeManager.getInstance().checkNewVersion(mContext, firmware, true);
    }

    @Test
    public void offersNoUpdateToADroneThatHasIt() {
        // A drone that already has the offered version gets no offer (null).
        assertNull(UpgradeManager.getInstance().checkNewVersion(mContext, "ESMDA-1.1.0", true));
    }
}
