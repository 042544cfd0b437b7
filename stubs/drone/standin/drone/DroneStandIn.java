package standin.drone;

import java.io.File;

/**
 * Stand-in for the selfie drone (a device): its flight side (UDP telemetry and control, the Elink
 * requests), its camera (MR100 JSON over TCP or Novatek HTTP CGI) and its FTP server over one media
 * folder with photo/, video/ and their thumb/ subfolders. It listens on the address that the
 * "drone.host" system property names (the app's literal 192.168.1.254 when unset).
 * Usable in-process from tests, or run on its own: DroneStandIn [mr100|novatek] [media folder].
 */
public class DroneStandIn {
    public enum Camera { MR100, NOVATEK }

    public final String host;
    public final File media;
    public final Camera camera;
    public final FlightSide flight;
    public final FtpSide ftp;
    public final Mr100Camera mr100;
    public final NovatekCamera novatek;

    private DroneStandIn(Camera camera, File media) {
        this.host = host();
        this.camera = camera;
        this.media = media;
        for (String dir : new String[] {"photo/thumb", "video/thumb"}) {
            new File(media, dir).mkdirs();
        }
        flight = new FlightSide(this);
        ftp = new FtpSide(this);
        mr100 = camera == Camera.MR100 ? new Mr100Camera(this) : null;
        novatek = camera == Camera.NOVATEK ? new NovatekCamera(this) : null;
    }

    public static String host() {
        return System.getProperty("drone.host", "192.168.1.254");
    }

    public static DroneStandIn start(Camera camera, File media) throws Exception {
        DroneStandIn drone = new DroneStandIn(camera, media);
        drone.ftp.start();
        if (drone.mr100 != null) drone.mr100.start();
        if (drone.novatek != null) drone.novatek.start();
        drone.flight.start();
        return drone;
    }

    public void stop() {
        flight.stop();
        if (mr100 != null) mr100.stop();
        if (novatek != null) novatek.stop();
        ftp.stop();
    }

    public static void main(String[] args) throws Exception {
        Camera camera = args.length > 0 && args[0].equalsIgnoreCase("novatek") ? Camera.NOVATEK : Camera.MR100;
        File media = new File(args.length > 1 ? args[1] : "drone-media");
        DroneStandIn drone = start(camera, media);
        System.out.println("drone stand-in (" + camera + ") on " + drone.host + ", media " + media.getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(drone::stop));
        Thread.currentThread().join();
    }
}
