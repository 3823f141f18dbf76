/*
 * Plays a FetalHeartProbe into the fetal-heart service on device 5, first at 140 and then at 120
 * beats per minute. It reads rate replies on command 2, a waveform on command 6 and a recording
 * path on command 7. Command 3 then stops the session, and the recorded file must be a run of MP3
 * frames that decode to loud bursts. A second test puts a released AudioRecord into HrmeasureAudio
 * and expects startRecord to return false rather than block.
 */
package com.sellarel.mcloud.background.fetalheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.example.NativeRunner;
import com.sellarel.mcloud.background.standin.FetalHeartProbe;

import de.sciss.jump3r.lowlevel.LameDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(NativeRunner.class)
public class FetalHeartServiceTest {

	private ExampleClient client;
	/**
	 * Index of the first stored reply next has not examined yet. It persists across calls, so each
	 * reply is consumed once and replies of other commands are skipped for good.
	 */
	private int seen;

	/** The detail of the next reply with this command after those seen, or null. */
	private Map<?, ?> next(int command, long millis) throws Exception {
		// Stored replies are scanned every 50 ms of running until one for the command turns up.
		for (long spent = 0; spent <= millis; spent += 50) {
			while (seen < client.replies.size()) {
				Message msg = client.replies.get(seen++);
				if (msg.what == BluetoothMessage.msg_reply && msg.arg2 == command) {
					return (Map<?, ?>) msg.obj;
				}
			}
			client.run(50);
		}
		return null;
	}

	private double rate() throws Exception {
		// Six seconds allows for a four-second window of sound before a rate is reported.
		Map<?, ?> reply = next(2, 6000);
		assertNotNull(reply);
		return Double.parseDouble((String) reply.get("detail"));
	}

	@Test
	public void heartRateWaveformAndMp3() throws Exception {
		FetalHeartProbe probe = FetalHeartProbe.plug(140);
		client = new ExampleClient();
		client.send(BluetoothMessage.msg_open, 5, 0, null);
		assertNotNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connected, 2000));
		client.send(BluetoothMessage.msg_send, 5, 2, null);
		// The first reply to command 2 only acknowledges the start with status 0, and rates follow
		// in later replies.
		assertEquals(0, next(2, 1000).get("status"));
		// The waveform detail is a comma-separated list of 44 values.
		assertEquals(44, ((String) next(6, 1000).get("detail")).split(",").length);
		assertEquals(140, rate(), 3);

		client.send(BluetoothMessage.msg_send, 5, 7, null);
		client.send(BluetoothMessage.msg_send, 5, 7, null);
		// The first request to record answers with the file path, and the second, made while
		// recording, is refused with status 1.
		String path = (String) next(7, 1000).get("detail");
		assertEquals(1, next(7, 1000).get("status"));

		// The window after next is the first one heard wholly at the new rate.
		probe.bpm = 120;
		rate();
		rate();
		assertEquals(120, rate(), 3);

		client.send(BluetoothMessage.msg_send, 5, 3, null);
		assertNotNull(next(3, 1000));
		assertMp3OfBeats(path);
	}

	@Test
	public void anUninitialisedRecorderRecordsNothing() throws Exception {
		HrmeasureAudio audio = new HrmeasureAudio(null);
		// The released record is put into the private audioRecord field, so startRecord meets a
		// recorder that cannot record.
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 4096);
		record.release();
		Field field = HrmeasureAudio.class.getDeclaredField("audioRecord");
		field.setAccessible(true);
		field.set(audio, record);
		// startRecord runs on its own thread, and the 2 s limit on get turns a hang into a
		// TimeoutException.
		FutureTask<Boolean> start = new FutureTask<>(audio::startRecord);
		new Thread(start).start();
		assertFalse(start.get(2, TimeUnit.SECONDS));
	}

	/** MPEG-1 layer III frames at 44100 Hz, 32 kbit/s mono, that decode to the beats' bursts. */
	private static void assertMp3OfBeats(String path) throws Exception {
		byte[] mp3 = Files.readAllBytes(Paths.get(path));
		int frames = 0;
		for (int at = 0; at < mp3.length; frames++) {
			// 0xFFFB is the MPEG-1 layer III sync with no CRC. Masking out the padding bit, 0x10
			// in the third byte selects 32 kbit/s at 44100 Hz.
			assertEquals(0xfffb, ((mp3[at] & 0xff) << 8) | (mp3[at + 1] & 0xff));
			assertEquals(0x10, mp3[at + 2] & 0xfd);
			// A frame is 144 × 32000 / 44100 = 104.49 bytes, so frames are 104 bytes plus one when
			// the padding bit is set.
			at += 104 + (mp3[at + 2] >> 1 & 1);
		}
		System.out.println("frames " + frames + " bytes " + mp3.length);
		LameDecoder decoder = new LameDecoder(path);
		// Each MPEG-1 layer III frame decodes to 1152 mono samples of two little-endian bytes.
		ByteBuffer pcm = ByteBuffer.allocate(2 * 1152).order(ByteOrder.LITTLE_ENDIAN);
		int loudest = 0;
		for (int i = 0; i < frames; i++) {
			decoder.decode(pcm, true);
			for (int j = 0; j < 1152; j++) {
				loudest = Math.max(loudest, Math.abs(pcm.getShort(2 * j)));
			}
		}
		decoder.close();
		System.out.println("loudest " + loudest);
		// 150 frames of 1152 samples is about 3.9 s at 44100 Hz, and the 5000 peak shows the beats
		// were kept as audible bursts.
		assertTrue(frames > 150 && loudest > 5000);
	}
}
