/*
 * Holds a pair of start and end temperatures in public mutable fields.
 */
package com.dalrorio.network;

public class TempertureCalibStatus {

	public float temp_start;
	public float temp_end;
	
	public TempertureCalibStatus(float temp_start, float temp_end) {
		this.temp_start = temp_start;
		this.temp_end = temp_end;
	}
}
