/*
 * Checks that FlightRecord turns a finished recording into a single ZIP archive in the
 * flightRecord folder under external storage. Lines passed to record are appended to the named
 * entry in call order, and finishing adds a manifest entry that ends with an End marker. Archiving
 * completes asynchronously, so the tests poll the folder while idling the main looper. The second
 * test reuses one FlightRecord for two recordings and expects both to reach an archive.
 */
package com.dalrorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import com.dalrorio.airselfie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class FlightRecordTest {

    @Test
    public void finishedRecordingBecomesOneZip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FlightRecord record = new FlightRecord(context);
        record.startRecording();
        // Two lines for the same entry; the archive must hold them in this order, each ending in a
        // line break.
        record.record(FlightRecord.BATTERY_FILE, "battery 81");
        record.record(FlightRecord.BATTERY_FILE, "battery 80");
        record.finishRecording();

        File dir = new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.custom_name) + "/flightRecord");
        // Right after finishing, the folder may still hold the recording directory instead of the
        // archive.
        File[] files = dir.listFiles();
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 s until the folder holds exactly one plain file, idling the main looper
        // so any step posted there runs.
        while ((files.length != 1 || files[0].isDirectory()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            files = dir.listFiles();
        }

        assertEquals(1, files.length);
        // The name is FlightRecord_ followed by a four-digit year, a two-digit month and day, and
        // three two-digit time fields joined by underscores, with no extension.
        assertTrue(files[0].getName().matches("FlightRecord_\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d"));
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(files[0])) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                try (InputStream in = zip.getInputStream(entry)) {
                    entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        // Only the battery entry and the manifest, since nothing was recorded to any other entry.
        assertEquals(2, entries.size());
        assertTrue(entries.get(FlightRecord.BATTERY_FILE).matches("(?s).*battery 81\\R.*battery 80\\R"));
        assertTrue(entries.get(FlightRecord.MANIFEST_FILE).contains("********** End **********"));
    }

    @Test
    public void aRecordStartedAgainKeepsItsSecondRecording() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.custom_name) + "/flightRecord");
        FlightRecord record = new FlightRecord(context);
        record.startRecording();
        record.record(FlightRecord.BATTERY_FILE, "battery 81");
        record.finishRecording();
        // The first recording must be archived before the record is started again.
        assertTrue(awaitArchiveWith("battery 81", dir));

        // If the second start kept state from the first, "battery 79" would never reach an archive
        // and the wait would fail.
        record.startRecording();
        record.record(FlightRecord.BATTERY_FILE, "battery 79");
        record.finishRecording();
        assertTrue(awaitArchiveWith("battery 79", dir));
    }

    /** Waits up to 10 s for an archive in dir whose battery file holds the line. */
    private static boolean awaitArchiveWith(String line, File dir) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Opens only plain files, so a recording directory still in place is skipped.
            for (File file : dir.listFiles(File::isFile)) {
                try (ZipFile zip = new ZipFile(file)) {
                    ZipEntry battery = zip.getEntry(FlightRecord.BATTERY_FILE);
                    if (battery != null && new String(zip.getInputStream(battery).readAllBytes(),
                            StandardCharsets.UTF_8).contains(line)) {
                        return true;
                    }
                } catch (IOException stillBeingWritten) {
                    // read again on the next pass
                }
            }
            Thread.sleep(10);
        }
        return false;
    }
}
