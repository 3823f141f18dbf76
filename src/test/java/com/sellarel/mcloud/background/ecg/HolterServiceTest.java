package com.sellarel.mcloud.background.ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.ecg.EcgProtocal.CMD;
import com.sellarel.mcloud.background.ecg.data.EcgSlice;
import com.sellarel.mcloud.background.ecg.data.HeartRate;
import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.standin.HolterRecorder;
import com.sellarel.mcloud.background.util.MyTimeStamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HolterServiceTest {

	private ExampleClient client;
	private HolterRecorder recorder;

	@Before
	public void openTheFoundRecorder() throws Exception {
		client = new ExampleClient();
		recorder = new HolterRecorder();
		// Three hundred stored heart-rate values of 70 feed the heart-rate downloads.
		recorder.rates = new byte[300];
		Arrays.fill(recorder.rates, (byte) 70);
		recorder.install();
		client.send(BluetoothMessage.msg_open, 6, 0, null);
		Message found = client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_device_detected, 2000);
		client.run(300);
		// waitFor with 0 ms only looks at what has arrived. A null here shows that the addressless
		// open stopped at detection, even after 300 ms.
		assertEquals(null, client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connecting, 0));
		// The detail of the detected status goes back as obj of the second open, which then
		// connects.
		client.send(BluetoothMessage.msg_open, 6, 0, ((Map<?, ?>) found.obj).get("detail"));
		assertNotNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connected, 5000));
	}

	@After
	public void close() throws Exception {
		client.send(BluetoothMessage.msg_close, 6, 0, null);
		client.run(300);
	}

	@Test
	public void commandsComeBackAsReplies() throws Exception {
		Message reply = null;
		for (int command : new int[] {CMD.INITIAL, CMD.START_MONITOR, CMD.QUERRY_BUTTERY}) {
			client.send(BluetoothMessage.msg_send, 6, command, null);
			reply = client.waitFor(BluetoothMessage.msg_reply, command, 2000);
			assertEquals(0, detail(reply, "status"));
		}
		// After the loop reply holds the QUERRY_BUTTERY answer, whose detail is this single byte.
		assertArrayEquals(new byte[] {80}, (byte[]) detail(reply, "detail"));
	}

	@Test
	public void listsRecordsInPagesOf18() throws Exception {
		for (int i = 1; i <= 20; i++) {
			// Each record is an id i, a start of 1000 × i and an end 500 later.
			recorder.records.add(new int[] {i, 1000 * i, 1000 * i + 500});
		}
		List<byte[]> pages = download(CMD.FILE_BROWSE, CMD.FILE_BROWSE, new byte[2]);
		// Ten-byte records make the first page 18 × 10 = 180 bytes and the second 2 × 10. Byte 11
		// of the second page is the low id byte of record 20.
		assertEquals(Arrays.asList(180, 20), sizes(pages));
		assertEquals(20, pages.get(1)[10 + 1]);
	}

	@Test
	public void fetchesEventsThenTheHeartRateSummary() throws Exception {
		for (int i = 0; i < 30; i++) {
			// Thirty events with time stamps i × 256 and type 1.
			recorder.events.add(new int[] {i << 8, 1});
		}
		// Five-byte events make 25 × 5 = 125 bytes on the first page and 5 × 5 = 25 on the second.
		assertEquals(Arrays.asList(125, 25), sizes(download(CMD.FECTH_HISTORY_EVENTS, CMD.FECTH_HISTORY_EVENTS, new byte[4])));
		// No request for the summary is sent. The service fetches it after the events, so the test
		// only waits for its relay result.
		client.waitFor(BluetoothMessage.msg_relay_result, CMD.FECTH_HISTORY_HEART_RATE, 3000);
		HeartRate[] summary = readRates(pages(CMD.FECTH_HISTORY_HEART_RATE).get(0));
		assertEquals(5, summary.length);
		assertEquals(60, summary[0].step);
	}

	@Test
	public void fetchesHeartRateDetailUpToItsDeadline() throws Exception {
		// The detail download's result comes under the command plus 100. Each page of 94 bytes is
		// a four-byte head and 90 one-second rates. The second page starts at 90000 ms, and a
		// third would start at 180000, past the 150000 deadline.
		List<byte[]> pages = download(CMD.FECTH_HISTORY_HEART_RATE, CMD.FECTH_HISTORY_HEART_RATE + 100, new byte[] {0, 0, 0, 1},
				"hrDeadLine", 150000L);
		assertEquals(Arrays.asList(94, 94), sizes(pages));
		assertEquals(90000, MyTimeStamp.getGapByTimeStamp(readRates(pages.get(1))[0].timeStamp));
	}

	@Test
	public void fetchesEcgUpToItsDeadline() throws Exception {
		recorder.channels = 2;
		recorder.ecg = new short[5000];
		// The 1000 ms ecgDeadLine, not the 5000 samples, ends this download, since the next slice
		// would be at 1240 ms.
		List<byte[]> pages = download(CMD.FECTH_HISTORY_ECG, CMD.FECTH_HISTORY_ECG, new byte[4], "ecgDeadLine", 1000L);
		// 62 samples a channel, 248 ms a slice: slices at 0, 248, 496, 744 and 992 ms
		assertEquals(5, pages.size());
		assertEquals(992, MyTimeStamp.getGapByTimeStamp(EcgSlice.read(pages.get(4), 0, 255).timeStamp));
	}

	@Test
	public void cancelStopsADownload() throws Exception {
		// Sixty thousand samples and a 60 s deadline keep the download running long enough for the
		// cancel to arrive during it.
		recorder.ecg = new short[60000];
		send(CMD.FECTH_HISTORY_ECG, new byte[4], "ecgDeadLine", 60000L);
		client.waitFor(BluetoothMessage.msg_reply, CMD.FECTH_HISTORY_ECG, 3000);
		client.send(BluetoothMessage.msg_relay_cancel, 6, CMD.FECTH_HISTORY_ECG, null);
		assertNotNull(client.waitFor(BluetoothMessage.msg_relay_result, CMD.FECTH_HISTORY_ECG, 2000));
		int fetched = pages(CMD.FECTH_HISTORY_ECG).size();
		// One more second of running with no new page shows the cancel stopped further requests.
		client.run(1000);
		assertEquals(fetched, pages(CMD.FECTH_HISTORY_ECG).size());
		assertTrue(fetched < 10);
	}

	@Test
	public void fetchesTheLatestVrgAgainUntilItsDeadline() throws Exception {
		// With vrgRefetch the service keeps asking for FECTH_LATEST_VRG until vrgDeadLine, one
		// second from now. The count is therefore taken after 1.5 s and must stay fixed for
		// another 0.5 s.
		send(CMD.FECTH_LATEST_VRG, new byte[4], "vrgRefetch", true, "vrgDeadLine", System.currentTimeMillis() + 1000, "vrgIndex", 0);
		client.run(1500);
		int asked = pages(CMD.FECTH_LATEST_VRG).size();
		client.run(500);
		assertEquals(asked, pages(CMD.FECTH_LATEST_VRG).size());
		assertTrue(asked > 2);
		assertEquals(1, detail(client.waitFor(BluetoothMessage.msg_reply, CMD.FECTH_LATEST_VRG, 0), "status"));
	}

	/**
	 * settings alternate String keys and values. An odd count throws
	 * ArrayIndexOutOfBoundsException, and a setting named data or relay overrides those entries.
	 */
	private void send(int command, byte[] data, Object... settings) throws Exception {
		HashMap<String, Object> map = new HashMap<>();
		map.put("data", data);
		map.put("relay", command);
		for (int i = 0; i < settings.length; i += 2) {
			map.put((String) settings[i], settings[i + 1]);
		}
		client.send(BluetoothMessage.msg_relay_send, 6, command, map);
	}

	/**
	 * The wait is for the result carrying end in arg2. The pages returned include any earlier
	 * replies to the same command.
	 */
	private List<byte[]> download(int command, int end, byte[] data, Object... settings) throws Exception {
		send(command, data, settings);
		assertNotNull(client.waitFor(BluetoothMessage.msg_relay_result, end, 5000));
		return pages(command);
	}

	private List<byte[]> pages(int command) {
		List<byte[]> pages = new ArrayList<>();
		synchronized (client.replies) {
			for (Message reply : client.replies) {
				if (reply.what == BluetoothMessage.msg_reply && reply.arg2 == command) {
					pages.add((byte[]) detail(reply, "detail"));
				}
			}
		}
		return pages;
	}

	private static List<Integer> sizes(List<byte[]> pages) {
		List<Integer> sizes = new ArrayList<>();
		for (byte[] page : pages) {
			sizes.add(page.length);
		}
		return sizes;
	}

	private static HeartRate[] readRates(byte[] page) {
		return HeartRate.readArray(page, 0, page.length);
	}

	private static Object detail(Message reply, String key) {
		return ((Map<?, ?>) reply.obj).get(key);
	}
}
