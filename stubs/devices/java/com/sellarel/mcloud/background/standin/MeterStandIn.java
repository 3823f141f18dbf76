package com.sellarel.mcloud.background.standin;

import java.io.IOException;

/**
 * Stands in for the classic Bluetooth blood pressure meter ("mCloud-P") and pulse oximeter
 * ("mCloud-O"): it answers the host's commands (util/BluetoothUtils) with the meter's frames,
 * built from the caller's values. The oximeter streams readings from start to stop; the pressure
 * meter acknowledges start and gives its result 1.5 s later (high, low and pulse all 0x1100,
 * 0x5500 or 0xFF00 make an error frame).
 */
public class MeterStandIn extends ClassicBtStandIn {

	public static final String OXIMETER = "00:11:22:33:44:02";
	public static final String PRESSURE_METER = "00:11:22:33:44:01";

	/** Device id: year - 2000, month, day, batch, serial number. */
	public volatile int[] id = { 24, 3, 7, 5, 258 };
	private final int[] mValues;
	private final int mDevice;
	private int mSerial;
	private long mDue;
	private byte[] mLast;

	private MeterStandIn(String name, String address, int device, int... values) {
		super(name, address);
		mDevice = device;
		mValues = values;
		start();
	}

	public static MeterStandIn oximeter(int oxygen, int heartRate) {
		return new MeterStandIn("mCloud-O1", OXIMETER, 'A', oxygen, heartRate);
	}

	public static MeterStandIn pressureMeter(int high, int low, int pulse) {
		return new MeterStandIn("mCloud-P1", PRESSURE_METER, 0x03, high, low, pulse);
	}

	/** A device frame: head, length, the entries, check and end mark. */
	public static byte[] frame(int... entries) {
		byte[] frame = new byte[entries.length + 11];
		int check = 0xFF;
		for (int i = 0; i < 6; i++) {
			frame[i] = (byte) 0xAA;
		}
		frame[6] = (byte) 0x96;
		frame[7] = 0x69;
		frame[8] = (byte) entries.length;
		for (int i = 0; i < entries.length; i++) {
			frame[9 + i] = (byte) entries[i];
			check ^= entries[i];
		}
		frame[frame.length - 2] = (byte) check;
		frame[frame.length - 1] = 0x7E;
		return frame;
	}

	private boolean oxygen() {
		return mValues.length == 2;
	}

	@Override
	protected void answer(byte[] request) throws IOException {
		// Host commands are 13 bytes, the function word at 9.
		for (int i = 9; i < request.length; i += 13) {
			switch (request[i]) {
			case 0x01:
				send(frame(0x81, mDevice, 0, id[0], id[1], id[2], id[3], id[4] >> 8, id[4] & 0xFF));
				break;
			case 0x02:
				if (!oxygen()) {
					send(frame(0xA2, mDevice));
				}
				mDue = System.currentTimeMillis() + (oxygen() ? 0 : 1500);
				break;
			case 0x03:
				mDue = 0;
				send(frame(0x83, mDevice));
				break;
			case 0x05:
				if (mLast != null) {
					// The oximeter repeats its last frame; the pressure meter sends the last high.
					send(oxygen() ? mLast : frame(0x82, mDevice, 0, mValues[0] >> 8, mValues[0] & 0xFF));
				}
				break;
			case 0x0B:
				send(frame(0x8B, mDevice));
				break;
			}
		}
	}

	@Override
	protected void ended() {
		mDue = 0;
	}

	@Override
	protected void idle() throws IOException {
		if (mDue == 0 || System.currentTimeMillis() < mDue) {
			return;
		}
		if (oxygen()) {
			mSerial = mSerial % 255 + 1;
			// serial, oxygen, heart rate, perfusion, then 10 wave samples
			mLast = frame(0xA2, mDevice, mSerial, mValues[0], mValues[1], 5, 10, 20, 30, 40, 50, 60, 50, 40, 30, 20);
			mDue += 500;
		} else {
			mLast = frame(0x92, mDevice, 0, mValues[0] >> 8, mValues[0] & 0xFF, mValues[1] >> 8, mValues[1] & 0xFF,
					mValues[2] >> 8, mValues[2] & 0xFF);
			mDue = 0;
		}
		send(mLast);
	}
}
