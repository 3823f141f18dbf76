/*
 * Decodes events from a page, 5 bytes each: a big-endian timestamp and an unsigned type byte.
 */
package com.sellarel.mcloud.background.ecg.data;

import com.sellarel.mcloud.background.util.IOUtils;

/**
 * @Description: 事件
 * 
 */
public class Event {

	/**
	 * 时间戳
	 */
	public int timeStamp;
	/**
	 * 事件类型
	 */
	public int type;

	/**
	 * Layout: 4-byte timestamp, then the type, 5 bytes per event.
	 */
	public static Event read(byte[] param, int offset) {
		if (param.length - offset < 5) {
			return null;
		}
		Event event = new Event();
		event.timeStamp = IOUtils.byteArrayToInt(param, offset);
		event.type = IOUtils.signedConvertToUnsigned(param[offset + 4]);
		return event;
	}

	public static Event[] readArray(byte[] param, int offset, int maxCount) {
		int datalen = param.length > maxCount ? maxCount : param.length;
		// Only whole events count: 12 usable bytes from offset 0 give 2 events, and the last 2
		// bytes are left over; offset must not exceed the capped length.
		Event[] events = new Event[(datalen - offset) / 5];
		for (int i = 0; i < events.length; i++) {
			events[i] = read(param, offset + i * 5);
		}
		return events;
	}

}
