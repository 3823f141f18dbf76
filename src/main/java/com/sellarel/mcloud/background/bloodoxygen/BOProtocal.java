/*
 * Turns measurement commands into byte frames for a blood-oxygen device and turns the incoming
 * byte chunks back into replies. Chunks collect in one shared buffer across unpack calls until a
 * chunk ends in 0x7E or isFrameComplete reports a whole frame. The buffer is then scanned frame by
 * frame, and each frame yields up to two BOInfo replies: a status or reading reply, plus a
 * waveform reply. Each reply's getBytes fills its detail text before the buffer is zeroed for the
 * next frame.
 */
package com.sellarel.mcloud.background.bloodoxygen;

import android.util.Log;

import com.sellarel.mcloud.background.abHelper.IProtocal;
import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;
import com.sellarel.mcloud.background.util.BluetoothUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BOProtocal implements IProtocal {

	private static final String TAG = null;
	private static final String SEPARATOR = " ";
	/**
	 * Holds bytes widened to unsigned values; it persists between unpack calls so a frame split
	 * over several chunks can be joined.
	 */
	private short[] decodeBufferArray = new short[2560];
	/**
	 * Serial of the last accepted reading frame, used to drop a resent copy.
	 */
	private short receivedPackageSerialNumber = 0;
	/**
	 * Next free slot in decodeBufferArray; zero means parsing starts fresh.
	 */
	private int lastPos = 0;

	@Override
	public byte[] pack(Request request) {
		int[] bytes = null;
		switch (request.command) {

		case 1:
			bytes = BluetoothUtils.MEASURE_CMD_QUERY_TERMINAL;
			break;
		case 2:
			bytes = BluetoothUtils.MEASURE_CMD_START;
			break;
		case 3:
			bytes = BluetoothUtils.MEASURE_CMD_STOP;
			break;
		case 5:
			bytes = BluetoothUtils.MEASURE_CMD_RESEND_LAST_DATA;
			break;
		}

		if (bytes == null) {
			return null;
		}

		return BluetoothUtils.intArrayToByte(bytes);
	}

	@Override
	public Reply[] unpack(int command, byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return null;

		boolean isClear = false;

		// A chunk that would overflow the 2560 slots restarts at slot 0, discarding any partial
		// frame collected so far.
		if (lastPos < 0 || lastPos + bytes.length > decodeBufferArray.length)
			lastPos = 0;

		for (int i = 0; i < bytes.length && lastPos < decodeBufferArray.length; i++) {
			decodeBufferArray[lastPos++] = BluetoothUtils.signedConvertToUnsigned(bytes[i]);
		}
		// 以帧结束标志 0x7E 结尾
		if (bytes[bytes.length - 1] == 126) {
			isClear = true;
		}

		// A chunk ending in 0x7E is treated as a finished frame, so the buffer is parsed at once
		// without asking isFrameComplete.
		if (isClear)
			lastPos = 0;

		if (lastPos != 0) {
			// A zero result keeps lastPos, so the next chunk is appended after this one.
			int k = BluetoothUtils.isFrameComplete(decodeBufferArray, lastPos);

			if (k == 0) { // 还没有收完
				return null;
			}
			else {
				// For example, a result of 20 becomes 13, and the data is shifted left by 13
				// slots; results giving 5 or less leave the buffer unshifted.
				k = k - 8 + 1;
				if (k > 5) {// 将帧数据移到缓冲区开头
					for (int i = 0; i < lastPos - k; i++) {
						decodeBufferArray[i] = decodeBufferArray[i + k];
					}
				}
			}
			lastPos = 0;
		}

		// The whole buffer is scanned from slot 0 and then zeroed, so leftovers never mix with the
		// next frame.
		BOInfo[] messages = decodeDataFrame(decodeBufferArray);
		if (messages != null) {
			for (BOInfo meta : messages) {
				meta.getBytes(); // 解释
			}
		}

		Arrays.fill(decodeBufferArray, (short) 0);

		return messages;
	}

	@Override
	public int getExpiration(int command) {
		int seconds = 3;
		switch (command) {
		case 2:
			seconds = 3;
			break;
		}
		return 1000 * seconds;
	}

	@Override
	public boolean isValid(int cmd, int msg) {
		if (cmd == msg) {
			return true;
		}
		return false;
	}

	/**
	 * Decodes frames one after another until a call yields no reply; an empty result becomes null
	 * rather than an empty array.
	 */
	private BOInfo[] decodeDataFrame(short[] decodeBufferArray) {
		List<BOInfo> msgList = new ArrayList<BOInfo>();
		int pos = 0;
		int[] p = new int[1];
		List<BOInfo> ret;
		while (true) {
			ret = decodeDataFrame(decodeBufferArray, pos, p);
			pos = p[0];
			msgList.addAll(ret);
			if (ret.isEmpty())
				break;
		}
		if (msgList.size() == 0)
			return null;
		return msgList.toArray(new BOInfo[0]);
	}

	private ArrayList<BOInfo> decodeDataFrame(short[] decodeBufferArray, int startPos, int[] retPos) {
		// Needs more than 12 slots after startPos to look for a frame head.
		if (startPos < 0 || startPos + 12 >= decodeBufferArray.length)
			return new ArrayList<BOInfo>();
		int pos = BluetoothUtils.decodeIdentFrameHead(decodeBufferArray, startPos, startPos + 12);
		String dev = "";
		BOInfo mi = new BOInfo();
		BOInfo mi_wave = null;
		ArrayList<BOInfo> ret = new ArrayList<BOInfo>();
		// The byte after the head is the packet length, and retPos skips past it. For example, a
		// head at 10 with length 16 makes the next search start at 28.
		if (pos > 0 && pos + 17 < decodeBufferArray.length) {
			int pacLen = decodeBufferArray[++pos];
			retPos[0] = pos + pacLen + 1; // 指向下一包数据的长度
			// This switch has only a default branch, so every frame takes the same path.
			switch (decodeBufferArray[pos + 2] & 0x0f) {

			default: {
				if ((decodeBufferArray[pos + 2] & 0x80) != 0) { // 判定是否异常帧，bit7为1为异常帧
					break;
				}
				// pos now points at the function byte, and the offsets below are relative to it.
				int fun = decodeBufferArray[++pos];
				switch (fun & 0x0f) {
				case 0x01:
					Log.v(TAG, "dev id1=" + decodeBufferArray[pos + 2 + 5]
							+ ", id2 = " + decodeBufferArray[pos + 2 + 6]);
					dev = "";
					// The device id is built as the first field plus 2000, two zero-padded fields,
					// then _, field four, _, and field five times 256 plus field six. For example,
					// fields 1 and 2 give 258.
					dev += (decodeBufferArray[pos + 2 + 1] & 0xff) + 2000;
					dev += String.format("%02d", decodeBufferArray[pos + 2 + 2] & 0xff);
					dev += String.format("%02d", decodeBufferArray[pos + 2 + 3] & 0xff);
					dev += "_";
					dev += decodeBufferArray[pos + 2 + 4] & 0xff;
					dev += "_";
					dev += decodeBufferArray[pos + 2 + 5] * 256 + decodeBufferArray[pos + 2 + 6];
					mi.command = 1;
					mi.detail = dev.getBytes();
					Log.v(TAG, "dev =" + dev);
					break;
				case 0x03:
					mi.command = 3;
					break;
				case 0x02:
					if (fun == 0xa2)
						mi.command = 2;
					// A shorter 0xA2 frame acknowledges start and carries no reading.
					if (pacLen != 0x10)
						mi.status = -1;
					// A repeated serial number gives no reply.
					if (pacLen == 0x10 && receivedPackageSerialNumber == decodeBufferArray[pos + 2])
						mi.command = 0;
					// Only a full 16-byte frame with a new serial carries on to status and
					// readings.
					if (pacLen != 0x10 || receivedPackageSerialNumber == decodeBufferArray[pos + 2]) // 去掉序列号相同的数据包，避免重复处理
						break;
					receivedPackageSerialNumber = decodeBufferArray[pos + 2];

					// Bits 4–5 of the status byte select status 3 or 2, each with no reading; 0x10
					// gives status 1 but still records a waveform.
					if ((decodeBufferArray[pos + 1] & 0x30) == 0x30) {
						mi.command = 2;
						mi.status = 3;
						break;
					}
					if ((decodeBufferArray[pos + 1] & 0x30) == 0x20) {
						mi.command = 2;
						mi.status = 2;
						break;
					} else if ((decodeBufferArray[pos + 1] & 0x30) == 0x10) {
						mi.command = 2;
						mi.status = 1;
					}
					// A status byte of 'A' or 0x01 gives status 0 with oxygen, heart rate and
					// perfusion read from the next three slots.
					if (decodeBufferArray[pos + 1] == (byte) 'A' || decodeBufferArray[pos + 1] == 0x01) {
						mi.command = 2;
						mi.status = 0;

						mi.oxygen = decodeBufferArray[pos + 3];
						mi.heartRate = decodeBufferArray[pos + 4];
						mi.perfusion = decodeBufferArray[pos + 5];
					}

					String val = "";

					// Ten samples masked to 7 bits are joined with spaces and sent as a command 6
					// reply.
					for (int i = 1; i <= 10; i++) {
						val = val + (decodeBufferArray[pos + 5 + i] & 0x7f) + " ";
					}

					mi_wave = new BOInfo();
					mi_wave.command = 6;
					mi_wave.detail = val.getBytes();

					break;
				}
			}
				break;

			}
		}
		// The status reply is kept only when its command ended above zero; a repeated serial sets
		// it to 0 so it is dropped.
		if (mi.command > 0)
			ret.add(mi);
		if (mi_wave != null)
			ret.add(mi_wave);

		return ret;
	}

	/**
	 * A reply carrying the decoded readings; getBytes turns them into detail text.
	 */
	public class BOInfo extends Reply {
		public int heartRate;
		public int oxygen;
		public int perfusion;

		/**
		 * For command 2 only, detail is replaced: status 0 gives "oxygen;heartRate" (98 and 72
		 * give "98;72"), 1 and 3 give a low-battery message, and 2 asks for a finger. Other
		 * commands keep their existing detail.
		 */
		public void getBytes() {
			String details = null;
			switch (this.command) {
			case 2: {
				switch (status) {
				case 0: {
					details = Integer.toString(oxygen) + ";" + Integer.toString(heartRate);
					break;
				}
				case 2:
					details = "请将手指插入血氧仪";
					break;
				case 1:
					details = "电池电量不足，请更换电池";
					break;
				case 3:
					details = "电池电量不足，请更换电池";
					break;
				// For example, status -1 becomes "-1".
				default:
					details = Integer.toString(status);
					break;
				}
				break;
			}
			default:
				break;
			}
			Log.v(TAG, "ret cmd = " + this.command + "details =" + details);
			if (details != null)
				this.detail = details.getBytes();
		}
	}
}
