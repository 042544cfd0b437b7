package com.dalrorio.airselfie2;

import android.os.HandlerThread;

import com.dalrorio.IPCameraManager.MR100Command;
import com.dalrorio.network.Telemetry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.robolectric.TestLifecycleApplication;

/**
 * Test support: Robolectric makes this application, the app's own with nothing changed, for each
 * test ("Test" before the manifest's class name). It keeps the app's classes, and with them its
 * singletons and their threads, from test to test; after each test, before Robolectric takes down
 * the display, this ends what the test's app left running, as the end of the process would: the
 * MR100 commander, and the telemetry loop with its thread (where the calibration screen opens its
 * dialogs) and listeners. It also takes back the crash handler that each application installs
 * over the one it finds, so that the next one does not hand crashes on to itself.
 */
public class TestAirSelfie2Application extends AirSelfie2Application implements TestLifecycleApplication {
    private static final Thread.UncaughtExceptionHandler PROCESS_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        Thread.setDefaultUncaughtExceptionHandler(PROCESS_HANDLER);
        try {
            Telemetry telemetry = (Telemetry) field(Telemetry.class, "mInstance").get(null);
            // Taken before the commander stops: its stop may let the loop clear the field itself.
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
