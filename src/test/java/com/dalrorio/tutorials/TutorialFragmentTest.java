package com.dalrorio.tutorials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import org.robolectric.RobolectricTestRunner;

import com.dalrorio.IPCameraManager.Replies;
import com.dalrorio.airselfie2.MainActivity;
import com.dalrorio.airselfie2.R;
import com.dalrorio.settings.AppSettings;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TutorialFragmentTest {
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /** Opens the tutorial tab with its three pages. */
    private TabLayout openTutorials() {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setIsEntered("MainActivity", true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mController.get();
        activity.findViewById(R.id.navigation_tutorial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();

        TabLayout tabs = activity.findViewById(R.id.tutorial_tab);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Videos", tabs.getTabAt(0).getText().toString());
        assertEquals("Manuals", tabs.getTabAt(1).getText().toString());
        assertEquals("FAQ", tabs.getTabAt(2).getText().toString());
        return tabs;
    }

    /** Shows the page at the index and returns its list once loaded. */
    private ExpandableListView openPage(TabLayout tabs, int page) {
        MainActivity activity = mController.get();
        tabs.getTabAt(page).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager scrolls there

        Fragment tutorial = activity.getSupportFragmentManager().findFragmentById(R.id.content)
                .getChildFragmentManager().findFragmentById(R.id.tutorial_fragment);
        Fragment shown = null;
        for (Fragment f : tutorial.getChildFragmentManager().getFragments()) {
            if (f.isVisible() && f.getUserVisibleHint()) shown = f;
        }
        ExpandableListView list = shown.getView().findViewById(R.id.list);
        // the online lists have no address here, so only the built-in entries come
        Replies.waitFor(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    private Intent openEntry(ExpandableListView list, String title) {
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals(title, ((TextView) row.findViewById(R.id.id)).getText().toString());
        list.performItemClick(row, 0, 0);
        return shadowOf(mController.get()).getNextStartedActivity();
    }

    @Test
    public void manualsAndFaqOpenTheirBundledPdfs() {
        TabLayout tabs = openTutorials();
        Intent manual = openEntry(openPage(tabs, 1), "Quick start guide");
        TutorialPdfActivity pdf = Robolectric.buildActivity(TutorialPdfActivity.class, manual).setup().get();
        assertTrue(((TextView) pdf.findViewById(R.id.pdfView)).getText().toString().startsWith("%PDF-"));

        openPage(tabs, 0); // the pager keeps the FAQ page but drops its view, and rebuilds it
        Intent faq = openEntry(openPage(tabs, 2), "FAQ");
        assertEquals(TutorialPdfActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals(String.valueOf(R.raw.manual_faq), faq.getData().getLastPathSegment());
    }

    @Test
    public void theVideoEntryPlaysTheBundledVideo() {
        Intent video = openEntry(openPage(openTutorials(), 0), "Videos");
        assertEquals(TutorialVideoActivity.class.getName(), video.getComponent().getClassName());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getData().toString()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        TutorialVideoActivity activity = Robolectric.buildActivity(TutorialVideoActivity.class, video).setup().get();
        VideoView view = (VideoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // the window gives the video its surface
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isPlaying());
    }
}
