/*
 * Imitates the camera's HTTP interface: handle parses the query and passes commands to the
 * synchronized command method, which answers with XML and acts on an SdCard over the drone's media
 * folder; files and thumbnails are served straight from that folder. Pictures and videos are
 * generated placeholder files, not captured footage.
 */
package standin.drone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the drone stand-in (see DroneStandIn): the Novatek camera, HTTP on <drone.host>:80.
 * Commands are GET /?custom=1&cmd=N[&par=P|&str=S], each answered with an XML document holding
 * the command's Status (0 on success) and, where it has one, its Value or String. Files are
 * GET /DCIM/PHOTO/<name> and /DCIM/MOVIE/<name> (the card's photo/ and video/), their thumbnails
 * the same with ?custom=1&cmd=4001. After {@link #answerLate(long)}, each command's answer comes
 * that late.
 */
public class NovatekCamera {
    static final int PORT = 80;
    static final String VERSION = "E05C-1.0.0,E05D-1.0.0,E05O-1.0.0";
    static final String NOT_SUPPORTED = "-256";

    private final DroneStandIn drone;
    private final SdCard sd;
    private HttpServer mServer;
    /** The mode as the app numbers it: 0 photo, 1 movie, 2 playback. */
    private int mMode = 1;
    private boolean mRecording;
    private long mRecordStart;
    private String mSN = "ESU0000001";
    private volatile long mAnswerDelay;

    NovatekCamera(DroneStandIn drone) {
        this.drone = drone;
        sd = new SdCard(drone.media);
    }

    /** Each command is answered that many milliseconds late from now on. */
    public void answerLate(long millis) {
        mAnswerDelay = millis;
    }

    void start() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(drone.host, PORT), 8);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/DCIM/")) {
            sendFile(exchange, path, "4001".equals(query.get("cmd")));
        } else if (query.containsKey("cmd")) {
            try {
                Thread.sleep(mAnswerDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(exchange, 200, command(query).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private synchronized String command(Map<String, String> query) throws IOException {
        String cmd = query.get("cmd");
        String par = query.get("par");
        String str = query.get("str");
        switch (cmd) {
            case "1001": // take pictures
                int count = Math.max(1, par == null ? 1 : Integer.parseInt(par));
                for (int i = 0; i < count; i++)
                    sd.takePhoto(".JPG");
                return status(cmd, "0");
            case "2001": // par 1 starts recording, 0 stops it
                boolean start = "1".equals(par);
                if (start == mRecording)
                    return status(cmd, "-1");
                mRecording = start;
                if (start)
                    mRecordStart = System.currentTimeMillis();
                else
                    sd.saveVideo(".MOV");
                return status(cmd, "0");
            case "2016": // seconds recorded, 0 when not recording
                long seconds = (System.currentTimeMillis() - mRecordStart) / 1000;
                return value(cmd, mRecording ? String.valueOf(Math.max(1, seconds)) : "0");
            case "3001": // switch mode
                int mode = Integer.parseInt(par);
                if (mode < 0 || mode > 2)
                    return status(cmd, "-1");
                mMode = mode;
                return status(cmd, "0");
            case "3037": // the camera's own numbers: 4 photo, 1 movie, 3 playback
                return value(cmd, new String[] {"4", "1", "3"}[mMode]);
            case "3005": // date
            case "3006": // time
                // The date or time string is only checked for presence; it is neither stored nor
                // applied to any clock.
                return status(cmd, str != null ? "0" : "-1");
            case "3012":
                return xml(cmd, "0", null, VERSION);
            case "3015":
                return fileList();
            case "3017": // free bytes
                return value(cmd, String.valueOf(sd.freeBytes()));
            case "3024": // 1 while a card is in
                // Always reports a card as inserted, whatever the media folder holds.
                return value(cmd, "1");
            case "4003": // delete A:\DCIM\PHOTO\<name> or A:\DCIM\MOVIE\<name>
                String[] parts = str == null ? new String[0] : str.split("\\\\");
                boolean deleted = parts.length == 4
                        && sd.delete(folder(parts[2]), parts[3]);
                return status(cmd, deleted ? "0" : "-1");
            case "4004": // format
                sd.format();
                return status(cmd, "0");
            case "6011":
                return xml(cmd, "0", null, mSN);
            case "6010":
                mSN = str;
                return status(cmd, "0");
            case "6015": // attitude calibration of the axes "x,y"; here a non-zero Status is success
                if (str == null || !str.matches("\\d+,\\d+"))
                    return status(cmd, "0");
                drone.flight.calibrate();
                return xml(cmd, "1", str, null);
            default:
                return status(cmd, NOT_SUPPORTED);
        }
    }

    private static String folder(String dcimFolder) {
        return "PHOTO".equals(dcimFolder) ? "photo" : "MOVIE".equals(dcimFolder) ? "video" : "-";
    }

    private String fileList() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<LIST>\n");
        for (String dcim : new String[] {"PHOTO", "MOVIE"}) {
            for (String name : sd.list(folder(dcim))) {
                File file = new File(new File(sd.root, folder(dcim)), name);
                xml.append("<ALLFile><File>\n<NAME>").append(name)
                        .append("</NAME>\n<FPATH>A:\\DCIM\\").append(dcim).append('\\').append(name)
                        .append("</FPATH>\n<SIZE>").append(file.length())
                        .append("</SIZE>\n</File></ALLFile>\n");
            }
        }
        return xml.append("</LIST>\n").toString();
    }

    private static String status(String cmd, String status) {
        return xml(cmd, status, null, null);
    }

    private static String value(String cmd, String value) {
        return xml(cmd, "0", value, null);
    }

    private static String xml(String cmd, String status, String value, String str) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n"
                + "<Status>" + status + "</Status>\n"
                + (value != null ? "<Value>" + value + "</Value>\n" : "")
                + (str != null ? "<String>" + str + "</String>\n" : "")
                + "</Function>\n";
    }

    private void sendFile(HttpExchange exchange, String path, boolean thumbnail) throws IOException {
        String[] parts = path.split("/");
        File file = parts.length == 4 ? new File(new File(sd.root, folder(parts[2])), parts[3]) : null;
        if (file != null && thumbnail)
            file = SdCard.thumbOf(file);
        if (file != null && file.isFile())
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        else
            send(exchange, 404, new byte[0]);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
