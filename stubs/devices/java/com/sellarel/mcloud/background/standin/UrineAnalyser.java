package com.sellarel.mcloud.background.standin;

import com.sellarel.mcloud.background.urine.UrineProtocal;

import java.nio.charset.StandardCharsets;

/**
 * Stands in for the urine analyser on BLE ("EMP…", the FFB0 service whose FFB2 characteristic
 * carries both ways). Frames: AA 55, command, length, payload, low byte of the sum of command,
 * length and payload. Device info (1) gives its id; start (2) is acknowledged empty, then the
 * strip's results the caller gave follow as text; set time (3) is acknowledged.
 */
public class UrineAnalyser extends BlePeripheral {

	private final String mStrip;

	public UrineAnalyser(String strip) {
		super("EMP-01", "00:11:22:33:44:07", "0000ffb0-0000-1000-8000-00805f9b34fb",
				"0000ffb2-0000-1000-8000-00805f9b34fb", "0000ffb2-0000-1000-8000-00805f9b34fb", null);
		mStrip = strip;
	}

	@Override
	protected void onWrite(byte[] frame) {
		int command = frame[2];
		switch (command) {
		case 1:
			send(frame(command, "EMP-U120"), 50);
			break;
		case 2:
			send(frame(command, ""), 50);
			send(frame(command, mStrip), 1000);
			break;
		case 3:
			send(frame(command, ""), 50);
			break;
		default:
			break;
		}
	}

	private static byte[] frame(int command, String text) {
		return UrineProtocal.packageData(command, text.getBytes(StandardCharsets.UTF_8));
	}
}
