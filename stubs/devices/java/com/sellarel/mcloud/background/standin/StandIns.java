package com.sellarel.mcloud.background.standin;

/**
 * Not product code: puts the stand-in of a device (stubs/devices) in place, with values from
 * system properties, so that the start can drive it.
 */
public class StandIns {

	public static void install(int device) {
		switch (device) {
		case 1:
			new BleBloodPressureMeter(Integer.getInteger("high", 135), Integer.getInteger("low", 88),
					Integer.getInteger("pulse", 64)).install();
			break;
		case 7:
			new UrineAnalyser(System.getProperty("strip", "LEU -;NIT -;PRO -;PH 6.0;GLU -")).install();
			break;
		default:
			System.out.println("no stand-in for device " + device);
			break;
		}
	}
}
