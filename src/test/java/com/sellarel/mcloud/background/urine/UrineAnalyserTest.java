package com.sellarel.mcloud.background.urine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.standin.UrineAnalyser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UrineAnalyserTest {

	private static final String STRIP = "LEU -;NIT -;UBG 3.3;PRO +1;PH 6.5;BLD -;SG 1.025;KET -;BIL -;GLU +2;VC 0.6";

	@Test
	public void analysesAStripOverBle() throws Exception {
		ExampleClient client = new ExampleClient();
		new UrineAnalyser(STRIP).install();
		client.send(BluetoothMessage.msg_open, 7, 0, null);
		assertNotNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_device_detected, 2000));
		assertNotNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connected, 5000));

		assertEquals("EMP-U120", new String((byte[]) detail(client, 1)));
		// Commands 3 and 2 are answered at first by replies without detail.
		assertNull(detail(client, 3));
		assertNull(detail(client, 2));
		// The results arrive later as a second reply for command 2, so the list is cleared first;
		// otherwise waitFor could return the empty reply already in it.
		client.replies.clear();
		Message result = client.waitFor(BluetoothMessage.msg_reply, 2, 3000);
		assertEquals(STRIP, new String((byte[]) ((Map<?, ?>) result.obj).get("detail")));
	}

	/**
	 * Sends command to 7 and waits up to 3 s for its reply. Returns the detail entry of that
	 * reply's map, which is null when the reply carries none.
	 */
	private static Object detail(ExampleClient client, int command) throws Exception {
		client.send(BluetoothMessage.msg_send, 7, command, null);
		Message reply = client.waitFor(BluetoothMessage.msg_reply, command, 3000);
		return ((Map<?, ?>) reply.obj).get("detail");
	}
}
