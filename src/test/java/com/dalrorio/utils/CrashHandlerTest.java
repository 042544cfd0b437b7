/*
 * Checks the crash handler the application installs in onCreate. An uncaught exception on another
 * thread must be written to a crash log with its cause chain, passed on to the handler that was
 * installed before, and followed by a crash hint toast. A new thread throws and dies; the test
 * then reads the log file and polls for the toast.
 */
package com.dalrorio.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import com.dalrorio.airselfie2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void crashIsLoggedWithItsCauseAndHandedOn() throws Exception {
        // The app installs the crash handler at start, over the handler it finds.
        final AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Installed before onCreate, so the app's handler finds it and hands the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();

        RuntimeException crash = new RuntimeException("stick thread died",
                new IllegalStateException("socket closed"));
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // join returns only after the dying thread has run its uncaught-exception handler, so the
        // log and handedOn are ready.
        thread.join();

        assertSame(crash, handedOn.get());
        File log = new File(Environment.getExternalStorageDirectory(), "AirSelfie2/crash/crash.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The exception and its cause each get a "Caused by:" line, and the log also names the
        // method.
        assertTrue(text.contains("Caused by:stick thread died"));
        assertTrue(text.contains("Caused by:socket closed"));
        assertTrue(text.contains("method:crashIsLoggedWithItsCauseAndHandedOn"));

        String hint = app.getString(R.string.hint_crash);
        // The toast may be shown from another thread, so it is polled for up to 5 s before the
        // final check.
        long deadline = System.currentTimeMillis() + 5000;
        // The hint text comes from the airselfie2 resources, and the text view id from the
        // com.dalrorio resources.
        while (!ShadowToast.showedCustomToast(hint, com.dalrorio.R.id.my_toast_text)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(ShadowToast.showedCustomToast(hint, com.dalrorio.R.id.my_toast_text));
    }
}
