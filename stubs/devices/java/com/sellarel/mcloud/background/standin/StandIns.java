package com.sellarel.mcloud.background.standin;

/**
 * Not product code: puts the stand-in of a device (stubs/devices) in place, with values from
 * system properties, so that the start can drive it.
 */
public class StandIns {

	public static void install(int device) {
		switch (device) {
		default:
			System.out.println("no stand-in for device " + device);
			break;
		}
	}
}
