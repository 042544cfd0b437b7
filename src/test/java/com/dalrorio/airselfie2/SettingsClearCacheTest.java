/*
 * Checks that the settings screen's clear-cache entry adds up the web video cache and the gallery
 * thumbnail cache, then deletes both while leaving saved images alone. Files of known sizes are
 * written before MainActivity starts. The settings tab is then opened and the entry's summary is
 * polled until it shows the expected size, both before and after the click.
 */
package com.dalrorio.airselfie2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.settings.AppSettings;
import com.dalrorio.utils.net.WebCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsClearCacheTest {

    /**
     * Parent directories are created first because the cache and save folders need not exist yet
     * in a fresh test run; the file is filled with size zero bytes.
     */
    private static File write(String dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /**
     * Alternates idling the main looper and sleeping 10 ms for up to 10 seconds, so that work off
     * the main thread and the UI updates it posts can both progress. String.valueOf turns a null
     * summary into "null" instead of throwing, and the final assert reports whatever summary was
     * last seen.
     */
    private static void waitForSummary(Preference preference, String summary) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!summary.equals(String.valueOf(preference.getSummary())) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(summary, String.valueOf(preference.getSummary()));
    }

    @Test
    public void clearCacheEmptiesBothCachesAndShowsTheSize() throws Exception {
        File web = write(WebCache.getInstance(RuntimeEnvironment.getApplication()).getVideoCacheDir().getPath(),
                "clip", 1024);
        File thumb = write(GalleryFileManager.getCacheFilePath(), "thumb", 512);
        File saved = write(GalleryFileManager.getSaveImagePath(), "saved.jpg", 4096);

        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setIsEntered("MainActivity", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment wrap = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        SettingsFragment settings = (SettingsFragment) wrap.getChildFragmentManager()
                .findFragmentById(R.id.settings_fragment);
        Preference clearCache = settings.findPreference("pref_clear_cache_key");
        // Only the two caches count: 1024 + 512 = 1536 bytes, shown as "1.50 KB"; the 4096-byte
        // saved image would push the total far higher if it were included.
        waitForSummary(clearCache, "1.50 KB");

        clearCache.performClick();
        waitForSummary(clearCache, "0 B");
        assertFalse(web.exists());
        assertFalse(thumb.exists());
        // saved.jpg must survive, because clearing the cache may not touch the gallery's save
        // path.
        assertTrue(saved.exists());
    }
}
