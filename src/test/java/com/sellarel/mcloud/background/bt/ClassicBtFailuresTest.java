/*
 * Makes the MeterStandIn oximeter refuse connections, then opens device 2 by address and expects
 * the failure to be reported after search, detection and connecting. With connecting allowed again
 * the same open succeeds, and a drop on the meter's side is reported as msg_socket_disconnected.
 */
package com.sellarel.mcloud.background.bt;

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
public class ClassicBtFailuresTest {

	@Test
	public void failedProbeSearchesFailedConnectAndDroppedLinkAreReported() throws Exception {
		ExampleClient client = new ExampleClient();
		MeterStandIn oximeter = MeterStandIn.oximeter(97, 76);
		oximeter.failConnect(true);

		// Even with an address given, arg2 0 leads to a search first, as the status list shows.
		assertTrue(await(client, msg_open, 2, 0, MeterStandIn.OXIMETER, msg_socket_connect_failed));
		assertEquals(Arrays.asList(msg_device_search_started, msg_device_detected, msg_socket_connecting,
				msg_socket_connect_failed), statuses(client));

		oximeter.failConnect(false);
		// Half a second of running lets the failed attempt finish before the second open.
		client.run(500);
		assertTrue(await(client, msg_open, 2, 0, MeterStandIn.OXIMETER, msg_socket_connected));
		oximeter.drop();
		assertNotNull(client.waitFor(msg_status, msg_socket_disconnected, 5000));
	}
}
