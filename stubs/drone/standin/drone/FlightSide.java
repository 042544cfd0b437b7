package standin.drone;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Part of the drone stand-in (see DroneStandIn): its flight controller, on UDP port {@link #PORT}
 * of the drone host, as the native remotecontrol stand-in (stubs/native) speaks to it. One text
 * message a datagram, words split by spaces, whole numbers.
 * <ul>
 * <li>PROBE is answered by ACK to its sender. Every other message marks its sender as the app's
 * link, where telemetry goes: the flight status (Telemetry message 20: flight, sensor, battery,
 * batt_cap, gps, hacc, vacc) when the link says HELLO, on every change and each second, with
 * attitude (1) and a heartbeat (23).</li>
 * <li>RC thr ail ele rud escape flag ctrl: an Elink frame (axes 0..4096, flag 0 = motors on, ctrl
 * 0x01 take-off, 0x02 landing, 0x10 turn 180). CTRL gaz yaw pitch roll cam rec mode home takeoff
 * land urgency ghost: a Wi-Fi sender frame (sticks in thousandths), holding what FlyBaseActivity's
 * fillControlData call puts in each place: the motor switch in rec, the landing request in ghost;
 * urgency stops the motors.</li>
 * <li>Motors switched on: taking off (sensor bit 24) for a second, then flying (flight 6). Landing
 * (bit 25) for a second, then motors off (flight 0, bit 21). Switched off while up: an emergency
 * stop. A change of the turn flag while flying turns (flight 2) for a second.</li>
 * <li>VERSION → 24 the versions, {@link #VERSION} until a firmware update installs another
 * firmware; SN → 26 {@link #SERIAL}; CALIB → 25, then sensor bit 23 for three seconds (as the
 * Novatek camera's calibration request does too); MODE m sets the control mode (32: find my
 * drone). Other requests are taken and not answered.</li>
 * </ul>
 * For tests: {@link #lastFrame()}, {@link #flight()}, {@link #sensor()}, {@link #controlMode()},
 * and {@link #setBattery(int)} to change the battery the drone reports.
 */
public class FlightSide {
    public static final int PORT = 8090;
    /** Firmware, camera and optical-flow versions, as "fw,cam,op". */
    public static final String VERSION = "ESMDA-1.0.9,MR100-1.0.0,OP-1.0.0";
    public static final String SERIAL = "AS2000123";
    public static final int MOTOR_OFF = 1 << 21, CALIBRATING = 1 << 23, TAKING_OFF = 1 << 24,
            LANDING = 1 << 25;

    /** A control frame as the drone took it; the sticks in -1..1. */
    public static final class Frame {
        public final float thr, ail, ele, rud;
        public final int mode;
        public final boolean motorsOn, landing, turn;

        Frame(float thr, float ail, float ele, float rud, int mode, boolean motorsOn, boolean landing,
                boolean turn) {
            this.thr = thr;
            this.ail = ail;
            this.ele = ele;
            this.rud = rud;
            this.mode = mode;
            this.motorsOn = motorsOn;
            this.landing = landing;
            this.turn = turn;
        }
    }

    private final DroneStandIn drone;
    private DatagramSocket socket;
    private ScheduledExecutorService clock;
    private SocketAddress link;
    private final long bootTime = System.currentTimeMillis();

    private Frame lastFrame;
    private int flight;
    private int sensor = MOTOR_OFF;
    private int battery = 80;
    private int controlMode = -1;
    private String version = VERSION;
    private float heading;
    private long flyingSince, stateUntil, calibratedAt, nextReport;

    FlightSide(DroneStandIn drone) {
        this.drone = drone;
    }

    void start() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(drone.host, PORT));
        Thread receiver = new Thread(this::receive, "drone flight side");
        receiver.setDaemon(true);
        receiver.start();
        clock = Executors.newSingleThreadScheduledExecutor();
        clock.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
    }

    void stop() {
        clock.shutdownNow();
        socket.close();
    }

    public synchronized Frame lastFrame() {
        return lastFrame;
    }

    public synchronized int flight() {
        return flight;
    }

    public synchronized int sensor() {
        return sensor;
    }

    /** The last mode a MODE request set, -1 before any. */
    public synchronized int controlMode() {
        return controlMode;
    }

    public synchronized void setBattery(int percent) {
        battery = percent;
        report();
    }

    private void receive() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String[] w = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).trim().split(" ");
            if (w[0].equals("PROBE")) {
                send(packet.getSocketAddress(), "ACK");
                continue;
            }
            synchronized (this) {
                link = packet.getSocketAddress();
                take(w);
            }
        }
    }

    private void take(String[] w) {
        switch (w[0]) {
            case "HELLO":
                report();
                break;
            case "RC": {
                int ctrl = Integer.parseInt(w[7]);
                steer(new Frame(axis(w[1]), axis(w[2]), axis(w[3]), axis(w[4]), Integer.parseInt(w[5]),
                        w[6].equals("0"), (ctrl & 0x02) != 0, (ctrl & 0x10) != 0));
                break;
            }
            case "CTRL":
                steer(new Frame(milli(w[1]), milli(w[4]), milli(w[3]), milli(w[2]), Integer.parseInt(w[5]),
                        !w[6].equals("0") && w[11].equals("0"), !w[10].equals("0") || !w[12].equals("0"),
                        false));
                break;
            case "VERSION":
                send(link, Telemetry.VERSION + " " + version);
                break;
            case "SN":
                send(link, Telemetry.SN + " " + SERIAL);
                break;
            case "CALIB":
                send(link, Telemetry.CALIBRATION);
                calibrate();
                break;
            case "MODE":
                controlMode = Integer.parseInt(w[1]);
                break;
            default:
                break;
        }
    }

    /** Calibrates the attitude sensors: sensor bit 23 for three seconds. */
    synchronized void calibrate() {
        sensor |= CALIBRATING;
        calibratedAt = System.currentTimeMillis() + 3000;
        report();
    }

    /** Installs the firmware, the first of the versions, e.g. "ESMDA-1.1.0". */
    synchronized void install(String firmware) {
        version = firmware + version.substring(version.indexOf(','));
    }

    private static float axis(String word) {
        return Integer.parseInt(word) / 2048f - 1;
    }

    private static float milli(String word) {
        return Integer.parseInt(word) / 1000f;
    }

    private void steer(Frame frame) {
        Frame last = lastFrame;
        lastFrame = frame;
        boolean wasOn = last != null && last.motorsOn;
        long now = System.currentTimeMillis();
        if (frame.motorsOn && !wasOn && flight == 0) {
            flight = 6;
            sensor = (sensor & ~MOTOR_OFF) | TAKING_OFF;
            flyingSince = now;
            stateUntil = now + 1000;
        } else if (!frame.motorsOn && wasOn && flight != 0) {
            motorsOff();
        } else if (frame.landing && flight != 0 && (sensor & LANDING) == 0) {
            sensor = (sensor & ~TAKING_OFF) | LANDING;
            stateUntil = now + 1000;
        } else if (last != null && frame.turn != last.turn && flight == 6) {
            flight = 2;
            stateUntil = now + 1000;
        } else {
            return;
        }
        report();
    }

    private void motorsOff() {
        flight = 0;
        sensor = (sensor & ~(TAKING_OFF | LANDING)) | MOTOR_OFF;
    }

    private synchronized void tick() {
        long now = System.currentTimeMillis();
        boolean changed = now >= stateUntil && (flight == 2 || (sensor & (TAKING_OFF | LANDING)) != 0);
        if (changed) {
            if ((sensor & LANDING) != 0) {
                motorsOff();
            } else {
                flight = 6;
                sensor &= ~TAKING_OFF;
            }
        }
        if ((sensor & CALIBRATING) != 0 && now >= calibratedAt) {
            sensor &= ~CALIBRATING;
            changed = true;
        }
        if (flight != 0 && lastFrame != null) {
            heading = (heading + lastFrame.rud * 9 + 360) % 360;
        }
        if (changed || now >= nextReport) {
            report();
            Frame f = flight != 0 && lastFrame != null ? lastFrame : new Frame(0, 0, 0, 0, 0, false, false, false);
            send(link, Telemetry.ATTITUDE + " " + (now - bootTime) / 1000 + " "
                    + (flight != 0 ? (now - flyingSince) / 1000 : 0) + " "
                    + Math.round(f.ail * 30) + " " + Math.round(f.ele * 30) + " " + Math.round(heading));
            send(link, Telemetry.HEARTBEAT);
        }
    }

    /** Sends the flight status and restarts the one-second period. */
    private void report() {
        nextReport = System.currentTimeMillis() + 1000;
        send(link, Telemetry.FLIGHT_STATUS + " " + flight + " " + sensor + " " + (3300 + battery * 9)
                + " " + battery + " 0 0 0");
    }

    private void send(SocketAddress to, String message) {
        if (to == null) {
            return;
        }
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            // the app's link is gone; it says HELLO again when it comes back
        }
    }

    /** The app's Telemetry message codes that the drone sends. */
    private static final class Telemetry {
        static final String ATTITUDE = "1", FLIGHT_STATUS = "20", HEARTBEAT = "23", VERSION = "24",
                CALIBRATION = "25", SN = "26";
    }
}
