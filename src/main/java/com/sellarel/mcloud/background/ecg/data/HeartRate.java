/*
 * Expands a page of heart rates into one stamped entry per rate byte, using MyTimeStamp to turn
 * the page's timestamp into a gap that can be added to and back again.
 */
package com.sellarel.mcloud.background.ecg.data;

import com.sellarel.mcloud.background.util.IOUtils;
import com.sellarel.mcloud.background.util.MyTimeStamp;

/**
 * @Description: 心率
 * 
 */
public class HeartRate {

	/**
	 * 时间戳
	 */
	public int timeStamp;
	/**
	 * Seconds between two rates: 1 for the detail, 60 for the summary.
	 */
	public int step;

	/**
	 * Layout: a 4-byte timestamp whose low byte holds the step, then one byte per rate. Rate i is
	 * stamped i steps after the page's start.
	 */
	public static HeartRate[] readArray(byte[] param, int offset, int maxCount) {
		int datalen = param.length > maxCount ? maxCount : param.length;
		if (datalen - offset < 4) {
			return null;
		}
		int head = IOUtils.byteArrayToInt(param, offset);
		int step = head & 0xff;
		// The low byte holds the step, so it is cleared before the head is read as a timestamp.
		long start = MyTimeStamp.getGapByTimeStamp(head & 0xffffff00);
		// There is one entry per byte after the 4-byte head: 20 usable bytes give 16 rates.
		HeartRate[] rates = new HeartRate[datalen - offset - 4];
		for (int i = 0; i < rates.length; i++) {
			rates[i] = new HeartRate();
			rates[i].step = step;
			// With step 60, rate 2 lies at start + 2 * 60 * 1000; the long cast keeps the product
			// from wrapping.
			rates[i].timeStamp = MyTimeStamp.getTimeStampByGap(start + (long) i * step * 1000);
		}
		return rates;
	}

}
