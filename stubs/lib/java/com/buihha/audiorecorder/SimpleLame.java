// Stand-in for the unavailable com.buihha.audiorecorder library's LAME binding: encodes 16-bit
// mono PCM to MP3 through the pure-Java LAME port jump3r.
package com.buihha.audiorecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class SimpleLame {

	private static LameEncoder encoder;

	public static void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate) {
		AudioFormat pcm = new AudioFormat(inSampleRate, 16, 1, true, false);
		encoder = new LameEncoder(pcm, outBitrate, outChannel == 1
				? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
				LameEncoder.QUALITY_MIDDLE, false);
		encoder.setTargetFormat(new AudioFormat(outSampleRate, 16, outChannel, true, false));
	}

	/** Encodes samples from pcm; returns the number of MP3 bytes put in mp3buf. */
	public static int encode(short[] pcm, int samples, byte[] mp3buf) {
		byte[] bytes = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			bytes[2 * i] = (byte) pcm[i];
			bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		return encoder.encodeBuffer(bytes, 0, bytes.length, mp3buf);
	}

	/** Flushes the encoder; returns the number of final MP3 bytes put in mp3buf. */
	public static int flush(byte[] mp3buf) {
		return encoder.encodeFinish(mp3buf);
	}

	public static void close() {
		encoder.close();
		encoder = null;
	}
}
