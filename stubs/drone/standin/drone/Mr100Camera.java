package standin.drone;

/** Part of the drone stand-in; see DroneStandIn. */
class Mr100Camera {
    private final DroneStandIn drone;

    Mr100Camera(DroneStandIn drone) {
        this.drone = drone;
    }

    void start() throws Exception {
    }

    void stop() {
    }
}
