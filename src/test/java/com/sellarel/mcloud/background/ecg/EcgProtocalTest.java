/*
 * Exercises EcgProtocal framing and the recorder data readers on hand-built bytes, with no device.
 * Frames seen here are a mark byte, a command byte, a two-byte length, the data and a check byte.
 * C6 frames are packed by pack, and 6C frames are read by unpack, which buffers partial input
 * across calls and may return several Replies at once. The data classes read fixed-size entries
 * from a byte range and ignore a trailing remainder too short for an entry.
 */
package com.sellarel.mcloud.background.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;
import com.sellarel.mcloud.background.ecg.EcgProtocal.CMD;
import com.sellarel.mcloud.background.ecg.data.EcgSlice;
import com.sellarel.mcloud.background.ecg.data.Event;
import com.sellarel.mcloud.background.ecg.data.HeartRate;
import com.sellarel.mcloud.background.ecg.data.MachineState;
import com.sellarel.mcloud.background.ecg.data.Record;
import com.sellarel.mcloud.background.util.MyTimeStamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EcgProtocalTest {

	@Test
	public void packsMasterFramesWithTheirComplementCheck() {
		EcgProtocal protocal = new EcgProtocal();
		// The check makes the frame's bytes sum to 0 mod 256: C6 + 01 = C7, and 100 − C7 = 39.
		// With data, C6 + 0F + 02 + 12 = E9 gives 17.
		assertArrayEquals(bytes(0xC6, 0x01, 0x00, 0x00, 0x39), protocal.pack(new Request(CMD.INITIAL, null)));
		assertArrayEquals(bytes(0xC6, 0x0F, 0x00, 0x02, 0x00, 0x12, 0x17), protocal.pack(new Request(CMD.FILE_BROWSE, bytes(0x00, 0x12))));
		assertNull(protocal.pack(new Request(CMD.FECTH_HISTORY_ECG, bytes(0x00, 0x12))));
		// isValid accepts a reply carrying the awaited command or command 0, but not a different
		// command.
		assertTrue(protocal.isValid(CMD.FILE_BROWSE, CMD.FILE_BROWSE));
		assertTrue(protocal.isValid(CMD.FILE_BROWSE, 0));
		assertFalse(protocal.isValid(CMD.FILE_BROWSE, CMD.INITIAL));
	}

	@Test
	public void unpacksSplitAndJoinedSlaveFrames() {
		EcgProtocal protocal = new EcgProtocal();
		// battery 0x50, split after its length byte
		assertNull(protocal.unpack(CMD.QUERRY_BUTTERY, bytes(0x6C, 0x09, 0x00, 0x01)));
		// Two empty frames ride in the same chunk. Command 0x0A is reported as START_MONITOR, and
		// command 0 is answered under the awaited QUERRY_BUTTERY with status 1.
		Reply[] replies = protocal.unpack(CMD.QUERRY_BUTTERY, bytes(0x50, 0x3A, 0x6C, 0x0A, 0x00, 0x00, 0x8A, 0x6C, 0x00, 0x00, 0x00, 0x94));
		assertEquals(3, replies.length);
		assertEquals(CMD.QUERRY_BUTTERY, replies[0].command);
		assertArrayEquals(bytes(0x50), replies[0].detail);
		assertEquals(CMD.START_MONITOR, replies[1].command);
		assertEquals(0, replies[1].status);
		assertNull(replies[1].detail);
		// command 0: the recorder did not answer what was asked
		assertEquals(CMD.QUERRY_BUTTERY, replies[2].command);
		assertEquals(1, replies[2].status);
	}

	@Test
	public void dropsBadChecksAndNoise() {
		EcgProtocal protocal = new EcgProtocal();
		// a bad check on the awaited command drops that frame alone; the next frame waits in the buffer
		assertNull(protocal.unpack(CMD.INITIAL, bytes(0x6C, 0x01, 0x00, 0x00, 0x00, 0x6C, 0x01, 0x00, 0x00)));
		assertEquals(CMD.INITIAL, protocal.unpack(CMD.INITIAL, bytes(0x93))[0].command);
		// on another command, or without the slave mark, the whole buffer goes
		assertNull(protocal.unpack(CMD.INITIAL, bytes(0x6C, 0x09, 0x00, 0x00, 0x00, 0x6C, 0x01, 0x00)));
		assertNull(protocal.unpack(CMD.INITIAL, bytes(0x00, 0x93)));
		assertNull(protocal.unpack(CMD.INITIAL, bytes(0xC6, 0x01, 0x00, 0x00, 0x39)));
		// A clean frame now parses alone, so the noise above left nothing buffered.
		assertEquals(1, protocal.unpack(CMD.INITIAL, bytes(0x6C, 0x01, 0x00, 0x00, 0x93)).length);
	}

	@Test
	public void readsTheRecordersPages() {
		// Records are 10 bytes: a two-byte id and two four-byte times. 21 bytes hold two, and the
		// final 0xFF is ignored. Record 2 starts at 0x65000014 and ends 10 later, giving 10000
		// from getGapSeconds.
		Record[] records = Record.readArray(bytes(0, 1, 0x65, 0, 0, 0, 0x65, 0, 0, 10, 0, 2, 0x65, 0, 0, 20, 0x65, 0, 0, 30, 0xFF), 0, 21);
		assertEquals(2, records.length);
		assertEquals(2, records[1].recordId);
		assertEquals(0x65000014L * 1000, records[1].getStartMilli());
		assertEquals(10000, records[1].getGapSeconds());
		// a page read from an offset, a short record or state, and a record made, not read
		records = Record.readArray(bytes(0, 1, 0x65, 0, 0, 0, 0x65, 0, 0, 10, 0, 2, 0x65, 0, 0, 20, 0x65, 0, 0, 30, 0xFF), 11, 21);
		assertEquals(1, records.length);
		assertNull(Record.read(bytes(0, 1, 0x65, 0, 0), 0));
		assertNull(MachineState.read(bytes(0, 0, 0, 1, 0, 0), 0));
		assertEquals(10000, new Record((short) 1, 0x65000014, 0x6500001E).getGapSeconds());

		// Events are 5 bytes, a four-byte time stamp then a type, so 0,0,2,0 reads as 0x200 and
		// the lone 9 is dropped.
		Event[] events = Event.readArray(bytes(0, 0, 1, 0, 3, 0, 0, 2, 0, 4, 9), 0, 11);
		assertEquals(2, events.length);
		assertEquals(0x200, events[1].timeStamp);
		assertEquals(4, events[1].type);

		// the detail from 30 s, then the summary from 60 min
		HeartRate[] rates = HeartRate.readArray(bytes(0, 1, 0, 1, 70, 71, 72), 0, 7);
		assertEquals(3, rates.length);
		assertEquals(1, rates[2].step);
		assertEquals(32000, MyTimeStamp.getGapByTimeStamp(rates[2].timeStamp));
		rates = HeartRate.readArray(bytes(0, 120, 0, 60, 70, 71), 0, 6);
		assertEquals(60, rates[1].step);
		assertEquals(3660000, MyTimeStamp.getGapByTimeStamp(rates[1].timeStamp));

		// Samples are big-endian 16-bit, so FF FE reads −2 and 01 00 reads 256. Two channels of
		// two samples each fill the 8 bytes after the five-byte head.
		EcgSlice slice = EcgSlice.read(bytes(0, 0, 0, 62, 2, 0, 1, 0xFF, 0xFE, 1, 0, 0, 3), 0, 13);
		assertEquals(62, slice.timeStamp);
		assertEquals(2, slice.chanel);
		assertArrayEquals(new short[] {1, -2, 256, 3}, slice.ecgChanel);
		// A head with no samples reads as null.
		assertNull(EcgSlice.read(bytes(0, 0, 0, 62, 0), 0, 5));
	}

	/**
	 * Values such as 0xC6 are written as ints and narrowed here. Anything above 127 becomes a
	 * negative byte with the same bits.
	 */
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}
}
