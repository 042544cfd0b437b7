/*
 * Formats the drone's card through SubSettingsActivity's format screen and checks that files put
 * on it beforehand are gone. The test starts its own drone on a temporary folder, seeds one photo
 * and one video, taps the format button once it is enabled, and pauses and resumes the screen
 * mid-format. It then waits for the completion text on the button. The finally block closes the
 * screen if it was opened and stops the drone even when an assertion fails.
 */
package com.dalrorio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.dalrorio.IPCameraManager.Replies;
import com.dalrorio.testing.DroneTestSupport;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class FormatSDCardFragmentTest {
    @Rule
    public TemporaryFolder mMedia = new TemporaryFolder();

    @Test
    public void formatsTheDronesCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DroneStandIn drone = DroneTestSupport.startDrone(DroneStandIn.Camera.MR100, mMedia.getRoot());
        ActivityController<SubSettingsActivity> screen = null;
        try {
            // createNewFile succeeds only if the photo and video folders already exist on the
            // card.
            File photo = new File(mMedia.getRoot(), "photo/a.jpg");
            File video = new File(mMedia.getRoot(), "video/v.mp4");
            assertTrue(photo.createNewFile() && video.createNewFile());

            Intent intent = new Intent(context, SubSettingsActivity.class)
                    .putExtra(SubSettingsActivity.KEY_SUB_FRAGMENT, SubSettingsActivity.FORMAT_SDCARD_FRAGMENT);
            screen = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup();
            Button button = screen.get().findViewById(R.id.format_sdcard_button);
            // The button is enabled only once the screen has connected to the drone.
            Replies.waitFor(button::isEnabled);
            // a moment for the camera link the screen opened on connecting, as a user takes
            Thread.sleep(200);
            button.performClick();
            // the screen goes off and on again while the card is formatted
            screen.pause().resume();

            String complete = context.getString(R.string.format_complete);
            // The button's own text switches to the completion string once the format is done.
            Replies.waitFor(() -> complete.equals(button.getText().toString()));
            assertEquals(complete, button.getText().toString());
            assertFalse(photo.exists());
            assertFalse(video.exists());
        } finally {
            // screen is still null if the activity failed to build, so only an opened screen is
            // closed.
            if (screen != null)
                screen.pause().stop().destroy();
            drone.stop();
        }
    }
}
