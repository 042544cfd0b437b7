/*
 * Integer state codes are grouped by range so the groups never collide: flight states sit below
 * 100 and are not consecutive (ATTI is 6, OPT is 21), smart-mode states use 100–103 and
 * turn-around states use 200–202.
 */
package com.dalrorio.settings;

public class FlightState {
    /**
     * 飞行状态
     */
    
	public static final int IDLE = 0;
    public static final int FAILSAFE = 1;
    public static final int TURN180 = 2;
    public static final int ALARM = 3;
    public static final int NAVI = 13;
    public static final int GPS = 17;
    public static final int ATTI = 6;
    public static final int OPT = 21;
    

    /**
     * 智能模式状态
     */
    public static final int SM_IDLE = 100;
    public static final int SM_TAKING_OFF = 101;
    public static final int SM_FLYING = 102;
    public static final int SM_LANDING = 103;

    /*
     * 180调头状态
     */
    public static final int TURN180_INIT = 200;
    public static final int TURN180_TURNING = 201;
    public static final int TURN180_COMPLETED = 202;


}
