/*
 * Wi-Fi control sender, built lazily as one shared instance. init logs opt but always passes
 * "rc=elan" to native_init.
 */
package com.dalrorio.rc;

import android.util.Log;

class SendWifiControlData extends SendControlData {

	private SendWifiControlData() {
	}

	public static SendWifiControlData getInstance() {
		if (mInstance == null) {
			mInstance = new SendWifiControlData();
		}
		return mInstance;
	}
	

	
	@Override
	public void init(String opt) {
		String option = "rc=elan";
		Log.i("Log","rc option:" +opt );
		native_init(option);
		
	}

	private static SendWifiControlData mInstance;

}
