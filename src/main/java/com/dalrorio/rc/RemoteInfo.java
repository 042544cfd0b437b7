/*
 * Packs a phone's GPS and heading readings into scaled integers for
 * SendControlData.fillRemoteData. The constructors convert degrees to 1e7 units and other values
 * to hundredths, and each cast truncates toward zero, so a speed of 3.456 becomes 345. The
 * seven-argument form stores its directional argument in bearing and leaves directional at 0.
 */
package com.dalrorio.rc;

public class RemoteInfo {
	public int gpsfix;
	/* latitude and longitude scale 1e^7 */
	public int latitude;
	public int longitude;
	/* note scale: 10^-2 */
	public int bearing;
	public int directional;
	public int barometer;
	public int speed; // scale 10^-2
	public int accuracy; // scale 10^-2
	public int snum;

	/**
	 * Heading-only form: all position fields stay 0 and gpsfix is 0.
	 */
	public RemoteInfo(float directional) {
		gpsfix = 0;
		latitude = 0;
		longitude = 0;
		bearing = 0;
		this.directional = (int) (directional * 100);
		barometer = 0;
		speed = 0;
		accuracy = 0;
		snum = 0;
	}

	public RemoteInfo(int gpsfix, double latitude, double longitude,
			float bearing, float directional, float speed, float accuracy,
			int snum) {
		this.gpsfix = gpsfix;
		// Example: 31.2345678 degrees becomes 312345678, which still fits in an int for ±180
		// degrees.
		this.latitude = (int) (latitude * 1e7);
		this.longitude = (int) (longitude * 1e7);
		this.bearing = (int) (bearing * 100);
		this.directional = (int) (directional * 100);
		this.barometer = 0;
		this.speed = (int) (speed * 100);
		this.accuracy = (int) (accuracy * 100);
		this.snum = snum;
	}

	public RemoteInfo(int gpsfix, double latitude, double longitude,
			float directional, float speed, float accuracy, int snum) {
		this.gpsfix = gpsfix;
		this.latitude = (int) (latitude * 1e7);
		this.longitude = (int) (longitude * 1e7);
		this.bearing = (int) (directional * 100);
		this.directional = 0;
		this.barometer = 0;
		this.speed = (int) (speed * 100);
		this.accuracy = (int) (accuracy * 100);
		this.snum = snum;
	}

}
