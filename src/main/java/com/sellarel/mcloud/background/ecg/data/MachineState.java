package com.sellarel.mcloud.background.ecg.data;

import com.sellarel.mcloud.background.util.IOUtils;

public class MachineState {

	/**
	 * 时间戳
	 */
	public int timeStamp;
	/**
	 * 当前记录ID
	 */
	public int currentRecord;

	/**
	 * The record ID is read 12 bytes past the timestamp, so the buffer must hold 14 bytes.
	 */
	public static MachineState read(byte[] param, int offset) {

		if (param.length - offset < 14) {
			return null;
		}

		// Only timestamp and record ID are filled.
		MachineState data = new MachineState();
		data.timeStamp = IOUtils.byteArrayToInt(param, offset);
		// 记录ID位于时间戳后12字节处
		offset += 12;
		data.currentRecord = IOUtils.byteArrayToShort(param, offset);

		return data;
	}

}
