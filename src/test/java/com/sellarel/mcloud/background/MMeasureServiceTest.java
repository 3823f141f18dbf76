package com.sellarel.mcloud.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Message;

import com.sellarel.mcloud.background.example.ExampleClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MMeasureServiceTest {

	@Test
	public void getStatusAnswersWithTheStateCode() throws Exception {
		ExampleClient client = new ExampleClient();
		client.send(BluetoothMessage.msg_get_status, 2, 0, null);
		Message reply = client.waitFor(BluetoothMessage.msg_status, -1, 1000);

		assertNotNull(reply);
		assertEquals(BluetoothMessage.msg_device_search_not_start, reply.arg2);
	}
}
