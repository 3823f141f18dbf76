// Stand-in for a meter on the audio jack: the ear thermometer or the glucose meter.
package com.sellarel.mcloud.background.standin;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioFormat;

import com.audio.common.AudioDataPacketInfo;
import com.audio.communicate.AudioCodec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Speaks the com.audio replacement's packet sound: plugs the jack, hears the requests played
 * through AudioTrack and answers through the microphone (AudioRecord). Request 1 gets the device
 * id, request 2 the temperature; the glucose meter sends its id when plugged and a result when
 * measure is called.
 */
public class AudioJackMeter implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
	public static final int THERMOMETER = 4;
	public static final int GLUCOSE_METER = 5;

	private final int mKind;
	private final byte[] mId;
	private final AudioCodec.Decoder mHearing = new AudioCodec.Decoder();
	private final LinkedBlockingQueue<short[]> mSound = new LinkedBlockingQueue<short[]>();
	private short[] mPlaying = new short[0];
	private int mPos;
	/** Degrees Celsius the thermometer reports. */
	public volatile double temperature = 36.5;
	/** Requests still to be left unanswered. */
	public volatile int deaf;

	public AudioJackMeter(int kind, byte[] id) {
		mKind = kind;
		mId = id;
		ShadowAudioTrack.addAudioDataListener(this);
		ShadowAudioRecord.setSourceProvider(record -> this);
	}

	/** Plugs (true) or unplugs the jack: the headset state and the HEADSET_PLUG broadcast. */
	public void plug(boolean in) {
		Context context = RuntimeEnvironment.getApplication();
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
		context.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", in ? 1 : 0));
		if (in && mKind == GLUCOSE_METER) {
			answer(1, mKind, mId);
		}
	}

	/**
	 * The glucose meter's result: mmol/L in hundredths (0xffff "too high" above 33.3, 0 "too low"
	 * below 1.1), the strip voltage in tenths of mV and the temperature in whole degrees.
	 */
	public void measure(double mmol, double millivolts, int celsius) {
		int g = mmol > 33.3 ? 0xffff : mmol < 1.1 ? 0 : (int) Math.round(mmol * 100);
		int v = (int) Math.round(millivolts * 10);
		answer(2, 0x20 | mKind, new byte[] {(byte) (g >> 8), (byte) g, (byte) (v >> 8), (byte) v, (byte) celsius});
	}

	private void answer(int function, int status, byte[] data) {
		mSound.add(AudioCodec.encode(AudioCodec.packet(3, function, status, data)));
	}

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] bytes, AudioFormat format) {
		short[] pcm = new short[bytes.length / 2];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
		}
		for (AudioDataPacketInfo request : mHearing.feed(pcm, 0, pcm.length)) {
			if (deaf > 0) {
				deaf--;
			} else if (request.function == 1) {
				answer(1, mKind, mId);
			} else if (request.function == 2) {
				int hundredths = (int) Math.round(temperature * 100);
				answer(2, 0x20 | mKind, new byte[] {(byte) (hundredths / 100), (byte) (hundredths % 100)});
			}
		}
	}

	/** The microphone: the queued answers, or nothing (after a short wait) while the meter is silent. */
	@Override
	public synchronized int readInShortArray(short[] buf, int off, int size, boolean blocking) {
		// The blocking flag is ignored here: with nothing queued, this returns 0 after at most 20
		// ms. A blocking AudioRecord read waits instead until the requested samples have arrived.
		try {
			if (mPos == mPlaying.length) {
				short[] next = mSound.poll(20, TimeUnit.MILLISECONDS);
				if (next == null) {
					return 0;
				}
				mPlaying = next;
				mPos = 0;
			}
		} catch (InterruptedException e) {
			return 0;
		}
		int n = Math.min(size, mPlaying.length - mPos);
		System.arraycopy(mPlaying, mPos, buf, off, n);
		mPos += n;
		return n;
	}
}
