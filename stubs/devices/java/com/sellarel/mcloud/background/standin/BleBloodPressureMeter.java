package com.sellarel.mcloud.background.standin;

/**
 * Stands in for the blood pressure meter on BLE ("mCloud-T…", the FC00 service with TX FCA0, RX
 * FCA1 and the configuration characteristic FCA2). It answers the host's frames (AA×6 96 69, L,
 * function, device, payload, 0xFF xor check, 7E): query (01) with its date, batch and serial,
 * start (02) with the reading the caller gave (function 92), resend (05) with its high pressure
 * (function 82), stop (03).
 */
public class BleBloodPressureMeter extends BlePeripheral {

	private final int mHigh;
	private final int mLow;
	private final int mPulse;

	public BleBloodPressureMeter(int high, int low, int pulse) {
		super("mCloud-T01", "00:11:22:33:44:01", "0000fc00-0000-1000-8000-00805f9b34fb",
				"0000fca0-0000-1000-8000-00805f9b34fb", "0000fca1-0000-1000-8000-00805f9b34fb",
				"0000fca2-0000-1000-8000-00805f9b34fb");
		mHigh = high;
		mLow = low;
		mPulse = pulse;
	}

	@Override
	protected void onWrite(byte[] frame) {
		switch (frame[9]) {
		case 0x01:
			// made 2024-01-15, batch 3, serial 258
			send(MeterStandIn.frame(0x91, 0x03, 0, 24, 1, 15, 3, 1, 2), 50);
			break;
		case 0x02:
			send(MeterStandIn.frame(0x92, 0x03, 0, mHigh >> 8, mHigh & 0xFF, mLow >> 8, mLow & 0xFF, mPulse >> 8,
					mPulse & 0xFF), 500);
			break;
		case 0x05:
			// the last high pressure
			send(MeterStandIn.frame(0x82, 0x03, 0, mHigh >> 8, mHigh & 0xFF), 50);
			break;
		case 0x03:
			send(MeterStandIn.frame(0x93, 0x03), 50);
			break;
		default:
			break;
		}
	}
}
