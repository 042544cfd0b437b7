package com.dalrorio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dalrorio.IPCameraManager.MR100Command;
import com.dalrorio.network.Telemetry;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.drone.DroneStandIn;

/**
 * Test support: starts the drone stand-in on the drone.host address and makes Robolectric's Wi-Fi
 * show the phone joined to the drone's network (AirSelfie2_ for the MR100 camera and Elink
 * sender, ES-Ultra_ for the Novatek camera and Wi-Fi sender), or to none. Stop the drone with
 * {@link DroneStandIn#stop()}.
 */
public final class DroneTestSupport {
    private DroneTestSupport() {
    }

    /** Call it before opening the screens under test. */
    public static DroneStandIn startDrone(DroneStandIn.Camera camera, File media) throws Exception {
        // Robolectric never destroys the screens and services of earlier tests: stop the MR100
        // commander they left running (its link went with their drone) and drop their telemetry
        // listeners, as in a new process.
        MR100Command.getInstance().stop();
        Field listeners = Telemetry.class.getDeclaredField("mTelemetryReceiveCallback");
        listeners.setAccessible(true);
        List<?> list = (List<?>) listeners.get(Telemetry.createInstance());
        synchronized (list) {
            list.clear();
        }
        // Robolectric keeps the app's Telemetry singleton from test to test but empties the
        // message queue of its receive thread, which ends the loop while it still counts as
        // running: mark it stopped, as in a new process, so the app's next start() runs a new one.
        Field running = Telemetry.class.getDeclaredField("mRunning");
        running.setAccessible(true);
        running.setBoolean(Telemetry.createInstance(), false);
        DroneStandIn drone = DroneStandIn.start(camera, media);
        joinWifi(camera == DroneStandIn.Camera.MR100 ? "AirSelfie2_a1b2c3" : "ES-Ultra_a1b2c3");
        return drone;
    }

    /** A null SSID leaves the phone on no network (no SSID, IP 0). */
    public static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            try {
                shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, 100}));
            } catch (UnknownHostException e) {
                throw new AssertionError(e);
            }
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /**
     * Runs the main looper, its clock keeping step with real time, until done holds or the
     * seconds have passed (then fails): the drone and the app's link threads work in real time.
     */
    public static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not reached within " + seconds + " s");
    }
}
