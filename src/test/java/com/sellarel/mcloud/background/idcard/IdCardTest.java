package com.sellarel.mcloud.background.idcard;

import static com.sellarel.mcloud.background.BluetoothMessage.*;
import static com.sellarel.mcloud.background.bt.Replies.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Message;

import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.standin.IdCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs on Robolectric so the Android Bluetooth, Intent and Message classes, and the shadows the
 * test reads, work in a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class IdCardTest {

	/** Status and detail of each reply, after checking it is the ID card's command 3. */
	private static List<Map<?, ?>> results(ExampleClient client) {
		List<Map<?, ?>> results = new ArrayList<Map<?, ?>>();
		// Iterates under the list's own lock, so the loop does not race with code that adds
		// replies while holding that lock.
		synchronized (client.replies) {
			for (Message msg : client.replies) {
				// Only msg_reply messages count and status messages are skipped. arg1 and arg2 are
				// compared as one "100/3" string, so a failure shows both values.
				if (msg.what == msg_reply) {
					assertEquals(100 + "/" + 3, msg.arg1 + "/" + msg.arg2);
					results.add((Map<?, ?>) msg.obj);
				}
			}
		}
		return results;
	}

	/**
	 * Sends command 1 and then makes up to 50 client.run(100) calls, stopping once count replies
	 * are gathered. Replies are never cleared, so count must be the running total (1, 2, 3). If
	 * the reply never comes, get(count - 1) throws and the test fails.
	 */
	private static Object read(ExampleClient client, int count) throws Exception {
		client.send(msg_send, 100, 1, null);
		for (int i = 0; i < 50 && results(client).size() < count; i++) {
			client.run(100);
		}
		return results(client).get(count - 1).get("status");
	}

	@Test
	public void cardIsReadAndARefusedFindOrSelectGivesItsCode() throws Exception {
		ExampleClient client = new ExampleClient();
		IdCardReader reader = new IdCardReader("张三", "1", "01", "19900102", "北京市东城区", "110101199001021234");

		assertTrue(await(client, msg_open, 100, 0, null, msg_socket_connected));
		// the reader asks to pair: the service gives it the PIN
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.bluetooth.device.action.PAIRING_REQUEST")
				.putExtra(BluetoothDevice.EXTRA_DEVICE, reader.device));
		// Gives the client a turn after the broadcast, so the PIN is set before the shadow device
		// is checked.
		client.run(100);
		assertArrayEquals("1234".getBytes(), shadowOf(reader.device).getPin());
		assertEquals(0, read(client, 1));
		// The detail is text in which the reader's "19900102" must appear as "1990-01-02" and
		// gender "1" as 男.
		String detail = (String) results(client).get(0).get("detail");
		assertTrue(detail, detail.contains("\"username\":\"张三\"") && detail.contains("\"birthday\":\"1990-01-02\"")
				&& detail.contains("\"gender\":\"男\"") && detail.contains("\"id\":\"110101199001021234\""));

		// The refuse flags are set on the same connected reader, so no reopening is needed; the
		// counts 2 and 3 follow from the replies already in the list.
		reader.refuse = IdCardReader.REFUSE_FIND;
		assertEquals(-6, read(client, 2));
		reader.refuse = IdCardReader.REFUSE_SELECT;
		assertEquals(-5, read(client, 3));
	}

	@Test
	public void headIsFoundAfterNoiseAndTheTextDecodedOnceTheFrameIsComplete() throws Exception {
		// at least three 0xAA, then 0x96 0x69; the head's position is that of 0x69
		byte[] head = { 0x69, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69 };
		assertEquals(5, IDCardProtocal.decodeIdentFrameHead(head, 0, 6));
		// Starting at 2 leaves only two 0xAA before 0x96 0x69, so no head is found and the result
		// is 0; changing the final 0x69 also gives 0.
		assertEquals(0, IDCardProtocal.decodeIdentFrameHead(head, 2, 6));
		head[5] = 0x68;
		assertEquals(0, IDCardProtocal.decodeIdentFrameHead(head, 0, 6));

		byte[] find = IdCardReader.frame(8, 0x9F, new byte[4]);
		assertEquals(4, IDCardProtocal.isFrameComplete(find, find.length));
		// With the last two bytes missing, the frame is reported as incomplete (0).
		assertEquals(0, IDCardProtocal.isFrameComplete(find, find.length - 2));

		IDCardProtocal protocal = new IDCardProtocal();
		byte[] read = IdCardReader.readFrame("李四", "2", "03", "1985", "", "X");
		// The first 1000 bytes give null, yet the protocal object keeps them, so the rest passed
		// to the same instance completes the frame.
		assertNull(protocal.unpack(3, Arrays.copyOf(read, 1000)));
		IDInfo info = (IDInfo) protocal.unpack(3, Arrays.copyOfRange(read, 1000, read.length))[0];
		// sex 2 is female, nation 3 is 回, a short birthday stays as it is
		assertEquals("3 -112 李四 女 回 1985 X", info.command + " " + info.status + " " + info.name + " " + info.sex
				+ " " + info.nation + " " + info.birthday + " " + info.id);
	}
}
