/*
 * Runs the fetal-heart algorithm under NativeRunner. The private biasedXcorr is called by
 * reflection on a known pair of signals. HrmeasureGetSmoothFreq gets four seconds of
 * FetalHeartProbe sound whose beat rate may change every half second. A second sample-frequency
 * setting and a comma-decimal locale are also exercised.
 */
package com.sellarel.mcloud.background.fetalheart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sellarel.mcloud.background.example.NativeRunner;
import com.sellarel.mcloud.background.standin.FetalHeartProbe;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Method;
import java.util.Locale;

@RunWith(NativeRunner.class)
public class FetalHeartAlgorithmTest {

	@Test
	public void nativeBiasedXcorrOfAKnownSignal() throws Exception {
		Method xcorr = HrmeasureAudioDataProcessor.class.getDeclaredMethod("biasedXcorr", double[].class, double[].class);
		xcorr.setAccessible(true);
		// Three samples zero-padded to six: r[k] = sum x[i] y[i + k] / 3 for the lags 0..2.
		double[] x = {1, 2, 3, 0, 0, 0};
		// Lag 0 gives 1·4 + 2·5 + 3·6 = 32, lag 1 gives 1·5 + 2·6 = 17, and lag 2 gives 1·6 = 6.
		// Each sum is divided by 3.
		double[] expected = {32 / 3.0, 17 / 3.0, 2, 0, 0, 0};
		assertArrayEquals(expected, (double[]) xcorr.invoke(new HrmeasureAudioDataProcessor(), x, new double[] {4, 5, 6, 0, 0, 0}), 1e-9);
		// x now equals the result, so the call writes its output over the first array as well as
		// returning it.
		assertArrayEquals(expected, x, 1e-9);
	}

	/** The rate in four seconds of sound, the window the service hands over, with rates per half second. */
	private static double freq(double... bpm) {
		// 176400 samples are eight half-second blocks of 22050.
		short[] sound = new short[176400];
		FetalHeartProbe probe = new FetalHeartProbe(bpm[0]);
		for (int i = 0; i < 8; i++) {
			// Rates repeat through the list, so a single rate gives a steady beat for all eight
			// blocks.
			probe.bpm = bpm[i % bpm.length];
			probe.sound(sound, i * 22050, 22050);
		}
		return HrmeasureGetSmoothFreq.getInstance().getFreq(sound);
	}

	@Test
	public void tooFastOrWeakPeaksGiveNoRate() {
		assertEquals(230, freq(230), 1);
		// 260 beats per minute peak at a lag under 1100.
		assertEquals(0, freq(260), 0);
		// Beats at no steady rate leave no peak of 0.68.
		assertEquals(0, freq(70, 180, 95, 150, 60, 200, 85, 130), 0);
	}

	@Test
	public void otherDecimationAndACommaLocale() {
		HrmeasureAudioDataProcessor processor = new HrmeasureAudioDataProcessor();
		Locale locale = Locale.getDefault();
		try {
			// A factor of 9 gives more decimated values than a factor of 10.
			processor.setSampleFreq(4900);
			processor.audioDataProcessing(new short[176400]);
			processor.setSampleFreq(4410);
			Locale.setDefault(Locale.GERMANY);
			assertEquals(230, freq(230), 1);
		} finally {
			processor.setSampleFreq(4410);
			Locale.setDefault(locale);
		}
	}
}
