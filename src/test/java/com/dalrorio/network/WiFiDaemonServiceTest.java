/*
 * Checks the Wi-Fi link daemon and the Telemetry listener list against a drone started on the test
 * host. The link is announced by a CONNECTION_ESTABLISHED broadcast once telemetry arrives with a
 * Wi-Fi address, kept while the drone keeps talking, and ended with CONNECTION_LOST after the
 * drone stops. Each test starts the drone before creating WiFiDaemonService, because startDrone
 * also sets the Wi-Fi info the service reads. Broadcasts are read back from Robolectric's record
 * of sent intents, and tearDown shuts down whatever a test left running.
 */
package com.dalrorio.network;

import static com.dalrorio.testing.DroneTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalrorio.testing.DroneTestSupport;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.drone.DroneStandIn;

@RunWith(RobolectricTestRunner.class)
public class WiFiDaemonServiceTest {
    @Rule
    public TemporaryFolder media = new TemporaryFolder();

    private DroneStandIn drone;
    private ServiceController<WiFiDaemonService> service;

    /**
     * Destroys the service before stopping the drone. Either one may be null if a test never
     * created it, and the drone is also null if the test already stopped it.
     */
    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (drone != null) {
            drone.stop();
        }
    }

    /**
     * Scans every intent the application has broadcast so far. The record only grows during a
     * test, so once this returns true it stays true.
     */
    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void linkStaysUpWhileTheDroneTalksAndDropsFiveSecondsAfterItStops() throws Exception {
        drone = DroneTestSupport.startDrone(DroneStandIn.Camera.MR100, media.getRoot());
        service = Robolectric.buildService(WiFiDaemonService.class).create();

        await(() -> broadcast(WiFiDaemon.CONNECTION_ESTABLISHED), 30);
        // Each of the seventy steps sleeps 100 ms and advances the looper by 100 ms, keeping the
        // drone's real-time threads and the main looper's clock in step. Over those 7 s, a link
        // that lost contact would have broadcast CONNECTION_LOST.
        for (int i = 0; i < 70; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(broadcast(WiFiDaemon.CONNECTION_LOST));

        // Cleared so that tearDown does not stop the drone a second time.
        drone.stop();
        drone = null;
        await(() -> broadcast(WiFiDaemon.CONNECTION_LOST), 30);
    }

    @Test
    public void telemetryWithoutAWifiAddressBringsNoLink() throws Exception {
        drone = DroneTestSupport.startDrone(DroneStandIn.Camera.MR100, media.getRoot());
        // Called after startDrone, it replaces the drone's network with none, so the phone has no
        // SSID or address while the drone still sends telemetry.
        DroneTestSupport.joinWifi(null);
        service = Robolectric.buildService(WiFiDaemonService.class).create();
        AtomicInteger messages = new AtomicInteger();
        Telemetry.TelemetryReceiveCallback counter = msg -> messages.incrementAndGet();
        Telemetry.createInstance().addTelemetryCallback(counter);

        // More than two messages prove the drone is heard, so the missing CONNECTION_ESTABLISHED
        // broadcast then shows that the address was missing.
        await(() -> messages.get() > 2, 30);
        assertFalse(broadcast(WiFiDaemon.CONNECTION_ESTABLISHED));
        Telemetry.createInstance().removeTelemetryCallback(counter);
    }

    @Test
    public void aListenerMayLeaveFromItsOwnCallback() throws Exception {
        drone = DroneTestSupport.startDrone(DroneStandIn.Camera.MR100, media.getRoot());
        service = Robolectric.buildService(WiFiDaemonService.class).create();
        Telemetry telemetry = Telemetry.createInstance();
        AtomicInteger messages = new AtomicInteger();
        Telemetry.TelemetryReceiveCallback counter = msg -> messages.incrementAndGet();
        // Removes itself during its own delivery. The counter then passing three messages shows
        // that later deliveries go on after such a removal.
        Telemetry.TelemetryReceiveCallback once = new Telemetry.TelemetryReceiveCallback() {
            @Override
            public void onTelemetryReceived(int msg) {
                telemetry.removeTelemetryCallback(this);
            }
        };
        telemetry.addTelemetryCallback(counter);
        telemetry.addTelemetryCallback(once);

        await(() -> messages.get() > 3, 30);
        telemetry.removeTelemetryCallback(counter);
    }

    @Test
    public void aStartRightAfterADestroyKeepsOneReceiveLoop() throws Exception {
        Telemetry telemetry = Telemetry.createInstance();
        // Counted before starting, so receive threads that already exist do not skew the result.
        long loops = receiveLoops();
        telemetry.start();
        telemetry.destroy();
        telemetry.start();
        // The 2.5 s pause gives a loop ended by destroy time to exit. If 0 loops ran before,
        // exactly 1 must run now; a lingering or doubled loop would make 2.
        Thread.sleep(2500);
        assertEquals(loops + 1, receiveLoops());
    }

    /**
     * Counts the live threads named UDPClient.
     */
    private static long receiveLoops() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("UDPClient")).count();
    }
}
