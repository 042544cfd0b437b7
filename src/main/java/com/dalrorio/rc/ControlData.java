/*
 * Holds one frame of stick values; set takes theta before phi, the reverse of the field order, and
 * toString labels phi as ali and theta as ele.
 */
package com.dalrorio.rc;

public class ControlData {
	public float gaz;
	public float yaw;
	public float accelero_phi;
	public float accelero_theta;

	public void set(float gaz, float yaw, float accelero_theta,
			float accelero_phi) {
		this.yaw = yaw;
		this.gaz = gaz;
		this.accelero_phi = accelero_phi;
		this.accelero_theta = accelero_theta;
	}

	@Override
	public String toString() {
		return "Control Data: gaz:" + gaz + " yaw:" + yaw + " ali:" + accelero_phi
		+ " ele:" + accelero_theta;
	}
}
