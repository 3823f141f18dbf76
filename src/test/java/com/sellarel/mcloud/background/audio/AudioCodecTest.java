package com.sellarel.mcloud.background.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.audio.common.AudioDataPacketInfo;
import com.audio.communicate.AudioCodec;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class AudioCodecTest {

	@Test
	public void decoderDropsDamagedAndPartialFramesAndFindsTheNextOne() {
		short[] good = AudioCodec.encode(AudioCodec.packet(3, 2, 0x24, new byte[] {36, 50}));
		short[] flipped = good.clone();
		invertBit(flipped, 5 * 8 + 3); // a data bit: the checksum fails
		short[] badSync = good.clone();
		invertBit(badSync, 0);
		short[] cut = Arrays.copyOf(good, good.length / 2); // the sound stops inside the frame

		short[] sound = join(good, flipped, badSync, cut, good);
		Random noise = new Random(1);
		for (int i = 0; i < sound.length; i++) {
			sound[i] += noise.nextInt(6001) - 3000;
		}
		List<AudioDataPacketInfo> got = new ArrayList<AudioDataPacketInfo>();
		AudioCodec.Decoder decoder = new AudioCodec.Decoder();
		for (int i = 0; i < sound.length; i += 7) {
			got.addAll(decoder.feed(sound, i, Math.min(7, sound.length - i)));
		}

		assertEquals(2, got.size());
		for (AudioDataPacketInfo p : got) {
			assertArrayEquals(new int[] {3, 2, 0x24}, new int[] {p.packetInfo, p.function, p.status});
			assertArrayEquals(new short[] {36, 50}, p.data);
		}
	}

	/** Bit n after the pad (0 is the sync byte's first bit) turned over. */
	private static void invertBit(short[] pcm, int n) {
		int from = AudioCodec.PAD + n * AudioCodec.SAMPLES_PER_BIT;
		for (int i = from; i < from + AudioCodec.SAMPLES_PER_BIT; i++) {
			pcm[i] = (short) -pcm[i];
		}
	}

	private static short[] join(short[]... parts) {
		short[] all = new short[0];
		for (short[] p : parts) {
			int at = all.length;
			all = Arrays.copyOf(all, at + p.length);
			System.arraycopy(p, 0, all, at, p.length);
		}
		return all;
	}
}
