package com.sellarel.mcloud.background.standin;

import com.sellarel.mcloud.background.util.IOUtils;
import com.sellarel.mcloud.background.util.MyTimeStamp;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Holter ECG recorder on BLE ("bde…", the FFB0 service whose FFB2 characteristic
 * carries both ways). It answers the master's frames (C6, command, NS/NR, length, payload,
 * complement check) with slave frames (6C, the same layout), page by page from what the caller
 * put in: records (id, start, end; pages of 18 above the id asked), events (timestamp, type;
 * pages of 25 from a cursor, as the phone asks each next page with timestamp 0), heart rates (one
 * a second from time 0; pages of 90 at step 1, or per-minute means at step 60) and ECG samples
 * (channels interleaved, 4 ms apart, from time 0). Nothing left to send, or a command it does not
 * know, is answered with command 0.
 */
public class HolterRecorder extends BlePeripheral {

	public final List<int[]> records = new ArrayList<>();
	public final List<int[]> events = new ArrayList<>();
	public byte[] rates = {};
	public int channels = 1;
	public short[] ecg = {};
	/** the latest VRG; while null its fetch is not answered */
	public byte[] vrg;
	public int battery = 80;

	private int mEventCursor;

	public HolterRecorder() {
		super("bde-holter", "00:11:22:33:44:06", "0000ffb0-0000-1000-8000-00805f9b34fb",
				"0000ffb2-0000-1000-8000-00805f9b34fb", "0000ffb2-0000-1000-8000-00805f9b34fb", null);
	}

	@Override
	protected void onWrite(byte[] frame) {
		int command = frame[1];
		int ts = frame[3] == 4 ? IOUtils.byteArrayToInt(frame, 4) : 0;
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		switch (command) {
		case 0x01: // initial
		case 0x0A: // start monitor
		case 0x0B: // stop monitor
			break;
		case 0x09: // battery
			page.write(battery);
			break;
		case 0x0F: // file browse
			int after = IOUtils.byteArrayToShort(frame, 4) & 0xffff;
			for (int[] r : records) {
				if (r[0] > after && page.size() < 180) {
					write(page, r[0], 2);
					write(page, r[1], 4);
					write(page, r[2], 4);
				}
			}
			break;
		case 0x38: // history events
			if (ts != 0) {
				for (mEventCursor = 0; mEventCursor < events.size() && events.get(mEventCursor)[0] < ts; mEventCursor++);
			}
			for (; mEventCursor < events.size() && page.size() < 125; mEventCursor++) {
				write(page, events.get(mEventCursor)[0], 4);
				page.write(events.get(mEventCursor)[1]);
			}
			if (page.size() < 125) {
				mEventCursor = 0;
			}
			break;
		case 0x39: // history heart rate, ts's low byte the step
			int step = Math.max(1, ts & 0xff);
			int second = (int) (MyTimeStamp.getGapByTimeStamp(ts & 0xffffff00) / 1000);
			write(page, ts, 4);
			for (int i = second; i < rates.length && page.size() < 94; i += step) {
				int sum = 0;
				int n = Math.min(step, rates.length - i);
				for (int j = i; j < i + n; j++) {
					sum += rates[j] & 0xff;
				}
				page.write(sum / n);
			}
			if (page.size() == 4) {
				page.reset();
			}
			break;
		case 0x3A: // history ECG
			int from = (int) (MyTimeStamp.getGapByTimeStamp(ts) / 4) * channels;
			int to = Math.min(ecg.length, from + 125 / channels * channels);
			if (from < to) {
				write(page, ts, 4);
				page.write(channels);
				for (int i = from; i < to; i++) {
					write(page, ecg[i], 2);
				}
			}
			break;
		case 0x36: // latest VRG
			if (vrg != null) {
				page.write(vrg, 0, vrg.length);
			}
			break;
		default:
			command = 0;
			break;
		}
		boolean empty = page.size() == 0 && command >= 0x0F;
		send(frame(empty ? 0 : command, page.toByteArray()), 20);
	}

	private static void write(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = bytes - 1; i >= 0; i--) {
			out.write(value >> (8 * i));
		}
	}

	private static byte[] frame(int command, byte[] payload) {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = 0x6C;
		frame[1] = (byte) command;
		frame[3] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 4, payload.length);
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i] & 0xff;
		}
		frame[frame.length - 1] = (byte) -sum;
		return frame;
	}
}
