/*
 * Converts command numbers to device byte frames and turns received bytes back into BPInfo
 * replies. unpack collects chunks in a buffer that is kept across calls. It waits until a frame is
 * complete or a chunk ends in 0x7E, then decodes all frames from the buffer start and fills each
 * reply's detail text. Each single-frame decode reports where the next search starts, and the walk
 * stops at the first frame without a positive command.
 */
package com.sellarel.mcloud.background.bloodpressure;

import android.util.Log;

import com.sellarel.mcloud.background.abHelper.IProtocal;
import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;
import com.sellarel.mcloud.background.util.BluetoothUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class BPProtocal implements IProtocal{
	/**
	 * Holds received bytes as unsigned values; lastPos is the next write index, and both persist
	 * between unpack calls.
	 */
	private short[] decodeBufferArray = new short[2560];
	private int lastPos = 0;
	private static final String TAG = "BPProtocal";
	private String deviceTypeAndID;

	// 将命令逐位转换为字节数组以供发送
	@Override
	public byte[] pack(Request command) {
		int[] cmdbuf = null;

		switch (command.command) {
		case 1:
			cmdbuf = BluetoothUtils.MEASURE_CMD_QUERY_TERMINAL;// 查询终端信息
			break;
		case 2:
			cmdbuf = BluetoothUtils.MEASURE_CMD_START;
			break;
		case 3:
			cmdbuf = BluetoothUtils.MEASURE_CMD_STOP;
			break;
		case 5:
			cmdbuf = BluetoothUtils.MEASURE_CMD_RESEND_LAST_DATA;
			break;
		case 11:
			cmdbuf = BluetoothUtils.MEASURE_CMD_TEST_BT;
			break;
		}
		// Commands other than 1, 2, 3, 5 and 11 give null.
		return cmdbuf == null ? null : BluetoothUtils.intArrayToByte(cmdbuf);
	}

	// 解析BP设备返回的字节数据
	@Override
	public Reply[] unpack(int command, byte[] in) {
		if(in == null || in.length == 0){
			return null;
		}
		// 缓存数据接收
		if (lastPos > 2560) { // 溢出了
			lastPos = 0;
		}
		for (int i = 0; i < in.length; i++) {
			// Past 2560 slots, writing wraps to index 0 over the oldest bytes.
			if (lastPos >= decodeBufferArray.length) { // 溢出了
				lastPos = 0;
			}
			decodeBufferArray[lastPos++] = BluetoothUtils.signedConvertToUnsigned(in[i]);
		}
		// A chunk ending in 0x7E clears lastPos, which skips the completeness check and decodes
		// the buffer at once.
		if (in[in.length - 1] == 0x7E) {
			lastPos = 0;
		}
		if (lastPos != 0) {
			// A result of 0 means the frame is incomplete: null is returned and the bytes stay
			// buffered for the next chunk.
			int end = BluetoothUtils.isFrameComplete(decodeBufferArray, lastPos);
			if (end == 0) { // 不完整
				return null;
			} else {
				// Leading stray bytes are shifted out so the frame head falls in slots 0 to 11,
				// the only ones searched for the first frame; e.g. end 20 gives m 13, and slot 13
				// moves to slot 0.
				int m = end - 7; // 跳到帧头
				if (m > 5) {
					// 清除包头包尾的干扰数据
					for (int i = 0; i < lastPos - m; i++) {
						decodeBufferArray[i] = decodeBufferArray[m + i];
					}
				}
				lastPos = 0; // 重置
			}
		}
		BPInfo[] results = decodeDataFrame(decodeBufferArray);

		if (results != null) {
			for(BPInfo info : results){
				info.getBytes();
			}
		}

		// The buffer is zeroed after decoding, so no bytes carry over to the next call.
		Arrays.fill(decodeBufferArray, (short) 0);
		return results;
	}

	@Override
	public int getExpiration(int cmd ) {
		// Timeout is 5000 ms for command 2 and 3000 ms for every other command.
		int second = 3;
		switch (cmd) {
			case 2 :
				second = 5;
				break;
		}
		return second * 1000;
	}

	@Override
	public boolean isValid(int sendCmd, int recvCmd) {
		if (sendCmd == recvCmd) {
			return true;
		}
		return false;
	}

	//==============================================================================
	// 以下协议解析类
	//==============================================================================
	private BPInfo[] decodeDataFrame(short[] debuffer) {
		ArrayList<BPInfo> infoList = new ArrayList<BPInfo>();
		BPInfo info = null;
		int start = 0;
		int[] decodeEnd = new int[1];
		do {
			info = decodeDataFrame(debuffer, start, decodeEnd);	// 解析单个数据帧
			// 一个数据帧的解析结束
			Log.v(TAG, "device decodeDataFrame=[" + start + ", " + decodeEnd[0] + "]");
			start = decodeEnd[0];
			if (info.command > 0) {
				infoList.add(info);
			}
		} while (info.command > 0);

		if (infoList.size() == 0) {
			return null;
		} else {
			BPInfo[] infos = infoList.toArray(new BPInfo[0]);
			return infos;
		}
	}

	/**
	 * Decodes one frame whose head lies within 12 slots of decodeStart. The reply returns without
	 * a command assigned if no head is found, the bounds fail, bit 7 of the model byte is set, or
	 * the function word is unhandled.
	 */
	private BPInfo decodeDataFrame(short[] debuffer, int decodeStart, int[] decodeEnd) {
		BPInfo info = new BPInfo();	// 记录了一个数据帧中所有的种类数据
		if (decodeStart < 0 || decodeStart + 12 > debuffer.length) {
			return info;
		}
		// 帧头标识码
		short frame_start = BluetoothUtils.decodeIdentFrameHead(debuffer, decodeStart, decodeStart + 12);

		if (frame_start > 0) {
			int length_pos = frame_start + 1;
			if (length_pos >= debuffer.length) {
				return info;
			}
			short data_length = debuffer[length_pos];	// 后续数据长度
			// Keeps every later read in range: up to length_pos+9 for the fixed fields, and the
			// checksum byte after the data.
			if (data_length < 0 || length_pos + Math.max(data_length + 2, 9) >= debuffer.length) {
				return info;
			}
			// 一个数据帧的长度
			decodeEnd[0] = length_pos + data_length + 1;
			short check_word = 0xff;				// 初始校验字
			for (short i = 1; i <= data_length; i++) {
				check_word ^= debuffer[length_pos + i];
			}
			// 校验尾
			if ((debuffer[length_pos + 1] & 0x80) == 0x80 && check_word == debuffer[length_pos + 1 + data_length]) {
				short check_result = debuffer[length_pos + 2 + data_length];
			}
			// 终端设备型号ID
			String remote_device_model = "";
			String remote_device_id = "";
			int dev_id_start = length_pos + 2;
			switch (debuffer[dev_id_start] & 0x0f) {
			case 0x3:
				remote_device_model = "Blood Pressure Device";
				Log.v(TAG, "device id=" + remote_device_model);
				break;
			}
			if ((debuffer[dev_id_start] & 0x80) == 0) {
				// 功能字位于型号字节之前
				int function_start = length_pos + 1;
				short function_word = debuffer[function_start];
				int func_code = function_word & 0x0f;
				switch (func_code) {
				case 1:
					// 查询终端信息
					remote_device_id = "";
					// 终端日期
					remote_device_id += (debuffer[function_start + 3] & 0xff) + 2000;
					remote_device_id += String.format("%02d", debuffer[function_start + 4] & 0xff);
					remote_device_id += String.format("%02d", debuffer[function_start + 5] & 0xff);
					remote_device_id += "_";
					// 终端批次
					remote_device_id += debuffer[function_start + 6] & 0xff;
					remote_device_id += "_";
					// 终端序号
					int id = debuffer[function_start + 7] * 256 + debuffer[function_start + 8];
					remote_device_id += id;
					deviceTypeAndID = remote_device_id;
					Log.v(TAG, "device id=" + deviceTypeAndID);
					info.command = 1;
					info.status = 0;
					info.detail = remote_device_id.getBytes();
					return info;

				case 2:
					// 动态血压命令解析
					if (function_word == 0xA2) {
						info.command = 2;
						info.status = -1;
						return info;
					} else if (function_word == 0x92) {
						int high = (debuffer[function_start + 3] << 8) + (debuffer[function_start + 4]);
						int low = (debuffer[function_start + 5] << 8) + (debuffer[function_start + 6]);
						int pulse = (debuffer[function_start + 7] << 8) + (debuffer[function_start + 8]);

						int error = 0;
						// The same sentinel in all three fields marks an error: 0x1100 gives
						// status 1, 0x5500 status 2, 0xFF00 status 3.
						if (high == 0x1100 && low == 0x1100 && pulse == 0x1100) {
							error = 1;
						} else if (high == 0x5500 && low == 0x5500 && pulse == 0x5500) {
							error = 2;
						} else if (high == 0xFF00 && low == 0xFF00 && pulse == 0xFF00) {
							error = 3;
						}
						// A pulse with high byte 0xFF keeps its low byte, e.g. 0xFF48 becomes 0x48
						// (72).
						if (pulse > 0xFF) {
							pulse = (pulse - 0xFF00);
						}
						if (error == 0) {
							info.command = 2;
							info.status = 0;
							info.highPressure = high;
							info.lowPressure = low;
							info.heartRate = pulse;
							Log.v(TAG, "device static highPressure=" + info.highPressure);
							return info;
						} else {
							info.command = 2;
							info.status = error;
							return info;
						}
					} else {
						// A frame under 8 data bytes with word 0x82 yields command 5 and a static
						// reading. A frame of 9 or more bytes is checked only for the 0x5500
						// triple. Other cases, including exactly 8 bytes, return without a
						// command.
						if (data_length < 8) {
							if (function_word != 0xA4) {
								if (function_word == 0x82) {
									int result = (debuffer[function_start + 3] << 8)
											+ debuffer[function_start + 4];
									info.command = 5;
									info.status = 0;
									info.staticBp = result;
									Log.v(TAG, "device static bp=" + info.staticBp);
								}
							}
						} else if (data_length >= 9) {
							int high = (debuffer[function_start + 3] << 8) + (debuffer[function_start + 4]);
							int low = (debuffer[function_start + 5] << 8) + (debuffer[function_start + 6]);
							int pulse = (debuffer[function_start + 7] << 8) + (debuffer[function_start + 8]);

							int error = 0;
							if (high == 0x5500 && low == 0x5500 && pulse == 0x5500) {
								error = 2;
								info.command = 2;
								info.status = error;
								return info;
							}
						}
					}
					return info;
				case 3:
					info.command = 3;
					return info;
				case 4:
					info.command = 4;
					return info;
				default:
					return info;
				}
			}
		}
		return info;
	}
	private class BPInfo extends Reply {
		int highPressure;
		int lowPressure;
		int heartRate;
		int staticBp;

		/**
		 * Rewrites detail as text. For 1 it holds the stored id. For 2 it holds "high;low;pulse"
		 * or a message for status 1 to 3, with other statuses as the number, e.g. -1. For 5 it
		 * holds the static reading, and otherwise null.
		 */
		public void getBytes(){
			String str = null;
			switch(command){
				case 1:
					str = new String(detail);
					break;
				case 2:
					if (status == 0) {
						str = Integer.toString(highPressure) + ";" + Integer.toString(lowPressure) + ";" +
								Integer.toString(heartRate);
					} else {
						switch (status) {
							case 1:
								str = "设备异常，请重新测量";
								break;
							case 2:
								str = "电池电量不足，请更换电池";
								break;
							case 3:
								str = "设备异常，请重新测量";
								break;
							default:
								str = Integer.toString(status);
								break;
						}
					}
					detail = str.getBytes();
					break;
				case 5:
					str = Integer.toString(staticBp);
					break;
				default:break;
			}
			Log.v(TAG, "ret cmd = " + command + "details =" + str);
			detail = str == null ? null : str.getBytes();
		}
	}
}
