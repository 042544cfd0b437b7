/*
 * Profile that judges the battery by percentage instead of voltage. It starts in photo mode with
 * auto takeoff, a shared live video path, the toss hint and face tracking. It selects the MR100
 * camera commands and RC sender type 3, and supplies its own face-tracking gains and timeout.
 * S02Config builds on it and inherits these thresholds.
 */
package com.dalrorio.config;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.IPCameraManager.IPCameraManager;
import com.dalrorio.rc.SendControlData;
import com.dalrorio.rc.SendControlDataFactory;

public class MR100Config extends DeviceConfig {
	public MR100Config() {
		primary_live_mode = PRIMARY_MODE_PHOTO;
		auto_taking_off = true;
		same_live_video_path = true;
		showTossHint = true;
		supportFaceTracking = true;
		
		supportCarefree = false; 
	}
	
	@Override
	public boolean equals(Object other) {
		// Any MR100Config, including an S02Config, compares equal to this one.
		if( other instanceof MR100Config ) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isRCWeakSignal(int rx_quality) {
		// The weak threshold is -82, lower than the -75 used by the voltage-based profiles.
		return (rx_quality <= -82);
	}

	@Override
	public int isLowBattery(int left, boolean can_charge, int percentage) {
        // Example: 41 percent is normal, 40 is BATTERY_LOW and 20 or less is BATTERY_CRITICAL.
        if (percentage > 40) {
        	return BATTERY_NORMAL;
		
        } else if (percentage > 20 && percentage <=40) {
        	return BATTERY_LOW;
        	
        } else {
        	return BATTERY_CRITICAL;

        }
        
	}

	@Override
	public int decideBatteryLevel(int voltage, boolean canCharge, int percentage) {
		
        // The scale goes up to 6 bars. For example, 100 gives 6, 30 gives 2, 29 gives 1, and both
        // 1 and anything above 100 give 0.
        if (percentage >= 80 && percentage <= 100) {
            return 6;
        }else if(percentage >= 70 && percentage < 80) {
            return 5;
        } else if (percentage >= 60 && percentage < 70) {
            return 4;
        } else if (percentage >= 50 && percentage < 60) {
            return 3;
        } else if (percentage >= 30 && percentage < 50) {
            return 2;
        } else if (percentage > 1 && percentage < 30) {
            return 1;
        } else {
            return 0;
        }
	}

	@Override
	public int decideGPSLevel(int gps_level) {
		return 0;
	}

	@Override
	public int decideRCSignalLevel(int rx_quality) {
    	// No band returns 3, so the level drops from 4 straight to 2; for example, -70 gives 2.
    	if (rx_quality > -50)
    		return 5;
    	else if (rx_quality <= -50 && rx_quality > -70)
    		return 4;
    	else if (rx_quality <= -70 && rx_quality > -80)
    		return 2;
    	else if (rx_quality <= -80 && rx_quality > -90)
    		return 1;
    	else
    		return 0;
	}
	
	@Override
	public CameraCommandFactory.CameraCommand getCameraCommander() {
		return CameraCommandFactory.getInstance(IPCameraManager.CAMERA_MR100);
	}
	
	@Override
	public SendControlData getRCSender() {
		return SendControlDataFactory.createInstance(3);
	}
	
	/**
	 * Gains and lost timeout that replace the base zeros and 1000.
	 */
	public float getFaceTrackingYawP() {
		return 1.44f;
	}
	
	public float getFaceTrackingThrP() {
		return 1.88f;
	}
	
	public long getFaceTrackingLostTimeout() {
		return 888;
	}
}
