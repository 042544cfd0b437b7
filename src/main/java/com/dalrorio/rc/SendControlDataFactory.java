/*
 * Maps a type code to a SendControlData. TYPE_WIFI and TYPE_ELAN are both 1, so both return the
 * lazily built Wi-Fi singleton. Dummy and Elink return static instances shared by all callers, and
 * any other code throws IllegalArgumentException.
 */
package com.dalrorio.rc;

public class SendControlDataFactory {

	@Deprecated
	public final static int TYPE_WIFI = 1;
	public final static int TYPE_ELAN = 1;
	public final static int TYPE_DUMMY = 2;
	public final static int TYPE_ELINK = 3;
	
	@SuppressWarnings("deprecation")
	public static SendControlData createInstance(int type) {

		if (type == TYPE_WIFI) {
			return SendWifiControlData.getInstance();
		} else if (type == TYPE_DUMMY) {
			return mSendDummyControlData;
		} else if(type == TYPE_ELINK) {
			return mElinkRCData;
		}
		else {
			throw new IllegalArgumentException("unknown type:" + type );
		}
	}

	private static SendDummyControlData mSendDummyControlData = new SendDummyControlData();
	private static ElinkRCData mElinkRCData = new ElinkRCData();
}
