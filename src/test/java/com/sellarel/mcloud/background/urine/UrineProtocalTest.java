/*
 * Unit tests of UrineProtocal without Android. Frames are AA 55, command, length, data and a check
 * byte. unpack keeps a partial frame between calls and returns null until a whole one has arrived,
 * and it drops frames whose check fails. pack builds request frames for known commands only.
 */
package com.sellarel.mcloud.background.urine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;

import org.junit.Test;

import java.util.Calendar;

public class UrineProtocalTest {

	@Test
	public void buffersPartialFramesAndDropsOnesFailingTheCheck() {
		UrineProtocal protocal = new UrineProtocal();
		// noise, then the head of the results frame: 02, 13 bytes "PH 6.5;GLU +1", check 0xFF
		assertNull(protocal.unpack(2, bytes(0x00, 0xAA, 0x55, 0x02, 13, 'P', 'H', ' ', '6')));
		// its rest, an ack of 3 whose check is wrong, an ack of 2
		Reply[] replies = protocal.unpack(2, concat(".5;GLU +1".getBytes(),
				bytes(0xFF, 0xAA, 0x55, 0x03, 0x00, 0x04, 0xAA, 0x55, 0x02, 0x00, 0x02)));

		assertEquals(2, replies.length);
		assertEquals(2, replies[0].command);
		assertEquals("PH 6.5;GLU +1", new String(replies[0].detail));
		assertEquals(2, replies[1].command);
		assertNull(replies[1].detail);
		// The length is 1 but neither data nor check follows, so the frame is incomplete and gives
		// null.
		assertNull(protocal.unpack(2, bytes(0xAA, 0x55, 0x01, 0x01)));
	}

	@Test
	public void packsCommandsAndMatchesRepliesByCommand() {
		UrineProtocal protocal = new UrineProtocal();
		assertArrayEquals(bytes(0xAA, 0x55, 0x01, 0x00, 0x01), protocal.pack(new Request(1, null)));
		assertArrayEquals(bytes(0xAA, 0x55, 0x02, 0x00, 0x02), protocal.pack(new Request(2, null)));
		// Command 9 has no request frame, so pack gives null rather than an empty array.
		assertNull(protocal.pack(new Request(9, null)));

		// A fresh protocal unpacks the packed time request as a frame. Its six data bytes start
		// with the current year minus 2000.
		Reply time = new UrineProtocal().unpack(3, protocal.pack(new Request(3, null)))[0];
		assertEquals(3, time.command);
		assertEquals(6, time.detail.length);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, time.detail[0]);

		// isValid matches a reply only to the command asked: 2 against 2 passes, 2 against 3
		// fails.
		assertTrue(protocal.isValid(2, 2));
		assertFalse(protocal.isValid(2, 3));
	}

	/**
	 * Narrows each int to a byte, so values such as 0xAA can be written unsigned.
	 */
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = new byte[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
