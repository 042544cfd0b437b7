package com.dalrorio.rc;

public class SendDummyControlData extends  SendControlData {

	@Override
	public boolean equals(Object o) {
		// All instances compare equal, which matches the factory handing out one shared instance.
		if(o instanceof SendDummyControlData)
			return true;
		return false;
	}
	
	@Override
	public void deinit() {
	}

	@Override
	public int enablePwmData(boolean enable) {
		return 0;
	}

	@Override
	public int fillControlData(ControlData controlData, int cam_r, int rec_r,
			int mode_r, int home_r, boolean takeOff, boolean land,
			boolean urgency) {
		return 0;
	}

	@Override
	public int fillControlData(ControlData controlData, int cam_r, int rec_r,
			int mode_r, int home_r, boolean takeOff, boolean land,
			boolean urgency, boolean isCalibrate) {
		return 0;
	}
	

	@Override
	public int fillControlDataV2(ControlData controlData, int cam_r, int rec_r,
                                 int mode_r, int home_r, boolean takeOff, boolean land,
                                 boolean urgency, boolean isCalibrate) {
		return 0;
	}

	@Override
	public int fillPwmData(int gaz, int yaw, int pitch, int roll) {
		return 0;
	}

	@Override
	public int fillRemoteData(RemoteInfo remoteInfo) {
		return 0;
	}

	@Override
	public void init(String opt) {
	}
	
}
