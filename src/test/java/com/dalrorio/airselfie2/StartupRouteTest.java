/*
 * Tests the route from WelcomeActivity after its one-second wait. Depending on the first-entry and
 * policy-read flags in AppSettings and on the locale qualifiers, the splash opens the guide, the
 * policy screen or MainActivity. Each test sets the flags, reads the intent the splash started and
 * builds the next activity from that intent to follow the following step.
 */
package com.dalrorio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.robolectric.RobolectricTestRunner;

import com.dalrorio.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupRouteTest {

    private final AppSettings mSettings = AppSettings.getInstance(RuntimeEnvironment.getApplication());

    /** Starts the splash, waits its second and returns the screen it opens. */
    private static Intent nextFromSplash() {
        // Idling one second of looper time lets the splash's delayed start fire;
        // getNextStartedActivity then removes that intent from the queue.
        Activity splash = Robolectric.setupActivity(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTheGuideWhoseSkipOpensTheMainScreen() {
        // The first-entry flag routes the splash to the guide rather than the main screen.
        mSettings.setFirstEntry(true);

        Intent guide = nextFromSplash();
        assertEquals(StartupGuideActivity.class.getName(), guide.getComponent().getClassName());
        StartupGuideActivity activity = Robolectric.buildActivity(StartupGuideActivity.class, guide).setup().get();
        View skip = activity.findViewById(R.id.video_skip);
        assertEquals(View.VISIBLE, skip.getVisibility());
        // Merely opening the guide clears the first-entry flag, so a later launch skips it even if
        // skip is never pressed.
        assertFalse(mSettings.isFirstEntry());

        skip.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Skip also finishes the guide, so MainActivity is not left with the guide beneath it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chinaVersionShowsThePolicyUntilItIsAccepted() {
        // The zh-rCN qualifiers select the locale where the policy step applies; with first entry
        // off and the policy unread, the splash goes to PolicyActivity.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        mSettings.setFirstEntry(false);
        mSettings.setPolicyRead(false);

        Intent policy = nextFromSplash();
        assertEquals(PolicyActivity.class.getName(), policy.getComponent().getClassName());
        PolicyActivity activity = Robolectric.buildActivity(PolicyActivity.class, policy).setup().get();
        Button next = activity.findViewById(R.id.next_step_button);
        // The next button stays disabled until the checkbox is ticked.
        assertFalse(next.isEnabled());

        ((CheckBox) activity.findViewById(R.id.check)).performClick();
        // Ticking the box stores acceptance at once, before next is pressed, which is why the
        // final splash goes straight to MainActivity.
        assertTrue(mSettings.isPolicyRead());
        next.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // once accepted, the splash goes straight to the main screen
        assertEquals(MainActivity.class.getName(), nextFromSplash().getComponent().getClassName());
    }

    @Test
    public void theSplashIsGoneOnceTheMainScreenOpens() {
        mSettings.setFirstEntry(false);
        Activity splash = Robolectric.setupActivity(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // After starting MainActivity the splash finishes itself, so it does not stay behind the
        // main screen.
        assertTrue(splash.isFinishing());
    }
}
