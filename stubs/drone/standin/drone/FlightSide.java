package standin.drone;

/** Part of the drone stand-in; see DroneStandIn. */
class FlightSide {
    private final DroneStandIn drone;

    FlightSide(DroneStandIn drone) {
        this.drone = drone;
    }

    void start() throws Exception {
    }

    void stop() {
    }
}
