/*
 * Holds two threshold constants and three-entry color arrays; every entry is fully opaque, with
 * alpha 255.
 */
package com.dalrorio.settings;

import android.graphics.Color;

public class Constant {
	
	public static final int SD_RECORDING_DISABLED_THRESHOLD = 100 ;
	public static final int SD_SNAPSHOT_DISABLED_THRESHOLD = 10 ;
	
	/**
	 * All three gray entries are identical, the white array steps from 160 to 255 per channel, and
	 * the red array ends in pure red.
	 */
	public static final int[] COLORS_GRAY = new int[] {
		Color.argb(255, 160, 160, 160),
		Color.argb(255, 160, 160, 160),
		Color.argb(255, 160, 160, 160)
	}; 
	
	public static final int[] COLORS_WHITE = new int[] {
		Color.argb(255, 160, 160, 160),
		Color.argb(255, 225, 225, 225),
		Color.argb(255, 255, 255, 255)
	}; 
	
	public static final int[] COLORS_RED = new int[] {
		Color.argb(255, 225, 225, 225),
		Color.argb(255, 225, 225, 225),
		Color.argb(255, 255, 0, 0),
	}; 

}
