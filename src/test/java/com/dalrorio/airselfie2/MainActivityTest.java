/*
 * Robolectric tests of MainActivity's bottom-navigation tabs, its handling of a tab named in a new
 * intent, and its first-entry walkthrough dialog. Each test first writes the "MainActivity"
 * entered flag into the shared AppSettings singleton, then builds the activity through a
 * controller kept in a field. It then clicks tabs or delivers intents and reads which fragment
 * fills R.id.content or which dialog is attached. Clicks only post fragment work, so every check
 * idles the main looper first. tearDown uses the same controller field, so each test must have
 * built an activity before it ends.
 */
package com.dalrorio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import org.robolectric.RobolectricTestRunner;

import com.dalrorio.gallery.GalleryFragment;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.tutorials.TutorialWrapFragment;
import com.dalrorio.widget.BottomNavigationViewEx;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * AppSettings is fetched as a singleton, so values written here are the ones MainActivity
     * reads while it is being built.
     */
    private final AppSettings mSettings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        // Walks the activity through pause, stop and destroy so the next test starts without a
        // live activity; a null controller here would throw.
        mController.pause().stop().destroy();
    }

    /**
     * The flag is written before the activity is built, because creation decides whether to show
     * the walkthrough; passing false leads to the "MainFirstInPrompt" dialog, as the third test
     * relies on.
     */
    private MainActivity start(boolean entered) {
        mSettings.setIsEntered("MainActivity", entered);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        return mController.get();
    }

    /**
     * Clicks the tab and runs pending main-looper work so the fragment transaction commits;
     * without the idle the lookup could still return the fragment that was showing before the
     * click.
     */
    private static Fragment tap(MainActivity activity, int tabId) {
        activity.findViewById(tabId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void theFourTabsShowTheirScreens() {
        MainActivity activity = start(true);
        // DeviceFragment is the content right after setup, before any tab is tapped.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DeviceFragment);

        assertTrue(tap(activity, R.id.navigation_gallery) instanceof GalleryFragment);
        assertTrue(tap(activity, R.id.navigation_tutorial) instanceof TutorialWrapFragment);
        assertTrue(tap(activity, R.id.navigation_settings) instanceof SettingsWrapFragment);
        // Tapping device last checks that going back to the first tab swaps it in again.
        assertTrue(tap(activity, R.id.navigation_device) instanceof DeviceFragment);
    }

    @Test
    public void aTabNamedInANewIntentIsSelected() {
        MainActivity activity = start(true);
        // newIntent delivers to the running activity instead of building a new one; the tab is
        // named by the string "Tutorial" under CURRENT_FRAGMENT, and both the selected nav item
        // and the content must follow it.
        mController.newIntent(new Intent().putExtra(MainActivity.CURRENT_FRAGMENT, "Tutorial"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.id.navigation_tutorial,
                ((BottomNavigationViewEx) activity.findViewById(R.id.navigation)).getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof TutorialWrapFragment);
    }

    @Test
    public void theWalkthroughStepsThroughItsHintsOnTheFirstEntryOnly() {
        MainActivity activity = start(false);
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MainFirstInPrompt");
        View view = prompt.getView();
        View button = view.findViewById(R.id.first_in_prompt_button);

        int[] steps = {R.id.first_in_prompt_gallery_group, R.id.first_in_prompt_settings_group,
                R.id.first_in_prompt_find_my_drone_group, R.id.first_in_prompt_wifi_group};
        // The dialog has one button; each click hides the current hint group, so this array must
        // list the groups in the order the dialog reveals them.
        for (int step : steps) {
            assertEquals(View.VISIBLE, view.findViewById(step).getVisibility());
            button.performClick();
            assertEquals(View.INVISIBLE, view.findViewById(step).getVisibility());
        }
        // Removing the dialog is posted work, so the looper is idled before its tag is expected to
        // be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("MainFirstInPrompt"));
        // Finishing the walkthrough clears the first-enter state in settings, which is what keeps
        // it from showing again.
        assertFalse(mSettings.isFirstEnter("MainActivity"));

        // leaving the app and coming back in the same process
        mController.pause().stop().destroy();
        // The controller is reassigned so tearDown destroys this second activity; it reads the
        // same AppSettings, so no prompt may appear.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(mController.get().getSupportFragmentManager().findFragmentByTag("MainFirstInPrompt"));
    }
}
