package com.sellarel.mcloud.background.bloodpressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.standin.BleBloodPressureMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BleBloodPressureTest {

	@Test
	public void measuresOverBleAgainAfterCloseAndReportsTheDroppedLink() throws Exception {
		ExampleClient client = new ExampleClient();
		BleBloodPressureMeter meter = new BleBloodPressureMeter(135, 88, 64);
		meter.install();
		client.send(BluetoothMessage.msg_open, 1, 0, null);
		assertNotNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connected, 5000));

		assertEquals("20240115_3_258", detail(client, 1));
		assertEquals("135;88;64", detail(client, 2));
		// Command 3 succeeds with status 0 but carries no detail.
		assertEquals(null, detail(client, 3));

		// closed, the meter is found again and measures again
		client.send(BluetoothMessage.msg_close, 1, 0, null);
		// Half a second of running lets the close complete, and clearing the replies keeps answers
		// from the first session out of the checks that follow.
		client.run(500);
		client.replies.clear();
		client.send(BluetoothMessage.msg_open, 1, 0, null);
		assertNotNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connected, 5000));
		assertEquals("135;88;64", detail(client, 2));

		meter.drop();
		Message dropped = client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_disconnected, 2000);
		// The disconnect status carries the meter's address in obj.
		assertEquals("00:11:22:33:44:01", dropped.obj);
	}

	private static Object detail(ExampleClient client, int command) throws Exception {
		client.send(BluetoothMessage.msg_send, 1, command, null);
		// A reply that never comes leaves reply null, and the test then fails at reply.obj rather
		// than at an assertion.
		Message reply = client.waitFor(BluetoothMessage.msg_reply, command, 3000);
		Map<?, ?> result = (Map<?, ?>) reply.obj;
		assertEquals(0, result.get("status"));
		return result.get("detail");
	}
}
