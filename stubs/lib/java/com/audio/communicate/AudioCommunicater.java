/*
 * Stand-in for the unavailable com.audio library: talks to a measuring device over the headset
 * jack. Requests go out through AudioTrack, answers come in through AudioRecord.
 *
 * Wire (both directions): 16-bit signed mono PCM at 44100 Hz (AudioCodec.SAMPLE_RATE).
 * - A frame is PAD (80) zero samples, then the SYNC byte 0xA5, then the packet bytes, then PAD
 *   zero samples. Each byte goes MSB first; each bit is SAMPLES_PER_BIT (20) samples of
 *   +16000 (bit 1) or -16000 (bit 0), so every sample inside a frame is loud.
 * - The receiver treats |sample| < 4000 as quiet. After at least GAP (40) quiet samples, the
 *   first loud sample starts a frame; each following run of 20 samples is one bit (sign of their
 *   sum). A first byte other than 0xA5, a bad checksum or any quiet sample inside a frame drops
 *   the frame, and the receiver waits again for GAP quiet samples. Chunk boundaries don't matter.
 * - Packet: packetInfo, function, status, n (data length 0..255), n data bytes, checksum = sum of
 *   the 4 + n preceding bytes & 0xff (AudioCodec.packet builds one).
 * - A request from start(int reqCode) is the packet packetInfo 0, function reqCode, status 0, n 0.
 * - The played sound reaches AudioTrack as little-endian bytes through write(byte[], int, int).
 */
package com.audio.communicate;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import com.audio.common.AudioDataPacketInfo;
import com.audio.common.AudioUtils;

public class AudioCommunicater {
	private final CommunicateManager.DataAnalyzeCallback mCallback;
	private final String mTag;
	protected Context mContext;
	protected Handler mHandler;
	private AudioTrack mTrack;
	/** The thread that should be recording; stop() clears it and the thread then ends. */
	private volatile Thread mRecordThread;

	public AudioCommunicater(Context context, Handler handler, CommunicateManager.DataAnalyzeCallback callback, String tag) {
		mContext = context;
		mHandler = handler;
		mCallback = callback;
		mTag = tag;
		LocalAudioManager.getInstance().setContext(context);
	}

	/** Listens for packets without sending a request. */
	public synchronized void start() {
		if (mRecordThread != null) {
			return;
		}
		mRecordThread = new Thread(this::record, mTag + "-record");
		mRecordThread.setDaemon(true);
		mRecordThread.start();
	}

	/** Listens for packets and plays the request for reqCode. */
	public synchronized void start(int reqCode) {
		start();
		play(AudioCodec.encode(AudioCodec.packet(0, reqCode, 0, new byte[0])));
	}

	public synchronized void stop() {
		Thread t = mRecordThread;
		mRecordThread = null;
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public synchronized void resume(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		LocalAudioManager.getInstance().setContext(context);
	}

	public synchronized void release() {
		stop();
		if (mTrack != null) {
			mTrack.release();
			mTrack = null;
		}
	}

	private void play(short[] pcm) {
		if (mTrack == null) {
			int min = AudioTrack.getMinBufferSize(AudioCodec.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioCodec.SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 8192), AudioTrack.MODE_STREAM);
		}
		byte[] bytes = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i++) {
			bytes[2 * i] = (byte) pcm[i];
			bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		mTrack.play();
		mTrack.write(bytes, 0, bytes.length);
		// In stream mode stop() lets the written sound finish.
		mTrack.stop();
	}

	private void record() {
		int min = AudioRecord.getMinBufferSize(AudioCodec.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord recorder;
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioCodec.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 8192));
			recorder.startRecording();
		} catch (RuntimeException e) {
			AudioUtils.printInfo(mTag, "recording failed: " + e);
			return;
		}
		AudioCodec.Decoder decoder = new AudioCodec.Decoder();
		short[] buf = new short[1024];
		while (mRecordThread == Thread.currentThread()) {
			int n = recorder.read(buf, 0, buf.length);
			if (n <= 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}
			for (AudioDataPacketInfo p : decoder.feed(buf, 0, n)) {
				mCallback.dataAnalyze(p);
			}
		}
		recorder.stop();
		recorder.release();
	}
}
