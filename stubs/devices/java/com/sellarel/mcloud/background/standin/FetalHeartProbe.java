// Stand-in for a fetal heart Doppler probe on the audio jack: the microphone hears a short burst of
// a low tone at each heartbeat, 16-bit PCM at 44100 Hz, delivered in real time.
package com.sellarel.mcloud.background.standin;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

public class FetalHeartProbe implements ShadowAudioRecord.AudioRecordSource {

	private static final int RATE = 44100;
	private static final double BEAT = 0.08, TONE = 150; // burst length (s) and tone (Hz)

	/** The heart rate in beats per minute; may change while the probe sounds. */
	public volatile double bpm;
	private double sinceBeat; // seconds
	private long samples, start;

	public FetalHeartProbe(double bpm) {
		this.bpm = bpm;
	}

	/** Plugs the probe into the jack and makes it the microphone. */
	public static FetalHeartProbe plug(double bpm) {
		FetalHeartProbe probe = new FetalHeartProbe(bpm);
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
				.setWiredHeadsetOn(true);
		ShadowAudioRecord.setSourceProvider(record -> probe);
		return probe;
	}

	@Override
	public synchronized int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
		if (start == 0) {
			start = System.nanoTime();
		}
		sound(buf, offset, size);
		samples += size;
		// The samples are handed over once the time they take has passed.
		long wait = start + samples * 1000000000L / RATE - System.nanoTime();
		try {
			Thread.sleep(Math.max(0, wait / 1000000));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return size;
	}

	/** The next size samples the probe hears, without waiting. */
	public void sound(short[] buf, int offset, int size) {
		for (int i = 0; i < size; i++) {
			buf[offset + i] = (short) (sinceBeat < BEAT ? 10000 * Math.sin(Math.PI * sinceBeat / BEAT) * Math.sin(2 * Math.PI * TONE * sinceBeat) : 0);
			sinceBeat += 1.0 / RATE;
			if (sinceBeat >= 60 / bpm) {
				sinceBeat -= 60 / bpm;
			}
		}
	}
}
