package standin.drone;

/** Part of the drone stand-in; see DroneStandIn. */
class NovatekCamera {
    private final DroneStandIn drone;

    NovatekCamera(DroneStandIn drone) {
        this.drone = drone;
    }

    void start() throws Exception {
    }

    void stop() {
    }
}
