/*
 * Abstract base that passes control, remote, PWM and servo data to native code. Subclasses provide
 * init, and the factory picks the concrete class. The fillControlData overloads with fewer
 * arguments fill in false for the missing flags and go through the ten-argument form. The last
 * four methods return -1 here without any native call.
 */
package com.dalrorio.rc;

public abstract class SendControlData {
	
	abstract public void init(String opt);
	

	protected native int native_init(String opt);

	protected native int native_deinit();

	protected native int native_fillControlData(float gaz, float yaw, float pitch,
			float roll, int cam_r, int rec_r, int mode_r, int home_r,
			boolean takeOff, boolean land, boolean urgency, boolean isGhost);
	
	protected native int native_fillControlDataV2(float gaz, float yaw, float pitch,
												  float roll, int cam_r, int rec_r, int mode_r, int home_r,
												  boolean takeOff, boolean land, boolean urgency, boolean isGhost, long timeLow, long timeHigh);

	protected native int native_fillRemoteData(int gpsfix, int latitude,
			int longitude, int bearing, int directional, int barometer,
			int speed, int accuracy, int snum);
	
	protected native int native_fillServoData(int obj, int cmd);
	
	protected native int native_fillPwmData(int gaz, int yaw, int pitch,
			int roll);
	
	protected native int native_fillenablePwmData( boolean enabled);
	
	public int fillControlDataV2(ControlData controlData, int cam_r,
                                 int rec_r, int mode_r, int home_r, boolean takeOff, boolean land,
                                 boolean urgency, boolean isCalibrate){
		// Despite the name, this value is in milliseconds.
		long timeUs = System.currentTimeMillis();
		
		// Pitch takes accelero_theta, roll takes accelero_phi, and isCalibrate goes into the
		// native isGhost slot. The time is split in base 1e8: 1234567890123 ms gives low 67890123
		// and high 12345.
		return native_fillControlDataV2(controlData.gaz, controlData.yaw,
				controlData.accelero_theta, controlData.accelero_phi, cam_r, rec_r,
				mode_r, home_r, takeOff, land, urgency, isCalibrate, timeUs % 100000000, timeUs / 100000000);
		
	}

	public int fillControlData(ControlData controlData, int cam_r,
			int rec_r, int mode_r, int home_r, boolean takeOff, boolean land,
			boolean urgency, boolean isCalibrate, boolean isPressureNormal) {

		// The same argument mapping as V2 applies, and isPressureNormal is not passed on.
		return native_fillControlData(controlData.gaz, controlData.yaw,
				controlData.accelero_theta, controlData.accelero_phi, cam_r, rec_r,
				mode_r, home_r, takeOff, land, urgency, isCalibrate);
	}
	
	public int fillControlData(ControlData controlData, int cam_r,
			int rec_r, int mode_r, int home_r, boolean takeOff, boolean land,
			boolean urgency, boolean isCalibrate) {

		return fillControlData(controlData,cam_r, rec_r,mode_r, home_r,
				 takeOff,  land,  urgency,  isCalibrate, false);
	}
	
	public int fillControlData(ControlData controlData, int cam_r,
			int rec_r, int mode_r, int home_r, boolean takeOff, boolean land,
			boolean urgency) {

		return fillControlData(controlData,cam_r, rec_r,mode_r, home_r,
				 takeOff,  land,  urgency,  false, false);
	}
	

	/**
	 * The values are passed as already scaled by the RemoteInfo constructors.
	 */
	public int fillRemoteData(RemoteInfo remoteInfo) {
		return native_fillRemoteData(remoteInfo.gpsfix, remoteInfo.latitude,
				remoteInfo.longitude, remoteInfo.bearing, remoteInfo.directional,
				remoteInfo.barometer, remoteInfo.speed, remoteInfo.accuracy,
				remoteInfo.snum);
	}

	public int fillPwmData(int gaz, int yaw, int pitch, int roll) {
		return native_fillPwmData(gaz, yaw, pitch, roll);
	}
	
	public int enablePwmData(boolean enable)
	{
		return native_fillenablePwmData(enable);
	}
	
	public int fillServoData(int obj, int cmd)
	{
		return native_fillServoData(obj, cmd);
	}
	
	public void deinit() {
		native_deinit();
	}

	/**
	 * Returns -1 unless a subclass overrides it.
	 */
	public int systemCMD(String cmd)
	{
		return -1;
	}
	
	public int queryTempertureCalibrationStatus()
	{
		return -1;
	}
	
	public int enableTempertureCalibration()
	{
		return -1;
	}
	
	public int setControlMode(int mode)
	{
		return -1;
	}
}
