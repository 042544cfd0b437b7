/*
 * Profile for a device with a camera servo. Every reading maps to no warning and zero bars, and
 * all other settings keep the base defaults.
 */
package com.dalrorio.config;

public class E05Config extends DeviceConfig {

	
	public E05Config() {
		has_cam_servo = true;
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
	public int decideBatteryLevel(int voltage, boolean canCharge, int percentage) {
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
}
