package com.dalrorio.network;

/**
 * Requests to the drone's flight controller. Each one goes out as one line of words on the native
 * UDP link that Telemetry receives on; the drone answers with Telemetry MSG_* messages.
 */
public class Elink {
    private static Elink sInstance;

    private Elink() {
    }

    public static synchronized Elink getInstance() {
        if (sInstance == null) {
            sInstance = new Elink();
        }
        return sInstance;
    }

    /**
     * One stick frame: the axes run 0..4096 with 2048 at the centre, flag 0 asks for the motors
     * on, ctrl carries 0x01 take-off, 0x02 landing, 0x04 lock, 0x08 aligned, 0x10 turn 180.
     */
    public int sendRC(short thr, short ail, short ele, short rud, byte escape, byte flag, short ctrl) {
        return send("RC " + thr + " " + ail + " " + ele + " " + rud + " " + escape + " " + flag + " " + ctrl);
    }

    public int fillPwmData(float thr, float ail, float ele, float rud) {
        return send("PWM " + thr + " " + ail + " " + ele + " " + rud);
    }

    public int enablePWMData(boolean enable) {
        return send("PWM_ENABLE " + (enable ? 1 : 0));
    }

    public int fillServoData(int servo0, int servo1) {
        return send("SERVO " + servo0 + " " + servo1);
    }

    public int systemCMD(String cmd) {
        return send("SYSTEM " + cmd);
    }

    /**
     * Mode 32 makes the drone signal where it is (find my drone).
     */
    public int setControlMode(int mode) {
        return send("MODE " + mode);
    }

    public int enableTempertureCalibration() {
        return send("TEMP_CALIB");
    }

    public int queryTempertureCalibrationStatus() {
        return send("TEMP_CALIB_QUERY");
    }

    public int factoryMode(boolean enter) {
        return send("FACTORY " + (enter ? 1 : 0));
    }

    public int factoryModeOnly(boolean enter) {
        return send("FACTORY_ONLY " + (enter ? 1 : 0));
    }

    /**
     * Answered by MSG_VERSION_RSP with "fw,cam,op".
     */
    public int verionRequest() {
        return send("VERSION");
    }

    /**
     * Answered by MSG_SN_RSP.
     */
    public int snRequest() {
        return send("SN");
    }

    public int snWrite(String sn) {
        return send("SN_WRITE " + sn);
    }

    /**
     * Answered by MSG_CALIBRATION once the drone starts; flight status sensor bit 23 stays set
     * while it runs.
     */
    public int calibationRequest(int type, int x, int y) {
        return send("CALIB " + type + " " + x + " " + y);
    }

    public int statisticsRequest() {
        return send("STATISTICS");
    }

    public int sendEncrypt() {
        return send("ENCRYPT");
    }

    public int startDebug() {
        return send("DEBUG");
    }

    /**
     * Sends one request line; the byte count, or below 0 when it could not be sent.
     */
    private native int send(String request);
}
