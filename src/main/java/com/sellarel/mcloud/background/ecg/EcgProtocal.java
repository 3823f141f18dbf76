/*
 * Builds and parses the framed byte packets exchanged with the ECG slave device. pack checks a
 * Request's parameter length and hands it to packageData. unpack appends incoming bytes to a
 * per-instance buffer, validates frames with checkValid and turns each complete frame into a
 * Reply, keeping any partial tail for the next call. A frame is a start byte, a command byte, a
 * byte holding the mNS/mNR nibbles, a payload length byte, the payload and one check byte, so its
 * size is payload length plus 5. The send counters are static and shared by every instance.
 */
package com.sellarel.mcloud.background.ecg;

import android.util.Log;

import com.sellarel.mcloud.background.abHelper.IProtocal;
import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;
import com.sellarel.mcloud.background.util.IOUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class EcgProtocal implements IProtocal {

	private static final String TAG = "EcgIO";
	/**
	 * These are the start byte, command, NS/NR byte and payload length; the trailing check byte is
	 * the "+ 1" seen wherever a frame size is computed.
	 */
	private static final int PACKAGE_HEADER_LEN = 4;
	public static final int TIME_OUT_TICKS = 100;

	// 从机回复数据接收校验错误值
	public static final int ERROR_READ_TIMEOUT = -1;// 读时间超时
	public static final int ERROR_READ_INCOMPLETE = -2;// 接收信息不完整
	public static final int ERROR_OUTPUT_SOCKET_BROKEN = -3;// 接收回复校验失败
	public static final int ERROR_INPUT_SOCKET_BROKEN = -4;// 输入socket 发生错误
	public static final int ERROR_COMMAND_QUEUE_BROKEN = -5;// 命令队列出错
	public static final int ERROR_HEADER_MARK = -6;
	public static final int ERROR_NS_NR_UNMATCH = -7;
	public static final int ERROR_SIZE_UNMATCH = -8;
	public static final int ERROR_CHECK = -9;

	public static final class CMD {
		/**
		 * 从机空闲状态，不做任何操作
		 */
		public static final byte IDLE = 0x00;
		/**
		 * 从机位同步系统当日的时间，并初始化系统时钟及计时器
		 */
		public static final byte INITIAL = 0x01;
		/**
		 * 设置系统更改
		 */
		public static final byte SET_TIME = 0X02;
		/**
		 * 网络检查，检查从机是否成功连接至主机的服务器
		 */
		public static final byte CONFIRM_NETWORK = 0X03;
		/**
		 * 接到主机的命令，在指定IP和PORT上建立UDP监听（使用短连接）
		 */
		public static final byte CONFIRM_SOCKET = 0X04;
		/**
		 * 设置周期中断包长度，以供从机进行缓存或数据处理
		 */
		public static final byte SET_WINDOW_LEN = 0X05;
		/**
		 * SD卡可用空间
		 */
		public static final byte QUERY_SDCARD_ROOM = 0X08;
		/**
		 * 查询电池电量
		 */
		public static final byte QUERRY_BUTTERY = 0X09;
		/**
		 * 启动监测
		 */
		public static final byte START_MONITOR = 0X0A;
		/**
		 * 停止监测
		 */
		public static final byte STOP_MONITOR = 0X0B;
		/**
		 * 文件浏览
		 */
		public static final byte FILE_BROWSE = 0X0F;
		/**
		 * 文件打开
		 */
		public static final byte FILE_OPEN = 0X10;
		/**
		 * 文件关闭
		 */
		public static final byte FILE_CLOSE = 0X11;
		/**
		 * 异常1—文件没有检测到
		 */
		public static final byte EXCEPTION1 = 0X1E;
		/**
		 * 异常2—文件不匹配
		 */
		public static final byte EXCEPTION2 = 0X1F;
		/**
		 * 异常3—文件不能操作
		 */
		public static final byte EXCEPTION3 = 0X20;
		/**
		 * 异常4—文件系统问题
		 */
		public static final byte EXCEPTION4 = 0X21;
		/**
		 * 异常5—文件没有打开
		 */
		public static final byte EXCEPTION5 = 0X22;
		/**
		 * 异常6—文件不能打开多次
		 */
		public static final byte EXCEPTION6 = 0X23;
		/**
		 * 异常7—文件没有权限
		 */
		public static final byte EXCEPTION7 = 0X24;
		/**
		 * 异常8—数据文件损坏–读取时
		 */
		public static final byte EXCEPTION8 = 0X25;
		/**
		 * 异常9—数据文件损坏–写入时
		 */
		public static final byte EXCEPTION9 = 0X26;
		/**
		 * 异常10—文件不能关闭
		 */
		public static final byte EXCEPTION10 = 0X27;
		/**
		 * 获得最新文件为事件信息
		 */
		public static final byte FECTH_LATEST_EVENTS = 0X33;
		/**
		 * 获得最新文件为心率信息
		 */
		public static final byte FECTH_LATEST_HEART_RATE = 0X34;
		/**
		 * 获得最新文件为心电信息
		 */
		public static final byte FECTH_LATEST_ECG = 0X35;
		/**
		 * 获得最新VRG信息
		 */
		public static final byte FECTH_LATEST_VRG = 0X36;
		/**
		 * 获得最新VR信息
		 */
		public static final byte FECTH_LATEST_VR = 0X37;
		/**
		 * 获得历史文件为事件信息
		 */
		public static final byte FECTH_HISTORY_EVENTS = 0X38;
		/**
		 * 获得历史文件为心率信息
		 */
		public static final byte FECTH_HISTORY_HEART_RATE = 0X39;
		/**
		 * 获得历史文件为心电信息
		 */
		public static final byte FECTH_HISTORY_ECG = 0X3A;
		/**
		 * 获得历史文件RR间距信息
		 */
		public static final byte FECTH_HISTORY_RR = 0X3B;
		/**
		 * 设置是否可以模糊查询取回该包的次数
		 */
		public static final byte SET_UNCONFIRTABLE = 0x3c;
		/**
		 * 设置心率上下限
		 */
		public static final byte SET_HEART_RATE_LIMIT = 0X64;
		/**
		 * 设置当前心电通道
		 */
		public static final byte SET_CURRENT_CHANEL = 0X65;
		/**
		 * 设置心电检测模式
		 */
		public static final byte SET_ELECTRODE_MODE = 0X66;
	}

	/**
	 * Both counters are packed into byte 2 of every outgoing frame, mNS in the high nibble and mNR
	 * in the low one, so only their low four bits are sent.
	 */
	private static byte mNS = 0; // Master Send Package Number
	/**
	 * checkValid compares an incoming frame's NS nibble against this value but only logs a
	 * mismatch.
	 */
	private static byte mNR = 0; // Slave Reception Package Number

	/**
	 * Receive accumulator: valid bytes sit at indices 0 to mDataLen-1, and consumed frames are
	 * shifted out so index 0 is where the next frame is expected.
	 */
	private byte[] mDataBuffer = new byte[2048];
	private int mDataLen;

	/**
	 * Commands with parameters demand an exact params length and return null otherwise, for
	 * example 7 for SET_TIME, 4 for the fetch-by-time commands and 2 for file operations and
	 * FECTH_HISTORY_RR. For those length-checked cases request.params must not be null. Commands
	 * without a case, such as IDLE or CONFIRM_SOCKET, also yield null.
	 */
	@Override
	public byte[] pack(Request request) {
		byte[] data = request.params;
		byte[] package_data = null;
		switch (request.command) {
		case CMD.INITIAL:
			package_data = packageData(CMD.INITIAL, null);
			break;
		case CMD.SET_TIME:
			if (data.length != 7)
				return null;
			package_data = packageData(CMD.SET_TIME, data);
			break;
		case CMD.CONFIRM_NETWORK:
			package_data = packageData(CMD.CONFIRM_NETWORK, null);
			break;
		case CMD.SET_WINDOW_LEN:
			if (data.length != 1)
				return null;
			package_data = packageData(CMD.SET_WINDOW_LEN, data);
			break;
		case CMD.QUERY_SDCARD_ROOM:
			package_data = packageData(CMD.QUERY_SDCARD_ROOM, null);
			break;
		case CMD.QUERRY_BUTTERY:
			package_data = packageData(CMD.QUERRY_BUTTERY, null);
			break;
		case CMD.START_MONITOR:
			// Monitor start and stop ignore request.params and always send the single byte 0x01,
			// giving a 6-byte frame.
			byte[] cmd = { 0x01 };
			package_data = packageData(CMD.START_MONITOR, cmd);
			break;
		case CMD.STOP_MONITOR:
			byte[] cmd1 = { 0x01 };
			package_data = packageData(CMD.STOP_MONITOR, cmd1);
			break;
		case CMD.FILE_BROWSE:
			if (data.length != 2)
				return null;
			package_data = packageData(CMD.FILE_BROWSE, data);
			break;
		case CMD.FECTH_LATEST_EVENTS:
			package_data = packageData(CMD.FECTH_LATEST_EVENTS, null);
			break;
		case CMD.FECTH_LATEST_HEART_RATE:
			package_data = packageData(CMD.FECTH_LATEST_HEART_RATE, null);
			break;
		case CMD.FECTH_LATEST_ECG:
			if (data.length != 4)
				return null;
			package_data = packageData(CMD.FECTH_LATEST_ECG, data);
			break;
		case CMD.FECTH_LATEST_VR:
			if (data.length != 4)
				return null;
			package_data = packageData(CMD.FECTH_LATEST_VR, data);
			break;
		case CMD.FECTH_LATEST_VRG:
			if (data.length != 4)
				return null;
			package_data = packageData(CMD.FECTH_LATEST_VRG, data);
			break;
		case CMD.SET_HEART_RATE_LIMIT:
			if (data.length != 1)
				return null;

			package_data = packageData(CMD.SET_HEART_RATE_LIMIT, data);
			break;
		case CMD.SET_ELECTRODE_MODE:
			if (data.length != 1)
				return null;
			package_data = packageData(CMD.SET_ELECTRODE_MODE, data);
			break;
		case CMD.SET_CURRENT_CHANEL:
			if (data.length != 1)
				return null;
			package_data = packageData(CMD.SET_CURRENT_CHANEL, data);
			break;
		case CMD.FECTH_HISTORY_EVENTS:
			if (data.length != 4)
				return null;
			package_data = packageData(CMD.FECTH_HISTORY_EVENTS, data);
			break;
		case CMD.FILE_OPEN:
			if (data.length != 2)
				return null;
			package_data = packageData(CMD.FILE_OPEN, data);
			break;
		case CMD.FILE_CLOSE:
			if (data.length != 2)
				return null;
			package_data = packageData(CMD.FILE_CLOSE, data);
			break;
		case CMD.FECTH_HISTORY_HEART_RATE:
			if (data.length != 4) {
				return null;
			}
			package_data = packageData(CMD.FECTH_HISTORY_HEART_RATE, data);
			break;
		case CMD.FECTH_HISTORY_ECG:
			if (data.length != 4) {
				return null;
			}
			package_data = packageData(CMD.FECTH_HISTORY_ECG, data);
			break;
		case CMD.FECTH_HISTORY_RR:
			if (data.length != 2) {
				return null;
			}
			package_data = packageData(CMD.FECTH_HISTORY_RR, data);
			break;
		case CMD.SET_UNCONFIRTABLE:
			if (data.length != 3) {
				return null;
			}
			package_data = packageData(CMD.SET_UNCONFIRTABLE, data);
			break;
		}

		return package_data;
	}

	/**
	 * Returns null rather than an empty array when no complete valid frame was found, so callers
	 * must read null as "nothing usable yet".
	 */
	@Override
	public Reply[] unpack(int lastCmd, byte[] raw) {
		ArrayList<Reply> replies = new ArrayList<Reply>();
		// Grows the buffer to exactly the size needed: 2040 bytes held plus a 20-byte chunk gives
		// a 2060-byte array.
		if (raw.length > mDataBuffer.length - mDataLen) {
			mDataBuffer = Arrays.copyOf(mDataBuffer, mDataLen + raw.length);
		}
		System.arraycopy(raw, 0, mDataBuffer, mDataLen, raw.length);
		mDataLen += raw.length;
		Log.v(TAG, "recv for cmd =" + lastCmd + "bufferLen = "
				+ mDataLen + ", recv =" + IOUtils.cmdToString(mDataBuffer, mDataLen));

		int errCode = 0;
		do {
			// check that cmd in buffer is valid
			errCode = checkValid(mDataBuffer, mDataLen);
			// A wrong start byte leaves no frame boundary to resume from, so every held byte is
			// dropped.
			if (errCode == EcgProtocal.ERROR_READ_TIMEOUT) {
				Arrays.fill(mDataBuffer, (byte) 0);
				mDataLen = 0;
				Log.e(TAG, "recv for cmd =" + lastCmd
						+ "failed = " + errCode);
				break;
			}

			// A partial frame stays in the buffer untouched; the next call appends the rest and
			// checks again.
			if (errCode == EcgProtocal.ERROR_READ_INCOMPLETE) {
				Log.e(TAG, "recv for cmd =" + lastCmd
						+ "failed = " + errCode);
				break;
			}

			if (errCode == EcgProtocal.ERROR_OUTPUT_SOCKET_BROKEN) {
				// On a check byte mismatch, a frame for some other command drops the whole buffer,
				// while a corrupt frame for lastCmd is skipped and the bytes after it are kept.
				// Either way the loop stops, so any later frames wait for the next call.
				if (lastCmd != mDataBuffer[1]) {
					Arrays.fill(mDataBuffer, (byte) 0);
					mDataLen = 0;
					Log.e(TAG, "recv for cmd =" + lastCmd
							+ "failed = " + errCode);
				} else {
					int len = getPackageLen(mDataBuffer);
					mDataLen -= len + PACKAGE_HEADER_LEN + 1;
					if (mDataLen < 0) {
						mDataLen = 0;
					}
					System.arraycopy(mDataBuffer, len + PACKAGE_HEADER_LEN + 1,
							mDataBuffer, 0, mDataLen);
					Log.e(TAG, "recv for cmd =" + lastCmd
							+ "failed = " + errCode + "return cmd="
							+ mDataBuffer[1]);
				}
				break;
			}
			// if ok, then read data
			int len = getPackageLen(mDataBuffer);
			// This is null for a zero-length payload, so Reply.detail can be null even on success.
			byte[] ret = unpackageData(mDataBuffer, mDataLen);

			Reply cmdRsp = new Reply();
			cmdRsp.command = mDataBuffer[1];
			cmdRsp.status = 0;
			// command 0 in the reply means the slave did not answer the request
			if (cmdRsp.command == 0) {
				// Status 1 marks the reply as unanswered, and lastCmd stands in for the command so
				// the caller can still match it.
				cmdRsp.command = lastCmd;
				cmdRsp.status = 1;
			}

			cmdRsp.detail = ret;
			int dataLen = cmdRsp.detail == null ? 0 : cmdRsp.detail.length;
			Log.v(TAG, "send command reply cmd = "+cmdRsp.command+"[" + dataLen + "]" + "for cmd = " + lastCmd);
			replies.add(cmdRsp);
			// Consumes exactly one frame: a 3-byte payload takes 3 + 4 + 1 = 8 bytes. When nothing
			// remains, the loop ends without shifting.
			mDataLen -= len + PACKAGE_HEADER_LEN + 1;
			if (mDataLen <= 0) {
				mDataLen = 0;
				break;
			}
			Log.v(TAG, "reply cmd = " + cmdRsp.command + "for cmd = " + lastCmd);
			System.arraycopy(mDataBuffer, len + PACKAGE_HEADER_LEN + 1,
					mDataBuffer, 0, mDataLen);
		} while (errCode == 0);

		Reply[] format = {};
		return replies.size() > 0 ? replies.toArray(format) : null;
	}

	@Override
	public int getExpiration(int cmd) {
		return TIME_OUT_TICKS * 10;
	}

	/**
	 * Accepts a received command equal to the sent one, or 0, which is the slave's no-answer form.
	 * For a sent 0x0A, a received 0x0A or 0x00 passes and 0x0B fails.
	 */
	@Override
	public boolean isValid(int command, int recvCmd) {
		if (command != recvCmd && recvCmd != (byte) 0) {
			return false;
		}
		return true;
	}

	 /**
	  * The check byte comes from summing every preceding byte as an unsigned value and passing the
	  * low byte of that sum through IOUtils.getComplement; checkValid repeats this on received
	  * frames. INITIAL, with no data, gives a 5-byte frame.
	  */
	 private byte[] packageData(byte cmdID, byte[] data) {
		Log.v(TAG, "send data="+mNS+"mNR ="+mNR);
		int length = (data == null) ? 0 : data.length;
		byte[] send = new byte[PACKAGE_HEADER_LEN + length + 1];

		send[0] = (byte) 0xC6; // start mark of a master package
		send[1] = cmdID;
		send[2] = (byte) ((((mNS << 4) & 0XF0) | (mNR & 0X0F)));
		send[3] = (byte) length;

		if (data != null) {
			System.arraycopy(data, 0, send, 4, data.length);
		}
		long content = 0;
		for (int i = 0; i < PACKAGE_HEADER_LEN + length; i++) {
			content += IOUtils.signedConvertToUnsigned(send[i]);
		}

		byte checkInt = IOUtils.getComplement((byte) content);
		byte check = (byte) (checkInt + (byte) content);
		Log.v("processor", "check = " + check);
		send[PACKAGE_HEADER_LEN + length] = checkInt;

		return send;
	}

	/**
	 * Reads the payload length byte as unsigned, so it ranges from 0 to 255; the full frame is
	 * this plus 5.
	 */
	private int getPackageLen(byte[] buffer) {
		return IOUtils.signedConvertToUnsigned(buffer[3]);
	}

	/**
	 * Checks the frame at the start of data, of which len bytes are valid. It returns 0 only when
	 * the start byte is 0x6C (not the master's 0xC6), the whole frame fits in len and the check
	 * byte matches. The header is tested first, then completeness, so the checksum is only
	 * computed once all bytes are present.
	 */
	private int checkValid(byte[] data, int len) {
		int head = IOUtils.signedConvertToUnsigned(data[0]);
		if (head != 0x6C) {
			Log.e("processor", "header");
			return EcgProtocal.ERROR_READ_TIMEOUT;
		}
		byte NS = (byte) ((data[2] >>> 4) & 0x0F);
		Log.d("processor", "NS = " + NS + "mNR=" + mNR);
		// A mismatch is only logged and does not reject the frame.
		if (NS != mNR) {
			Log.e("processor", "NS NR ");
		}
		short dataLen = (short) IOUtils.signedConvertToUnsigned(data[3]);
		if (len < (PACKAGE_HEADER_LEN + dataLen + 1)) {
			Log.e("processor", "length " + data.length + ",len="
					+ (PACKAGE_HEADER_LEN + dataLen + 1));
			return EcgProtocal.ERROR_READ_INCOMPLETE;
		}
		// check sum
		long content = 0;
		for (int i = 0; i < PACKAGE_HEADER_LEN + dataLen; i++) {
			content += IOUtils.signedConvertToUnsigned(data[i]);
		}
		byte check = IOUtils.getComplement((byte) content);

		if (check != data[PACKAGE_HEADER_LEN + dataLen]) {
			String recvStr = "check = " + check + ", slave check = "
					+ data[PACKAGE_HEADER_LEN + dataLen];
			Log.e(TAG, recvStr);
			return EcgProtocal.ERROR_OUTPUT_SOCKET_BROKEN;
		}
		return 0;
	}

	/**
	 * Returns a copy of the payload, or null when the frame is invalid or carries no payload.
	 */
	private byte[] unpackageData(byte[] data, int bufferSize) {
		if (checkValid(data, bufferSize) != 0)
			return null;
		if (bufferSize < EcgProtocal.PACKAGE_HEADER_LEN)
			return null;
		int len = getPackageLen(data);

		byte[] content = null;
		if (len > 0) {
			content = new byte[len];
			System.arraycopy(data, EcgProtocal.PACKAGE_HEADER_LEN, content, 0,
					len);
		}
		return content;
	}

	/**
	 * Codes 30 and 31 both read as an NS/NR error, ERROR_READ_TIMEOUT reads "time out", and
	 * unknown numbers give an empty string.
	 */
	public class ErrorCode {
		int errorNum;
		int errorContext;

		@Override
		public String toString() {
			switch (errorNum) {
			case 30:
				return "NS/NR Error, context =" + errorContext;
			case 31:
				return "NS/NR Error, context =" + errorContext;
			case 32:
				return "no operation, context =" + errorContext;
			case 33:
				return "operation not support, context =" + errorContext;
			case 35:
				return "command not realiazed";
			case 36:
				return "check error";
			case 37:
			case 38:
			case 39:
				return "error undefined";
			case EcgProtocal.ERROR_READ_TIMEOUT:
				return "time out";
			default:
				return "";
			}
		}
	}

}
