package standin.drone;

/** Part of the drone stand-in; see DroneStandIn. */
class FtpSide {
    private final DroneStandIn drone;

    FtpSide(DroneStandIn drone) {
        this.drone = drone;
    }

    void start() throws Exception {
    }

    void stop() {
    }
}
