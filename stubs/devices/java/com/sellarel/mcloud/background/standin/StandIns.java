package com.sellarel.mcloud.background.standin;

/**
 * Not product code: puts the stand-in of a device (stubs/devices) in place, with values from
 * system properties, so that the start can drive it.
 */
public class StandIns {

	public static void install(int device) {
		switch (device) {
		case 1:
			if (Boolean.getBoolean("bt2")) {
				MeterStandIn.pressureMeter(Integer.getInteger("high", 128), Integer.getInteger("low", 84),
						Integer.getInteger("pulse", 71));
			}
			break;
		case 2:
			MeterStandIn.oximeter(Integer.getInteger("oxygen", 97), Integer.getInteger("heartRate", 76));
			break;
		default:
			System.out.println("no stand-in for device " + device);
			break;
		}
	}
}
