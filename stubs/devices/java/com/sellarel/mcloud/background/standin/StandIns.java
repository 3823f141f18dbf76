package com.sellarel.mcloud.background.standin;

/**
 * Not product code: puts the stand-in of a device (stubs/devices) in place, with values from
 * system properties, so that the start can drive it.
 */
public class StandIns {

	public static void install(int device) {
		switch (device) {
		case 5:
			FetalHeartProbe.plug(Double.parseDouble(System.getProperty("bpm", "140")));
			break;
		default:
			System.out.println("no stand-in for device " + device);
			break;
		}
	}
}
