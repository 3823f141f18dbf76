/*
 * Unit tests of the meter frame parsing in BPProtocal and BOProtocal and of BluetoothUtils' head
 * search, fed with frames built by MeterStandIn.frame. details() flattens every reply to
 * "command:status:detail", so a whole reply array is compared in one assertion. The tests cover a
 * frame split across two unpack calls, the pressure meter's error codes and its start
 * acknowledgement, and the oxygen meter dropping a repeated serial number.
 */
package com.sellarel.mcloud.background.util;

import static com.sellarel.mcloud.background.standin.MeterStandIn.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.bloodoxygen.BOProtocal;
import com.sellarel.mcloud.background.bloodpressure.BPProtocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MeterFramesTest {

	/**
	 * Every reply must carry a detail, because new String throws on null.
	 */
	private static String[] details(Reply[] replies) {
		String[] details = new String[replies.length];
		for (int i = 0; i < replies.length; i++) {
			details[i] = replies[i].command + ":" + replies[i].status + ":" + new String(replies[i].detail);
		}
		return details;
	}

	/**
	 * Splits each value into a high and a low byte, for example 128 into 0 and 128, and 0x1100
	 * into 0x11 and 0x00.
	 */
	private static byte[] pressure(int high, int low, int pulse) {
		return frame(0x92, 3, 0, high >> 8, high & 0xFF, low >> 8, low & 0xFF, pulse >> 8, pulse & 0xFF);
	}

	@Test
	public void frameHeadIsFoundAfterNoiseAndDecodedOnceItsEntriesArrived() {
		short[] fiveAA = { 0xAA, 0xAA, 0xAA, 0xAA, 0xAA, 0x96, 0x69, 2, 0x83, 3, 0x7F, 0x7E };
		// Five 0xAA before 0x96 0x69 are not enough for this search, so it gives 0.
		assertEquals(0, BluetoothUtils.decodeIdentFrameHead(fiveAA, 0, 12));

		byte[] f = pressure(128, 84, 71);
		// The frame is placed after seven zero bytes of noise.
		byte[] in = new byte[7 + f.length];
		System.arraycopy(f, 0, in, 7, f.length);
		BPProtocal bp = new BPProtocal();
		// The first 20 bytes leave the frame incomplete, so the result is null while the
		// BPProtocal instance keeps the bytes.
		assertNull(bp.unpack(2, Arrays.copyOfRange(in, 0, 20)));
		// the rest but the end mark
		assertArrayEquals(new String[] { "2:0:128;84;71" }, details(bp.unpack(2, Arrays.copyOfRange(in, 20, in.length - 1))));
	}

	@Test
	public void pressureErrorFramesGiveTheirTexts() {
		BPProtocal bp = new BPProtocal();
		// The three error cases differ only in the high byte of each field (0x11, 0x55, 0xFF),
		// which map to statuses 1, 2 and 3.
		assertArrayEquals(new String[] { "2:1:设备异常，请重新测量" }, details(bp.unpack(2, pressure(0x1100, 0x1100, 0x1100))));
		assertArrayEquals(new String[] { "2:2:电池电量不足，请更换电池" }, details(bp.unpack(2, pressure(0x5500, 0x5500, 0x5500))));
		assertArrayEquals(new String[] { "2:3:设备异常，请重新测量" }, details(bp.unpack(2, pressure(0xFF00, 0xFF00, 0xFF00))));
		// start acknowledged, and a pulse sent as 0xFF47
		assertArrayEquals(new String[] { "2:-1:-1", "2:0:120;80;71" },
				details(bp.unpack(2, concat(frame(0xA2, 3), pressure(120, 80, 0xFF47)))));
	}

	@Test
	public void oxygenStartAcknowledgementIsNoReadingAndARepeatedSerialNumberIsDropped() {
		BOProtocal bo = new BOProtocal();
		assertArrayEquals(new String[] { "2:-1:-1" }, details(bo.unpack(2, frame(0xA2, 'A'))));
		String[] readings = { "2:0:97;76", "6:0:1 2 3 4 5 6 7 8 9 10 " };
		// One oxygen frame yields two replies: command 2 with "97;76", and command 6 with the ten
		// values after the 5, each followed by a space.
		assertArrayEquals(readings, details(bo.unpack(2, oxygen(1))));
		// The same serial number again gives null, even when command 5 is asked.
		assertNull(bo.unpack(5, oxygen(1)));
		// A new serial number is decoded again, with the same readings.
		assertArrayEquals(readings, details(bo.unpack(2, oxygen(2))));
	}

	private static byte[] oxygen(int serial) {
		return frame(0xA2, 'A', serial, 97, 76, 5, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}
}
