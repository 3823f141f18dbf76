/*
 * Connects to the MeterStandIn oximeter on device 2 by search and drives it with the Replies
 * helpers. Opening without an address must pass through search, detection and connecting before
 * connected. Commands 1, 2 and 3 are then sent in turn. The test also checks the waveform detail
 * of command 6 and the log file the service leaves in external storage.
 */
package com.sellarel.mcloud.background.bloodoxygen;

import static com.sellarel.mcloud.background.BluetoothMessage.*;
import static com.sellarel.mcloud.background.bt.Replies.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.standin.MeterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class BloodOxygenTest {

	@Test
	public void searchedOximeterGivesReadingsWaveformAndLog() throws Exception {
		ExampleClient client = new ExampleClient();
		// The readings 97 and 76 come back as the "97;76" detail and in the log line below.
		MeterStandIn.oximeter(97, 76);

		// arg2 0 with a null address makes the service search first, as the status list shows.
		assertTrue(await(client, msg_open, 2, 0, null, msg_socket_connected));
		assertEquals(Arrays.asList(msg_device_search_started, msg_device_detected, msg_socket_connecting,
				msg_socket_connected), statuses(client));

		client.send(msg_send, 2, 1, null);
		assertTrue(await(client, 1, "20240307_5_258", 1, 5000));
		client.send(msg_send, 2, 2, null);
		assertTrue(await(client, 2, "97;76", 1, 5000));
		// details returns one entry per reply, so contains looks for a whole detail string equal
		// to this run of values.
		assertTrue(details(client, 6).contains("10 20 30 40 50 60 50 40 30 20 "));
		client.send(msg_send, 2, 3, null);
		assertNotNull(client.waitFor(msg_reply, 3, 5000));
		// start was answered by the reading, though its waveform reply came in the same read
		assertFalse(details(client, 2).contains("err time out"));

		// Only names starting with BO_ count, and one session must leave exactly one such file.
		File[] logs = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("BO_"));
		assertEquals(1, logs.length);
		Calendar today = Calendar.getInstance();
		// Calendar months count from 0, hence the +1 to match the month in the file name.
		assertTrue(logs[0].getName().startsWith("BO_" + today.get(Calendar.YEAR) + "_" + (today.get(Calendar.MONTH) + 1) + "_"));
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("status =0,[97,76]"));
	}
}
