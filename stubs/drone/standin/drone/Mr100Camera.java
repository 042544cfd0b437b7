package standin.drone;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the drone stand-in (see DroneStandIn): the MR100 camera. JSON over TCP on
 * <drone.host>:7878, one object per line each way. A request carries its number as "CMD" and its
 * arguments as "PARAM"; the answer repeats "CMD" with "RESULT" 0 on success. On a connection that
 * has had its system parameters, SD card reports ("REPORT" 0) follow every change of the card,
 * and signal reports ("REPORT" 1) come every second between RSSI start and stop, with the signal
 * that {@link #setRssi(int)} last set. After {@link #reportCardFirst()}, each new connection
 * starts with an SD card report, before any request. A firmware update that finds its archive on
 * the card installs that firmware on the flight side.
 */
public class Mr100Camera {
    static final int PORT = 7878;

    // request numbers
    static final int CAPTURE = 0, RECORD_START = 1, RECORD_STOP = 2, SYS_PARAM_GET = 3,
            DATE_TIME_SET = 4, FILE_DEL = 6, FIRMWARE_UPDATE = 7, FORMAT = 8,
            FIRST_IMAGE_SETTING = 9, LAST_IMAGE_SETTING = 21, RSSI_START = 22, RSSI_STOP = 23;
    // report numbers
    static final int REPORT_SDCARD = 0, REPORT_RSSI = 1;
    /** The card status "plugged in". */
    static final int SD_PLUG_IN = 1;
    /** What the radio of a drone a metre away reads, in dBm. */
    static final int RSSI = -45;
    private volatile int mRssiDbm = RSSI;
    private volatile boolean mCardReportFirst;

    private final DroneStandIn drone;
    private final SdCard sd;
    private final List<Connection> mConnections = new CopyOnWriteArrayList<>();
    private ServerSocket mServer;
    private long mRecordStart;
    private boolean mRecording;

    Mr100Camera(DroneStandIn drone) {
        this.drone = drone;
        sd = new SdCard(drone.media);
    }

    /** The signal the drone's radio reads from now on, in dBm. */
    public void setRssi(int dbm) {
        mRssiDbm = dbm;
    }

    /** Each new connection starts with an SD card report from now on. */
    public void reportCardFirst() {
        mCardReportFirst = true;
    }

    void start() throws Exception {
        mServer = new ServerSocket(PORT, 4, InetAddress.getByName(drone.host));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Connection connection = new Connection(mServer.accept());
                    mConnections.add(connection);
                    Thread thread = new Thread(connection, "mr100-camera");
                    thread.setDaemon(true);
                    thread.start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }, "mr100-accept");
        accept.setDaemon(true);
        accept.start();
    }

    void stop() {
        try {
            mServer.close();
        } catch (IOException e) {
            // already closed
        }
        for (Connection connection : mConnections)
            connection.close();
    }

    private class Connection implements Runnable {
        private final Socket mSocket;
        private PrintWriter mOut;
        private volatile boolean mSynced;
        private volatile boolean mRssi;

        Connection(Socket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8))) {
                mOut = new PrintWriter(mSocket.getOutputStream(), true, StandardCharsets.UTF_8);
                if (mCardReportFirst)
                    send(new JSONObject().put("REPORT", REPORT_SDCARD).put("PARAM", card()));
                String line;
                while ((line = in.readLine()) != null) {
                    try {
                        handle(new JSONObject(line));
                    } catch (JSONException e) {
                        send(new JSONObject().put("RESULT", -1));
                    }
                }
            } catch (IOException | JSONException e) {
                // connection gone
            } finally {
                close();
            }
        }

        private void handle(JSONObject request) throws JSONException, IOException {
            int cmd = request.getInt("CMD");
            boolean ok = true;
            boolean cardChanged = false;
            JSONObject answer = new JSONObject().put("CMD", cmd);
            switch (cmd) {
                case SYS_PARAM_GET:
                    JSONObject param = card();
                    synchronized (Mr100Camera.this) {
                        param.put("record", mRecording ? 1 : 0);
                        param.put("recordTime", mRecording
                                ? (System.currentTimeMillis() - mRecordStart) / 1000 : 0);
                    }
                    answer.put("PARAM", param);
                    break;
                case CAPTURE:
                    int count = Math.max(1, request.getJSONObject("PARAM").getInt("picNum"));
                    for (int i = 0; i < count; i++)
                        sd.takePhoto(".jpg");
                    cardChanged = true;
                    break;
                case RECORD_START:
                    synchronized (Mr100Camera.this) {
                        ok = !mRecording;
                        mRecording = true;
                        mRecordStart = ok ? System.currentTimeMillis() : mRecordStart;
                    }
                    break;
                case RECORD_STOP:
                    synchronized (Mr100Camera.this) {
                        ok = mRecording;
                        mRecording = false;
                    }
                    if (ok)
                        sd.saveVideo(".mp4");
                    cardChanged = ok;
                    break;
                case DATE_TIME_SET:
                    try {
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(request.getString("PARAM"));
                    } catch (ParseException e) {
                        ok = false;
                    }
                    break;
                case FILE_DEL:
                    JSONObject del = request.getJSONObject("PARAM");
                    JSONArray files = del.getJSONArray("files");
                    for (int i = 0; i < files.length(); i++)
                        ok &= sd.delete(del.getString("folder"), files.getString(i));
                    cardChanged = true;
                    break;
                case FIRMWARE_UPDATE:
                    String firmware = request.getString("PARAM");
                    ok = firmwareUploaded(firmware);
                    if (ok)
                        drone.flight.install(firmware);
                    break;
                case FORMAT:
                    sd.format();
                    cardChanged = true;
                    break;
                case RSSI_START:
                    if (!mRssi) {
                        mRssi = true;
                        Thread reports = new Thread(this::reportRssi, "mr100-rssi");
                        reports.setDaemon(true);
                        reports.start();
                    }
                    break;
                case RSSI_STOP:
                    mRssi = false;
                    break;
                default:
                    ok = cmd >= FIRST_IMAGE_SETTING && cmd <= LAST_IMAGE_SETTING
                            && request.has("PARAM");
                    break;
            }
            answer.put("RESULT", ok ? 0 : -1);
            send(answer);
            if (cmd == SYS_PARAM_GET)
                mSynced = true;
            if (cardChanged && mSynced)
                send(new JSONObject().put("REPORT", REPORT_SDCARD).put("PARAM", card()));
        }

        private void reportRssi() {
            try {
                while (mRssi && !mSocket.isClosed()) {
                    if (mSynced)
                        send(new JSONObject().put("REPORT", REPORT_RSSI)
                                .put("PARAM", new JSONObject().put("rssi", mRssiDbm)));
                    Thread.sleep(1000);
                }
            } catch (JSONException | InterruptedException e) {
                // stop reporting
            }
        }

        private void send(JSONObject message) {
            synchronized (this) {
                if (mOut != null)
                    mOut.println(message);
            }
        }

        void close() {
            mRssi = false;
            mConnections.remove(this);
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The card's status and space in MB. */
    private JSONObject card() throws JSONException {
        long used = sd.usedBytes() >> 20;
        long total = SdCard.CAPACITY >> 20;
        return new JSONObject().put("online", SD_PLUG_IN).put("freeSpace", total - used)
                .put("usedSpace", used).put("totalSpace", total);
    }

    /**
     * True when the update for this version was uploaded to the card's root, as "<version>.zip"
     * or "update-<version>.zip", and is a zip archive with content.
     */
    private boolean firmwareUploaded(String version) {
        for (String name : new String[] {version + ".zip", "update-" + version + ".zip"}) {
            File file = new File(drone.media, name);
            if (!file.isFile())
                continue;
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
                return zip.getNextEntry() != null;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }
}
