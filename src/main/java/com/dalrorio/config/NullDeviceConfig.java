/*
 * Fallback profile used when the SSID gives no usable or known prefix. It marks the device as
 * TYPE_DUMMY and turns off one-key takeoff and landing. It reports no warnings and zero bars, and
 * selects the dummy camera and RC sender type 2.
 */
package com.dalrorio.config;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.rc.SendControlData;
import com.dalrorio.rc.SendControlDataFactory;

public class NullDeviceConfig extends DeviceConfig {
	public NullDeviceConfig() {
		device_type = TYPE_DUMMY;
		support_one_key_takeoff = false;
		support_one_key_landing = false;
		same_live_video_path = true;
	}

	@Override
	public boolean isRCWeakSignal(int rx_quality) {
		return false;
	}

	@Override
	public int isLowBattery(int left, boolean can_charge, int percentage) {
		return BATTERY_NORMAL;
	}
	
	@Override
	public CameraCommandFactory.CameraCommand getCameraCommander() {
		return CameraCommandFactory.getInstance(IPCameraManager.CAMERA_DUMMY);
	}
	
	@Override
	public SendControlData getRCSender() {
		return SendControlDataFactory.createInstance(2);
	}

	@Override
	public int decideBatteryLevel(int voltage, boolean canCharge,
			int percentage) {
		return 0;
	}

	@Override
	public int decideGPSLevel(int gps_level) {
		return 0;
	}

	@Override
	public int decideRCSignalLevel(int rx_quality) {
		return 0;
	}

	@Override
	public String getSSID() {
		// Always returns null, whatever mSSID holds.
		return null;
	}
}
