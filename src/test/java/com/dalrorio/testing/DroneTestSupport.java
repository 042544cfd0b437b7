package com.dalrorio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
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
