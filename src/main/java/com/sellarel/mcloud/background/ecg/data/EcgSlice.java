/*
 * Decodes one ECG slice from a received page into its timestamp, channel count and big-endian
 * samples.
 */
package com.sellarel.mcloud.background.ecg.data;

import com.sellarel.mcloud.background.util.IOUtils;

/**
 * @Description: 心电片段
 * 
 */
public class EcgSlice {

	/**
	 * 时间戳
	 */
	public int timeStamp;
	/**
	 * 通道数
	 */
	public int chanel;
	/**
	 * The samples, channels interleaved, 4 ms apart on each channel.
	 */
	public short[] ecgChanel;

	/**
	 * Layout: 4-byte timestamp, the channel count, then 2-byte samples.
	 */
	public static EcgSlice read(byte[] param, int offset, int maxCount) {
		// maxCount caps the usable length as an absolute index into param, not as a count from
		// offset.
		int datalen = param.length > maxCount ? maxCount : param.length;
		// Fewer than 5 bytes, or a channel count of 0, gives null.
		if (datalen - offset < 5 || param[offset + 4] == 0) {
			return null;
		}
		EcgSlice slice = new EcgSlice();
		slice.timeStamp = IOUtils.byteArrayToInt(param, offset);
		slice.chanel = IOUtils.signedConvertToUnsigned(param[offset + 4]);
		// Each sample takes two bytes and an odd trailing byte is dropped: 16 bytes from offset 0
		// give (16 - 5) / 2 = 5 samples.
		slice.ecgChanel = new short[(datalen - offset - 5) / 2];
		for (int i = 0; i < slice.ecgChanel.length; i++) {
			slice.ecgChanel[i] = IOUtils.byteArrayToShort(param, offset + 5 + i * 2);
		}
		return slice;
	}

}
