package com.dalrorio.network;

/**
 * The drone's latest flight status (telemetry message 20). Telemetry holds one instance, and the
 * native receive loop writes its fields in place.
 */
public class FlightStatus {
    /**
     * Flight mode: 0 ready, 1 failsafe, 2 turn-180, 3 alarm, 6 ATT, 13 NAV, 17 GPS, 21 OPT.
     */
    public int flight;
    /**
     * Sensor and state bits, as FlyBaseActivity.parseApStatus reads them.
     */
    public int sensor;
    public int battery;
    /**
     * Battery capacity left, in percent.
     */
    public int batt_cap;
    public long gps;
    public long hacc;
    public long vacc;
}
