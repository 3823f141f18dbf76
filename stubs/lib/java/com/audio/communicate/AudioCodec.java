// Stand-in for the unavailable com.audio library: the packet sound code used by AudioCommunicater
// (see the wire description there).
package com.audio.communicate;

import com.audio.common.AudioDataPacketInfo;

import java.util.ArrayList;
import java.util.List;

public class AudioCodec {
	public static final int SAMPLE_RATE = 44100;
	public static final int SAMPLES_PER_BIT = 20;
	public static final short AMPLITUDE = 16000;
	/** |sample| below this is quiet. */
	public static final int THRESHOLD = 4000;
	/** Quiet samples that must come before a frame. */
	public static final int GAP = 2 * SAMPLES_PER_BIT;
	/** Silence written before and after each frame. */
	public static final int PAD = 4 * SAMPLES_PER_BIT;
	public static final int SYNC = 0xA5;

	/** packetInfo, function, status, data length, data, checksum (sum of the bytes before it & 0xff). */
	public static byte[] packet(int packetInfo, int function, int status, byte[] data) {
		byte[] p = new byte[data.length + 5];
		p[0] = (byte) packetInfo;
		p[1] = (byte) function;
		p[2] = (byte) status;
		p[3] = (byte) data.length;
		System.arraycopy(data, 0, p, 4, data.length);
		p[p.length - 1] = (byte) checksum(p, 0, p.length - 1);
		return p;
	}

	/** PAD zeros, the SYNC byte and the given bytes (MSB first, SAMPLES_PER_BIT samples of +-AMPLITUDE per bit), PAD zeros. */
	public static short[] encode(byte[] packetBytes) {
		short[] pcm = new short[2 * PAD + (packetBytes.length + 1) * 8 * SAMPLES_PER_BIT];
		int i = PAD;
		for (int n = -1; n < packetBytes.length; n++) {
			int b = n < 0 ? SYNC : packetBytes[n] & 0xff;
			for (int bit = 7; bit >= 0; bit--) {
				short v = ((b >> bit) & 1) != 0 ? AMPLITUDE : (short) -AMPLITUDE;
				for (int k = 0; k < SAMPLES_PER_BIT; k++) {
					pcm[i++] = v;
				}
			}
		}
		return pcm;
	}

	static int checksum(byte[] b, int from, int to) {
		int sum = 0;
		for (int i = from; i < to; i++) {
			sum += b[i] & 0xff;
		}
		return sum & 0xff;
	}

	/** Streaming decoder: feed sample chunks of any size, get the packets completed in them. */
	public static class Decoder {
		private final byte[] mFrame = new byte[1 + 4 + 255 + 1];
		private boolean mInFrame;
		private int mQuiet;
		private int mSum, mPos, mBits, mCur, mCount;

		public List<AudioDataPacketInfo> feed(short[] pcm, int off, int len) {
			List<AudioDataPacketInfo> out = new ArrayList<AudioDataPacketInfo>();
			for (int i = off; i < off + len; i++) {
				sample(pcm[i], out);
			}
			return out;
		}

		private void sample(short s, List<AudioDataPacketInfo> out) {
			boolean loud = Math.abs(s) >= THRESHOLD;
			if (!mInFrame) {
				if (!loud || mQuiet < GAP) {
					mQuiet = loud ? 0 : mQuiet + 1;
					return;
				}
				mInFrame = true;
				mSum = mPos = mBits = mCur = mCount = 0;
			}
			if (!loud) {
				mInFrame = false; // sound ended inside a frame
				mQuiet = 1;
				return;
			}
			mSum += s;
			if (++mPos < SAMPLES_PER_BIT) {
				return;
			}
			mCur = (mCur << 1) | (mSum > 0 ? 1 : 0);
			mSum = mPos = 0;
			if (++mBits < 8) {
				return;
			}
			mFrame[mCount++] = (byte) mCur;
			mBits = mCur = 0;
			if (mCount == 1 && (mFrame[0] & 0xff) != SYNC) {
				endFrame();
			}
			else if (mCount >= 5 && mCount == 6 + (mFrame[4] & 0xff)) {
				if (checksum(mFrame, 1, mCount - 1) == (mFrame[mCount - 1] & 0xff)) {
					AudioDataPacketInfo p = new AudioDataPacketInfo();
					p.packetInfo = mFrame[1] & 0xff;
					p.function = mFrame[2] & 0xff;
					p.status = mFrame[3] & 0xff;
					p.data = new short[mCount - 6];
					for (int i = 0; i < p.data.length; i++) {
						p.data[i] = (short) (mFrame[5 + i] & 0xff);
					}
					out.add(p);
				}
				endFrame();
			}
		}

		private void endFrame() {
			mInFrame = false;
			mQuiet = 0;
		}
	}
}
