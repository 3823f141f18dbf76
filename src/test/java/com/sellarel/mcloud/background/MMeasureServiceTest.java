/*
 * Checks MMeasureService through ExampleClient in two ways. A status request sent before any
 * search gets its state code. With two simulated meters open, the wake lock stays held while any
 * device is open, and onDestroy drops both the lock and the meter connections.
 */
package com.sellarel.mcloud.background;

import static com.sellarel.mcloud.background.BluetoothMessage.*;
import static com.sellarel.mcloud.background.bt.Replies.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.os.PowerManager;

import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.standin.BleBloodPressureMeter;
import com.sellarel.mcloud.background.standin.MeterStandIn;
import com.sellarel.mcloud.background.util.BluetoothUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MMeasureServiceTest {

	@Test
	public void getStatusAnswersWithTheStateCode() throws Exception {
		ExampleClient client = new ExampleClient();
		client.send(BluetoothMessage.msg_get_status, 2, 0, null);
		// arg2 -1 accepts the first status reply of any kind within 1000 ms.
		Message reply = client.waitFor(BluetoothMessage.msg_status, -1, 1000);

		assertNotNull(reply);
		assertEquals(BluetoothMessage.msg_device_search_not_start, reply.arg2);
	}

	@Test
	public void wakeLockIsKeptForTheDeviceStillOpenAndDestroyReleasesAll() throws Exception {
		ExampleClient client = new ExampleClient();
		new BleBloodPressureMeter(135, 88, 64).install();
		MeterStandIn oximeter = MeterStandIn.oximeter(97, 76);
		// Both simulated meters are in place before the opens, and each open must end in
		// msg_socket_connected.
		assertTrue(await(client, msg_open, 1, 0, null, msg_socket_connected));
		assertTrue(await(client, msg_open, 2, 0, null, msg_socket_connected));
		// The latest wake lock created so far is the one checked below.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

		client.send(msg_close, 1, 0, null);
		client.run(500);
		// Device 2 is still open, so closing device 1 must not release the lock.
		assertTrue(lock.isHeld());

		client.service.onDestroy();
		assertFalse(lock.isHeld());
		// The oximeter's serial-port socket is asked for again, to see that destroying the service
		// disconnected it.
		BluetoothSocket socket = oximeter.device.createRfcommSocketToServiceRecord(BluetoothUtils.PRIVATE_UUID);
		assertFalse(socket.isConnected());
	}
}
