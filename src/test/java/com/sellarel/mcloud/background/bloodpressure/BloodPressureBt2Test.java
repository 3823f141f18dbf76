/*
 * Opens the MeterStandIn pressure meter on device 1 twice. The first time, arg2 1 and the meter's
 * address connect it without any search statuses. After a close, a second open uses a null
 * address. Commands 1, 2, 5 and 3 are answered in turn, and after the close msg_get_status reports
 * that no search has started.
 */
package com.sellarel.mcloud.background.bloodpressure;

import static com.sellarel.mcloud.background.BluetoothMessage.*;
import static com.sellarel.mcloud.background.bt.Replies.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.standin.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureBt2Test {

	@Test
	public void probedMeterMeasuresAndAfterCloseASearchedOneAgain() throws Exception {
		ExampleClient client = new ExampleClient();
		// The meter reports 128, 84 and 71, and command 5 answers with the first value alone.
		MeterStandIn.pressureMeter(128, 84, 71);

		assertTrue(await(client, msg_open, 1, 1, MeterStandIn.PRESSURE_METER, msg_socket_connected));
		assertEquals(Arrays.asList(msg_socket_connected), statuses(client));
		client.send(msg_send, 1, 1, null);
		assertTrue(await(client, 1, "20240307_5_258", 1, 5000));
		client.send(msg_send, 1, 2, null);
		assertTrue(await(client, 2, "128;84;71", 1, 5000));
		// start is acknowledged before the result
		assertEquals(Arrays.asList("-1", "128;84;71"), details(client, 2));
		client.send(msg_send, 1, 5, null);
		assertTrue(await(client, 5, "128", 1, 5000));
		client.send(msg_send, 1, 3, null);
		assertNotNull(client.waitFor(msg_reply, 3, 5000));

		client.send(msg_close, 1, 0, null);
		// closed, the device has no entry any more
		client.send(msg_get_status, 1, 0, null);
		assertEquals(0, client.waitFor(msg_status, msg_device_search_not_start, 1000).arg1);
		assertTrue(await(client, msg_open, 1, 1, null, msg_socket_connected));
		client.send(msg_send, 1, 2, null);
		// Count 2, because the first session's "128;84;71" reply is still stored, so only a second
		// one proves a new measurement.
		assertTrue(await(client, 2, "128;84;71", 2, 5000));
	}
}
