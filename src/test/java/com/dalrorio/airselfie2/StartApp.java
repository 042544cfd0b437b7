/*
 * Starts a DroneStandIn with the MR100 camera on a temporary media folder, launches the app and
 * prints each screen it passes through until the connected view shows. It follows the chain of
 * started intents one activity at a time, pressing the guide's skip when it is visible. At
 * MainActivity it clicks the walkthrough button in showing dialogs until none is left, then waits
 * for the connected container. print gathers visible texts from the activity and its showing
 * dialogs and skips a screen identical to the last one printed.
 */
package com.dalrorio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.dalrorio.testing.DroneTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.drone.DroneStandIn;

/**
 * The README's start command (not part of the test suite): starts the drone stand-in, then the app from its
 * launcher activity, and prints each screen it reaches with its visible texts, pressing what a first-time user
 * presses (the guide's skip, the walkthrough's button) until the main screen shows the connected drone.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public TemporaryFolder mMedia = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        DroneStandIn drone = DroneTestSupport.startDrone(DroneStandIn.Camera.MR100, mMedia.getRoot());
        try {
            // Starting from the launcher intent for the app id follows the route a real launch
            // takes.
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
            Activity activity = null;
            // Each pass builds the activity the intent names and gives it 1.5 s of looper time so
            // timed navigation such as the splash's wait can fire. It then follows the next intent
            // that activity started. The loop ends at MainActivity, or when nothing was started,
            // in which case the assert below fails.
            while (intent != null && !(activity instanceof MainActivity)) {
                activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                idle(1500);
                print(activity);
                View skip = activity.findViewById(R.id.video_skip);
                if (skip != null && skip.isShown()) {
                    System.out.println("  [press " + ((TextView) skip).getText() + "]");
                    skip.performClick();
                }
                // getNextStartedActivity removes the intent from the queue, so each intent is
                // followed once.
                intent = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals(MainActivity.class, activity.getClass());

            View button;
            // Each press idles 300 ms so the next hint or the dialog's dismissal takes effect
            // before the next lookup; the loop stops when no showing dialog holds a visible
            // button.
            while ((button = dialogView(activity, R.id.first_in_prompt_button)) != null) {
                System.out.println("  [press " + ((TextView) button).getText() + "]");
                button.performClick();
                idle(300);
                print(activity);
            }
            View connected = activity.findViewById(R.id.connected_container);
            // DroneTestSupport.await polls with 15 as its limit until the connected container is
            // shown, which needs the drone to answer.
            DroneTestSupport.await(connected::isShown, 15);
            print(activity);
        } finally {
            drone.stop();
        }
    }

    /**
     * idleFor moves the main looper's clock forward and runs messages that come due within ms,
     * including delayed ones.
     */
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the first visible view with that id in any showing dialog, or null when none has
     * one.
     */
    private static View dialogView(Activity activity, int id) {
        for (Dialog dialog : dialogs(activity)) {
            View view = dialog.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return null;
    }

    /**
     * Looks only at DialogFragments in the activity's support manager whose dialog exists and is
     * showing; any other activity gives an empty list.
     */
    private static List<Dialog> dialogs(Activity activity) {
        List<Dialog> dialogs = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                        && ((DialogFragment) fragment).getDialog().isShowing()) {
                    dialogs.add(((DialogFragment) fragment).getDialog());
                }
            }
        }
        return dialogs;
    }

    /**
     * Static, so it persists across calls and lets print skip a screen that has not changed since
     * the last print.
     */
    private static String sLastScreen;

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : dialogs(activity)) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        // Texts are joined with " | ", giving for example "== MainActivity: A | B".
        String screen = "== " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts);
        if (!screen.equals(sLastScreen)) {
            System.out.println(screen);
        }
        sLastScreen = screen;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false for anything inside a hidden parent, so a hidden subtree is skipped
        // whole; newlines are replaced so each screen stays on one printed line.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
