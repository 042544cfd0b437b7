package com.dalrorio.testing;

import android.os.HandlerThread;

import com.dalrorio.IPCameraManager.MR100Command;
import com.dalrorio.network.Telemetry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Test support: Robolectric keeps the app's classes, and with them its singletons and their
 * threads, from test to test. Before each test's application is made, this ends what the app of
 * earlier tests left running, as a new process would start: the MR100 commander, the telemetry
 * loop with its thread and listeners, and the crash handler that each application installs over
 * the one it finds (without this, over itself).
 */
public final class FreshProcess implements TestEnvironmentLifecyclePlugin {
    private static boolean sCaptured;
    private static Thread.UncaughtExceptionHandler sProcessDefault;

    @Override
    public void onSetupApplicationState() {
        if (!sCaptured) {
            sProcessDefault = Thread.getDefaultUncaughtExceptionHandler();
            sCaptured = true;
        }
        Thread.setDefaultUncaughtExceptionHandler(sProcessDefault);
        try {
            Telemetry telemetry = (Telemetry) field(Telemetry.class, "mInstance").get(null);
            HandlerThread loop = telemetry == null ? null
                    : (HandlerThread) field(Telemetry.class, "mUDPThread").get(telemetry);
            MR100Command camera = (MR100Command) field(MR100Command.class, "mInstance").get(null);
            if (camera != null) {
                camera.stop();
            }
            if (telemetry == null) {
                return;
            }
            List<?> listeners = (List<?>) field(Telemetry.class, "mTelemetryReceiveCallback").get(telemetry);
            synchronized (listeners) {
                listeners.clear();
            }
            if (loop != null) {
                loop.quit();
                loop.join();
            }
            field(Telemetry.class, "mUDPThread").set(telemetry, null);
            field(Telemetry.class, "mUDPHandler").set(telemetry, null);
            field(Telemetry.class, "mRunning").setBoolean(telemetry, false);
            Method deinit = Telemetry.class.getDeclaredMethod("udp_deinit");
            deinit.setAccessible(true);
            deinit.invoke(telemetry);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
