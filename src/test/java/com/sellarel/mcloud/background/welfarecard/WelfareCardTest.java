/*
 * Tests the welfare card reader over classic Bluetooth. End to end, 101 is opened, command 1 is
 * answered, and commands 2 and 5 bring back the ID number and the welfare number. The other tests
 * use WelfareProtocal alone on head search, on short, long and plain frames, on a reply split
 * across calls and on a record longer than its frame.
 */
package com.sellarel.mcloud.background.welfarecard;

import static com.sellarel.mcloud.background.BluetoothMessage.*;
import static com.sellarel.mcloud.background.bt.Replies.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.standin.WelfareCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WelfareCardTest {

	@Test
	public void readerOnThenTheIdFileAndTheWelfareFileComeBack() throws Exception {
		ExampleClient client = new ExampleClient();
		new WelfareCardReader("110101199001021234", "WF-0258");

		assertTrue(await(client, msg_open, 101, 0, null, msg_socket_connected));
		client.send(msg_send, 101, 1, null);
		assertNotNull(client.waitFor(msg_reply, 1, 5000));
		client.send(msg_send, 101, 2, null);
		// Waits up to 5 s for the ID number to come back under 104.
		assertTrue(await(client, 104, "110101199001021234", 1, 5000));
		client.send(msg_send, 101, 5, null);
		assertTrue(await(client, 106, "WF-0258", 1, 5000));
		// Every message the client received, status or reply, must carry arg1 101.
		synchronized (client.replies) {
			for (Message msg : client.replies) {
				assertEquals(101, msg.arg1);
			}
		}
	}

	@Test
	public void shortLongAndPlainFramesGiveTheirData() {
		// a lone 0x02 then 0x00 is the head
		assertEquals(1, WelfareProtocal.decodeIdentFrameHead(new byte[] { 2, 0 }, 0, 2));
		// A 0x02 right after another 0x02 is not taken as a head, so the result is 0.
		assertEquals(0, WelfareProtocal.decodeIdentFrameHead(new byte[] { 2, 2, 0 }, 0, 3));

		WelfareProtocal protocal = new WelfareProtocal();
		Reply ok = protocal.unpack(2, WelfareCardReader.ok())[0];
		// The ok frame gives command 2 with status 0 and detail 90 00.
		assertEquals(2 + "/" + 0, ok.command + "/" + ok.status);
		assertArrayEquals(new byte[] { (byte) 0x90, 0 }, ok.detail);
		assertEquals("WF-0258", new String(protocal.unpack(106, WelfareCardReader.record(7, "WF-0258"))[0].detail));
		// without 00 00 F9 the data start at the length byte
		assertArrayEquals(new byte[] { 2, 0x3B }, protocal.unpack(1, WelfareCardReader.frame(new byte[] { 0x3B, 0x11 }))[0].detail);
	}

	@Test
	public void aSplitReplyWaitsForItsEndAndAGarbledOneFails() {
		WelfareProtocal protocal = new WelfareProtocal();
		byte[] ok = WelfareCardReader.ok();
		// The first 8 bytes of the 10-byte ok frame give null; the same instance completes the
		// reply with the last two.
		assertNull(protocal.unpack(2, Arrays.copyOf(ok, 8)));
		Reply reply = protocal.unpack(2, Arrays.copyOfRange(ok, 8, 10))[0];
		assertArrayEquals(new byte[] { (byte) 0x90, 0 }, reply.detail);
		// a record longer than the frame gives no data
		reply = protocal.unpack(104, WelfareCardReader.frame(new byte[] { 0, 0, (byte) 0xF9, 1, 50, 0 }))[0];
		// Because the record runs past the frame's end, status is -1.
		assertEquals(-1, reply.status);
	}
}
