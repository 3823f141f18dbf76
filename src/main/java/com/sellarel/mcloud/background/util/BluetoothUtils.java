/*
 * Holds constants and static helpers for classic Bluetooth meters: the serial-port UUID, prebuilt
 * command frames, MAC checks and reflective pairing. It also has decoders that find a frame head
 * in a buffer of unsigned entries and tell whether the frame's entries have arrived.
 */
package com.sellarel.mcloud.background.util;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Classic Bluetooth helpers and the frames of the blood pressure and blood oxygen meters.
 *
 * A frame: the head AA AA AA AA AA AA 96 69 (8 entries), the length L, then L entries (function
 * word, device byte, payload), the check (0xFF xor those L entries) and the end mark 0x7E.
 */
public class BluetoothUtils {

	/** The serial port service record. */
	public static final UUID PRIVATE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Each command frame has 13 entries with L = 2 (the function word and device 0x00), so its
	 * check is 0xFF ^ function: START ends 02 00 FD 7E.
	 */
	public static final int[] MEASURE_CMD_QUERY_TERMINAL = command(0x01);
	public static final int[] MEASURE_CMD_START = command(0x02);
	public static final int[] MEASURE_CMD_STOP = command(0x03);
	public static final int[] MEASURE_CMD_RESEND_LAST_DATA = command(0x05);
	public static final int[] MEASURE_CMD_TEST_BT = command(0x0B);

	private static int[] command(int function) {
		return new int[] { 0xAA, 0xAA, 0xAA, 0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x02, function, 0x00,
				0xFF ^ function, 0x7E };
	}

	/**
	 * Accepts six colon-separated hex pairs in either letter case; null gives false.
	 */
	public static boolean isMacAddr(String addr) {
		return addr != null && addr.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");
	}

	public static boolean setPin(Class<?> btClass, BluetoothDevice device, String pin) throws Exception {
		// setPin is looked up on the given class and invoked on the device, with the pin sent as
		// its bytes in the default charset.
		Method setPin = btClass.getMethod("setPin", byte[].class);
		return (Boolean) setPin.invoke(device, pin.getBytes());
	}

	public static boolean createBond(BluetoothDevice device) {
		return device.createBond();
	}

	public static byte[] intArrayToByte(int[] values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	public static short signedConvertToUnsigned(byte b) {
		// Keeps the value 0 to 255 in a short: 0x96, read as byte -106, becomes 150.
		return (short) (b & 0xff);
	}

	/**
	 * Looks for at least six 0xAA entries followed by 0x96, 0x69; returns the position of the
	 * 0x69 entry, or 0 if no frame head is found.
	 */
	public static short decodeIdentFrameHead(short[] buffer, int start, int end) {
		short counter = 0;
		for (int pos = start; pos < end && pos < buffer.length; pos++) {
			// Entries are compared with unsigned values, so the buffer must hold bytes converted
			// by signedConvertToUnsigned.
			if (buffer[pos] == 0xAA) {
				counter++;
				continue;
			}
			if (counter >= 6 && buffer[pos] == 0x96 && pos + 1 < buffer.length && buffer[pos + 1] == 0x69) {
				// 0 can mean "not found" because a real 0x69 has at least seven entries before it.
				return (short) (pos + 1);
			}
			counter = 0;
		}
		return 0;
	}

	/**
	 * The position of the head when its L entries have all arrived within len, else 0.
	 */
	public static short isFrameComplete(short[] buffer, int len) {
		short pos = decodeIdentFrameHead(buffer, 0, len);
		if (pos == 0 || pos > (len - 3)) {
			return 0;
		}
		int frameLength = buffer[pos + 1];
		// For a head at 0 the 0x69 is at 7 and L at 8; with L = 2 the entries sit at 9 and 10, so
		// len must reach 11.
		if (pos > (len - 2 - frameLength)) {
			return 0;
		}
		return pos;
	}
}
