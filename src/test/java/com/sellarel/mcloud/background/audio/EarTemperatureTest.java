package com.sellarel.mcloud.background.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.standin.AudioJackMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EarTemperatureTest {

	@Test
	public void pluggedThermometerGivesTheTemperature() throws Exception {
		ExampleClient client = new ExampleClient();
		AudioJackMeter meter = new AudioJackMeter(AudioJackMeter.THERMOMETER, new byte[] {0x12, 0x34});
		meter.plug(true);
		client.send(BluetoothMessage.msg_open, 3, 0, null);
		assertNotNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connected, 5000));

		client.send(BluetoothMessage.msg_send, 3, 2, null);
		Message reply = client.waitFor(BluetoothMessage.msg_reply, 2, 5000);
		assertNotNull(reply);
		assertEquals("36.5", ((Map<?, ?>) reply.obj).get("detail"));

		// two measurements asked at once go out one at a time: the first, unheard, is resent
		meter.deaf = 1;
		// Clearing the stored replies lets the size check below count only the answers to the two
		// requests that follow.
		client.replies.clear();
		client.send(BluetoothMessage.msg_send, 3, 2, null);
		client.send(BluetoothMessage.msg_send, 3, 2, null);
		// Fifteen seconds of running leaves time for the unheard request to be sent again and
		// answered.
		client.run(15000);
		assertEquals(2, client.replies.size());

		meter.plug(false);
		assertNotNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_device_disconnected, 2000));
	}
}
