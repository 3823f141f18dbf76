/*
 * Converts between bytes and the ints, shorts, dates and hex text the device protocols use; every
 * method is static and keeps no state.
 */
package com.sellarel.mcloud.background.util;

import java.util.Date;

/**
 * Byte helpers for the device protocols. Multi-byte values are big-endian: the last byte of
 * intToByteArray is the low byte, which is MyTimeStamp's 4 ms field.
 */
public class IOUtils {

	public static String bytesToHexString(byte[] src) {
		if (src == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (byte b : src) {
			// Masking keeps a negative byte as two hex digits: -1 gives FF.
			builder.append(String.format("%02X", b & 0xff));
		}
		return builder.toString();
	}

	/**
	 * The first len bytes as hex, separated by spaces.
	 */
	public static String cmdToString(byte[] cmd, int len) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < len && i < cmd.length; i++) {
			// A len beyond the array stops at its end, and the trailing space is trimmed.
			builder.append(String.format("%02X ", cmd[i] & 0xff));
		}
		return builder.toString().trim();
	}

	public static int byteArrayToInt(byte[] b, int offset) {
		// 00 00 01 02 gives 258; the caller must have four bytes from offset.
		return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
				| ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
	}

	public static short byteArrayToShort(byte[] b, int offset) {
		// FF 38 gives -200, since the result is signed.
		return (short) (((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff));
	}

	/**
	 * The same 4 bytes as byteArrayToInt, read as unsigned seconds since 1970.
	 */
	public static Date bytesToDate(byte[] b, int offset) {
		// The mask keeps a stamp with its top bit set from falling before 1970.
		return new Date((byteArrayToInt(b, offset) & 0xffffffffL) * 1000L);
	}

	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] shortToByteArray(short value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	public static int signedConvertToUnsigned(byte b) {
		return b & 0xff;
	}

	/**
	 * The two's complement, so that a byte sum plus its complement is 0.
	 */
	public static byte getComplement(byte b) {
		// For a sum of 0x12 the complement is 0xEE, and 0x12 + 0xEE leaves 0 in the low byte.
		return (byte) -b;
	}
}
