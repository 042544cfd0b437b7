/*
 * Device profile whose live view starts in photo mode. It turns a voltage reading into a warning
 * state and 0–5 bars, and radio quality into a weak flag and 0–5 bars. The voltage thresholds
 * depend on canCharge, and the percentage argument is never read.
 */
package com.dalrorio.config;

class AirSelfieConfig extends DeviceConfig {
	

	AirSelfieConfig() {
		primary_live_mode = PRIMARY_MODE_PHOTO;
	}
	
	@Override
	public boolean equals(Object other) {
		// Any two AirSelfieConfig objects compare equal, whatever their SSID or fields.
		if( other instanceof AirSelfieConfig ) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isRCWeakSignal(int rx_quality) {
		// -75 counts as weak and -74 does not.
		return (rx_quality <= -75);
	}

	@Override
	public int isLowBattery(int voltage, boolean canCharge, int percentage) {
		// The thresholds are lower when canCharge is true. For example, 63 gives BATTERY_LOW when
		// charging but BATTERY_CRITICAL when not.
		if(canCharge) {
			if(voltage <= 62){
				return BATTERY_CRITICAL;
				
			} else if(voltage <= 64){
				return BATTERY_LOW;
				
			} else
				return BATTERY_NORMAL;
        			
		} else {
	        if (voltage <= 70) {
	        	return BATTERY_CRITICAL;
	    		
	        } else if (voltage <= 74) {
	        	return BATTERY_LOW;
	        	
	        } else 
	        	return BATTERY_NORMAL;
		}
	}

	@Override
	public int decideBatteryLevel(int voltage, boolean canCharge, int percentage) {
	    // Example: voltage 70 gives 3 bars when canCharge is true, but 0 when it is false, because
	    // the non-charging scale bottoms out at 73. Charging values below 61 give 0.
	    if (canCharge) {
	        if (voltage >= 74) {
	            return 5;
	        } else if (voltage >= 72 && voltage < 74) {
	            return 4;
	        } else if (voltage >= 68 && voltage < 72) {
	            return 3;
	        } else if (voltage > 64 && voltage < 68) {
	            return 2;
	        } else if (voltage >= 61 && voltage <= 64) {
	            return 1;
	        } else {
	            return 0;
	        }
	    } else {
	        // normal battery consumption
	        if (voltage >= 82) {
	            // Non-charging steps are two units wide: 81 gives 4, 79 gives 3, 77 gives 2 and 73
	            // through 76 give 1.
	            return 5;
	        } else if (voltage < 82 && voltage > 80) {
	            return 4;
	        } else if (voltage <= 80&& voltage > 78) {
	            return 3;
	        } else if (voltage <= 78 && voltage > 76) {
	            return 2;
	        } else if (voltage <= 76 && voltage >= 73) {
	            return 1;
	        } else {
	            return 0;
	        }
	    }
	}


	@Override
	public int decideGPSLevel(int gps_level) {
		// GPS strength always shows zero bars.
		return 0;
	}
	
	@Override
	public int decideRCSignalLevel(int rx_quality) {
    	// Each band covers 15 units down to -70, then 10 units. For example, -60 gives 3, -85
    	// gives 1 and -90 or lower gives 0.
    	if (rx_quality > -40)
    		return 5;
    	else if (rx_quality <= -40 && rx_quality > -55)
    		return 4;
    	else if (rx_quality <= -55 && rx_quality > -70)
    		return 3;
    	else if (rx_quality <= -70 && rx_quality > -80)
    		return 2;
    	else if (rx_quality <= -80 && rx_quality > -90)
    		return 1;
    	else
    		return 0;		
	}
}
