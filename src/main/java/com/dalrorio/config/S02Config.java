/*
 * MR100 profile without the toss hint, with smaller face-tracking gains and a shorter lost
 * timeout.
 */
package com.dalrorio.config;

public class S02Config extends MR100Config {
	
	public S02Config() {
		showTossHint = false;
		supportFaceTracking = true;
	}
	
	public float getFaceTrackingYawP() {
		return 0.668f;
	}
	
	public float getFaceTrackingThrP() {
		return 0.88f;
	}
	
	public long getFaceTrackingLostTimeout() {
		return 500;
	}
}
