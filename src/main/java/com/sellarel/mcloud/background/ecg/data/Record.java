/*
 * Record is one record index entry read from a 10-byte block: a 2-byte ID at offset 0, then start
 * and end timestamps at offsets 2 and 6. readArray cuts a buffer into back-to-back entries by
 * calling read, and toString prints both the raw timestamp bytes and the dates.
 */
package com.sellarel.mcloud.background.ecg.data;

import com.sellarel.mcloud.background.util.IOUtils;

import java.util.Date;

/**
 * @Description: 用户记录索引
 * 
 */
public class Record {

	/**
	 * 记录索引ID
	 */
	public short recordId;
	/**
	 * 开始时间
	 */
	public long startTime;
	/**
	 * 结束时间
	 */
	public long endTime;

	/**
	 * 开始日期
	 */
	public Date startDate;

	/**
	 * 结束日期
	 */
	public Date endDate;

	/**
	 * 其他信息
	 */
	public String info;

	public int eventCount;
	public int heartRateCount;
	public int heartRateDetailCount;
	public int ecgCount;

	public Record() {

	}

	public Record(short recordId, long startTime, long endTime) {
		this.recordId = recordId;
		this.startTime = startTime;
		this.endTime = endTime;
		// The mask reads the timestamp as unsigned 32-bit seconds, so an int of -1 becomes
		// 4294967295 seconds before the multiply to milliseconds.
		this.startDate = new Date((startTime & 0xffffffffL) * 1000L);
		this.endDate = new Date((endTime & 0xffffffffL) * 1000L);
	}

	/**
	 * @Description 获取开始时间毫秒数
	 * 
	 */
	public long getStartMilli() {
		return startDate.getTime();
	}

	/**
	 * @Description 获取结束时间毫秒数
	 * 
	 */
	public long getEndMilli() {
		return endDate.getTime();
	}

	/**
	 * @Description 获取记录长度,以毫秒为单位
	 * 
	 */
	public long getGapSeconds() {
		// The result is in milliseconds, not seconds; startDate and endDate must be set, or this
		// throws NullPointerException.
		return endDate.getTime() - startDate.getTime();
	}

	public static Record read(byte[] param, int offset) {

		if (param.length - offset < 10) {
			return null;
		}

		Record record = new Record();
		
		record.recordId = IOUtils.byteArrayToShort(param, offset
				+ 0);
		record.startTime = IOUtils.byteArrayToInt(param, offset
				+ 2);
		record.endTime = IOUtils.byteArrayToInt(param, offset
				+ 6);
		record.startDate = IOUtils.bytesToDate(param, offset
				+ 2);
		record.endDate = IOUtils.bytesToDate(param, offset
				+ 6);

		return record;
	}

	public static Record[] readArray(byte[] param, int offset, int maxCount) {

		// Count uses the smaller of buffer length and maxCount, less the offset; 35 gives 3
		// records, dropping the remainder.
		int datalen = param.length > maxCount ? maxCount : param.length;
		// 每条记录占10字节
		int count = (datalen - offset) / 10;
		// Count is negative only when offset is past datalen; a count of zero returns an empty
		// array.
		if (count < 0) {
			return null;
		}
		Record[] recordIndexes = new Record[count];
		for (int i = 0; i < count; i++) {
			// Each block ends at or before datalen, which is at most param.length, so read never
			// returns null here.
			recordIndexes[i] = read(param, offset + i
					* 10);
		}

		return recordIndexes;
	}

	@Override
	public String toString() {

		// The casts turn the timestamps back into 4-byte arrays for display.
		byte[] startTest = IOUtils.intToByteArray((int) startTime);
		byte[] endTest = IOUtils.intToByteArray((int) endTime);
		StringBuffer text = new StringBuffer();
		text.append("ID " + recordId + ":");
		text.append(IOUtils.cmdToString(startTest, 4) + "~"
				+ IOUtils.cmdToString(endTest, 4) + "\r\n");
		text.append(startDate.toLocaleString() + "~" + endDate.toLocaleString()
				+ "\r\n");

		return text.toString();
	}

}
