/*
 * Device profile with the same thresholds as the AirSelfie profile, and it also starts the live
 * view in photo mode. Voltage readings become a warning state and 0–5 bars, on separate scales for
 * charging and non-charging. Radio quality becomes a weak flag and 0–5 bars; percentage is
 * ignored.
 */
package com.dalrorio.config;

public class CicadaKConfig extends DeviceConfig {


	CicadaKConfig() {
		primary_live_mode = PRIMARY_MODE_PHOTO;
	}
	
		
	@Override
	public boolean equals(Object other) {
		// Every CicadaKConfig instance equals every other, regardless of state.
		if( other instanceof CicadaKConfig ) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isRCWeakSignal(int rx_quality) {
		// -75 or lower counts as weak.
		return (rx_quality <= -75);
	}

	@Override
	public int isLowBattery(int voltage, boolean canCharge, int percentage) {
		// Example: voltage 64 is BATTERY_LOW when canCharge is true, and BATTERY_CRITICAL when it
		// is false.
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
		if(canCharge) {
	        // With canCharge, 74 or more gives 5 bars and 65–67 give 2. Values under 61 give 0.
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
	            // Without charging, 82 or more gives 5 bars, 73–76 give 1 and anything under 73
	            // gives 0.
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
		// No GPS bars are reported.
		return 0;
	}
	
	@Override
	public int decideRCSignalLevel(int rx_quality) {
    	// Example: -40 falls in the second band and gives 4, while -39 gives 5.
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
