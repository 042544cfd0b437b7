/*
 * Drives the tutorial tab of MainActivity and the online list pages built on OnlineListFragment.
 * The tab tests open a page, find its single built-in entry, click it and check the activity it
 * starts, either a bundled PDF or a video. The served-page tests point a ServedPage at a local
 * HttpServer that answers the locale list with "en" and every manifest with a chosen status,
 * counting each requested path. mController is shared by both kinds of test and torn down after
 * each one, so every test must first build it through openTutorials or openServedPage.
 */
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
import com.dalrorio.testing.DroneTestSupport;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class TutorialFragmentTest {
    /**
     * Built by openTutorials or by the first openServedPage call; tearDown assumes it is set.
     */
    private ActivityController<MainActivity> mController;

    private HttpServer mServer;
    /**
     * Volatile because the server's handler threads read it while the test thread may change it
     * between two openServedPage calls.
     */
    private volatile int mManifestStatus;
    /**
     * Requests per path, counted from handler threads, hence a concurrent map; merge with
     * Integer::sum turns a first request into 1.
     */
    private final Map<String, Integer> mAsked = new ConcurrentHashMap<>();

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        mController.pause().stop().destroy();
        if (mServer != null)
            mServer.stop(0);
    }

    /** A list page whose locale list and manifests come from the test's server. */
    public static class ServedPage extends OnlineListFragment {
        /**
         * Static so that any page instance finds the server address without arguments;
         * openServedPage sets it before the first page is added.
         */
        static String sUrl;

        @Override
        protected String getLocaleUrl() {
            return sUrl + "locale.txt";
        }

        @Override
        protected String getManifestUrl() {
            // Returns the base address only; the tests expect the page to request locale-based
            // manifest paths under it, such as /en/manifest.txt.
            return sUrl;
        }
    }

    /**
     * Opens a page over the main screen, from a server whose locale list holds "en" and whose
     * manifests answer with the status given (one entry).
     */
    private View openServedPage(int manifestStatus) throws IOException {
        mManifestStatus = manifestStatus;
        // The server and the activity are made once per test. A later call only changes
        // mManifestStatus and stacks a new page over the old one.
        if (mServer == null) {
            // Port 0 lets the system pick a free port, which is read back below to build the
            // page's address.
            mServer = HttpServer.create(new InetSocketAddress(System.getProperty("drone.host"), 0), 0);
            mServer.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                mAsked.merge(path, 1, Integer::sum);
                // Any path other than /locale.txt is treated as a manifest and answered with one
                // entry line, whatever the status.
                byte[] body = (path.equals("/locale.txt") ? "en" : "Intro,null").getBytes();
                int status = path.equals("/locale.txt") ? 200 : mManifestStatus;
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            mServer.start();
            ServedPage.sUrl = "http://" + System.getProperty("drone.host") + ":"
                    + mServer.getAddress().getPort() + "/";
            // Built only after sUrl is set and the server is running, so pages opened from this
            // activity can reach the server.
            mController = Robolectric.buildActivity(MainActivity.class).setup();
        }
        Fragment page = new ServedPage();
        // commitNow creates the page's view before returning, so its children can be looked up at
        // once.
        mController.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page).commitNow();
        return page.getView();
    }

    /** Opens the tutorial tab with its three pages. */
    private TabLayout openTutorials() {
        // Set before the activity is built, so its setup sees MainActivity as already entered.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setIsEntered("MainActivity", true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mController.get();
        activity.findViewById(R.id.navigation_tutorial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops activities started during setup, so openEntry's getNextStartedActivity returns the
        // one started by the entry click.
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
        // The pager keeps neighbouring pages alive and visible, so only the page whose
        // user-visible hint is set counts as shown; if several matched, the last would win.
        for (Fragment f : tutorial.getChildFragmentManager().getFragments()) {
            if (f.isVisible() && f.getUserVisibleHint()) shown = f;
        }
        ExpandableListView list = shown.getView().findViewById(R.id.list);
        // the online lists have no address here, so only the built-in entries come
        Replies.waitFor(() -> list.getExpandableListAdapter() != null);
        return list;
    }

    private Intent openEntry(ExpandableListView list, String title) {
        // Each page must hold exactly one group. Its view is built with no view to recycle, only
        // to read the title.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals(title, ((TextView) row.findViewById(R.id.id)).getText().toString());
        // Position 0 with id 0 clicks that single group.
        list.performItemClick(row, 0, 0);
        return shadowOf(mController.get()).getNextStartedActivity();
    }

    @Test
    public void manualsAndFaqOpenTheirBundledPdfs() {
        TabLayout tabs = openTutorials();
        Intent manual = openEntry(openPage(tabs, 1), "Quick start guide");
        // The PDF view here is a TextView holding the file's text, so a real bundled PDF starts
        // with the "%PDF-" signature.
        TutorialPdfActivity pdf = Robolectric.buildActivity(TutorialPdfActivity.class, manual).setup().get();
        assertTrue(((TextView) pdf.findViewById(R.id.pdfView)).getText().toString().startsWith("%PDF-"));

        openPage(tabs, 0); // the pager keeps the FAQ page but drops its view, and rebuilds it
        Intent faq = openEntry(openPage(tabs, 2), "FAQ");
        assertEquals(TutorialPdfActivity.class.getName(), faq.getComponent().getClassName());
        // The FAQ intent names its raw resource by id, so the last path segment is that id in
        // decimal.
        assertEquals(String.valueOf(R.raw.manual_faq), faq.getData().getLastPathSegment());
    }

    @Test
    public void theVideoEntryPlaysTheBundledVideo() {
        Intent video = openEntry(openPage(openTutorials(), 0), "Videos");
        assertEquals(TutorialVideoActivity.class.getName(), video.getComponent().getClassName());
        // Registers the entry's URI with a 1000 ms duration and no preparation delay, so the
        // shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getData().toString()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));

        TutorialVideoActivity activity = Robolectric.buildActivity(TutorialVideoActivity.class, video).setup().get();
        VideoView view = (VideoView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // the window gives the video its surface
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // Lets the prepare and start steps posted to the main looper run before playback is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isPlaying());
    }

    @Test
    public void aManifestMissingEverywhereIsAskedForOnceAndEndsInTheRetryHint() throws Exception {
        // Status 404 makes every manifest location missing.
        View retry = openServedPage(404).findViewById(R.id.refresh);

        // Waits until the retry control shows. By then each manifest path must have been requested
        // exactly once, so a lookup that repeated a path fails the counts below.
        DroneTestSupport.await(retry::isShown, 20);
        assertEquals(Integer.valueOf(1), mAsked.get("/en_/manifest.txt"));
        assertEquals(Integer.valueOf(1), mAsked.get("/en/manifest.txt"));
    }

    @Test
    public void aFailingServerLeavesTheManifestLoadedBefore() throws Exception {
        // The first page gets a 200 answer and loads the one-entry manifest.
        ExpandableListView first = openServedPage(200).findViewById(R.id.list);
        DroneTestSupport.await(() -> first.getExpandableListAdapter() != null, 20);

        // The second page, opened while the server answers 500, must still show one group: the
        // manifest loaded by the first page, not an empty list.
        ExpandableListView again = openServedPage(500).findViewById(R.id.list);
        DroneTestSupport.await(() -> again.getExpandableListAdapter() != null, 20);
        assertEquals(1, again.getExpandableListAdapter().getGroupCount());
    }
}
