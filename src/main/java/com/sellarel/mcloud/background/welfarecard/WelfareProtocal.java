package com.sellarel.mcloud.background.welfarecard;

import com.sellarel.mcloud.background.abHelper.IProtocal;
import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class WelfareProtocal implements IProtocal {
	private int lastPos = 0;
	private byte[] recData = new byte[0];
	/*********Commands for communicating with the reader*/
	// Command for turn ON CPU card reader
	public static final byte[] cmd_fare_cpu_on = { 0x02, 0x00, 0x03, (byte) 0xC0, 0x30, (byte) 0xC1, 0x31, 0x03 };
	// Command for selecting the card application by name
	public static final byte[] cmd_fare_mf_select = { 0x02, 0x00, 0x17, (byte) 0xC0, 0x31, (byte) 0xF9, 0, (byte) 0xA4, 0x04, 0x00, 0x0F, 0x73,0x78, 0x31, 0x2E, 0x73, 0x68, 0x2E, (byte) 0xC9, (byte) 0xE7, (byte) 0xBB, (byte) 0xE1, (byte) 0xB1, (byte) 0xA3, (byte) 0xD5, (byte) 0xCF, (byte) 0xFA, 0x03 };
	// Command for selecting the ID file
	public static final byte[] cmd_fare_id_select = { 0x02, 0x00, 0x0B, (byte) 0xC0, 0x31, (byte) 0xF9, 0x00, (byte) 0xA4, 0x02, 0x00, 0x02, (byte) 0xEF, 0x06, 0x00, 0x45, 0x03 };
	// Command for read ID
	public static final byte[] cmd_fare_id_read = { 0x02, 0x00, 0x08, (byte) 0xC0, 0x31, (byte) 0xF9, 0x00, (byte) 0xB2, 0x00, 0x00, 0x00, (byte) 0xBA, 0x03 };
	// Command for Select Soc
	public static final byte[] cmd_fare_wel_select = { 0x02, 0x00, 0x0B, (byte) 0xC0, 0x31, (byte) 0xF9, 0x00, (byte) 0xA4, 0x02, 0x00, 0x02, (byte) 0xEF, 0x05, 0x00, 0x46, 0x03 };
	// Command for read soc
	public static final byte[] cmd_fare_wel_read = { 0x02, 0x00, 0x08, (byte) 0xC0, 0x31, (byte) 0xF9, 0x00, (byte) 0xB2, 0x07, 0x00, 0x00, (byte) 0xBD, 0x03 };
	public static final byte[] cmd_fare_microphone = { 0x02, 0x00, 0x06, 0, 0x02, (byte) 0xC1, 0x03, 0x02, 0x02, (byte) 0xC0, 0x03 };
	// Command for read name
	public static final byte[] cmd_fare_name_read = { 0x02, 0x00, 0x08, (byte) 0xC0, 0x31, (byte) 0x80, 0x00, (byte) 0xB2, 0x02, 0x04, 0x00, (byte) 0xC5, 0x03 };
	@Override
	public byte[] pack(Request cmd) {
		byte[] bytes = null;
		// Commands 2 and 5 send the same select frame. They differ only in the read chain
		// WelfareWorker starts after each. An unknown command yields null.
		switch (cmd.command) {
		case 1:
			bytes = cmd_fare_cpu_on;
			break;
		case 2:
			bytes =cmd_fare_mf_select;
			break;
		case 5:
			bytes = cmd_fare_mf_select;
			break;
			
		case 6:
			bytes = cmd_fare_microphone;
			break;
			
		case 103 :
			bytes = cmd_fare_id_select;
			break;
		case 104 :
			bytes = cmd_fare_id_read;
			break;
		case 105 :
			bytes = cmd_fare_wel_select;
			break;
		case 106 :
			bytes = cmd_fare_wel_read;
			break;
		default:
			break;
		}
		// This returns the shared static array itself, so callers must not modify it.
		return bytes;
	}

	@Override
	public Reply[] unpack(int sendCmd, byte[] rawBytes) {
		if (rawBytes == null) {
			return null;
		}
		// A reply split across reads is kept until isFrameComplete finds all of it.
		recData = Arrays.copyOf(recData, lastPos + rawBytes.length);
		System.arraycopy(rawBytes, 0, recData, lastPos, rawBytes.length);
		lastPos = recData.length;
		int head = isFrameComplete(recData, lastPos);
		if (head == 0) {
			return null;
		}
		
		Reply reply = null;
		try {
			reply = decodeDataFrame(recData, head - 1, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A reply with no data decoded is a failure (-1), which ends WelfareWorker's chain.
		reply.command = sendCmd;
		reply.status = reply.detail == null ? -1 : 0;
		Reply[] replies = new Reply[1];
		replies[0] = reply;
		lastPos = 0;
		return replies;
	}

	@Override
	public int getExpiration(int cmd) {
		int seconds = 3;
		switch (cmd) {
		case 3:
			seconds = 8;
			break;
		default:
			break;
		}
		// Command 3 gets 8 s and everything else gets 3 s, returned in milliseconds.
		return seconds * 1000;
	}

	@Override
	public boolean isValid(int sendCommand, int receCommand) {

		if (sendCommand == receCommand) {
			return true;
		}
			
		return false;
	}
	
	/**
	 * 检测解析帧头.
	 * @param xBuffer 待解析数据，会非封包数据混淆
	 * @param xStart 起始查找帧头位置，一般为0
	 * @param xEnd 查询帧头的结束位置
	 * @return 大于0，真实帧头位置，小于等于0，未找到或非法，一般从0开始才有意义
	 */
	public static short decodeIdentFrameHead(byte[] xBuffer, int xStart, int xEnd) {

		short xI_Flag = 0x0000;
		short xN_StartIdx = 0x0000;

		// Only a single 0x02 directly followed by 0x00 is accepted, and the index of that 0x00 is
		// returned, e.g. 1 for a frame starting at 0. Two 0x02 in a row push the flag to 2, so the
		// next 0x00 is rejected.
		for (xN_StartIdx = (short) xStart; xN_StartIdx < xEnd; ++xN_StartIdx) {
			if (0x02 == xBuffer[xN_StartIdx]) {
				// 尝试恢复帧头,未必就是真正的帧头
				xI_Flag++;
				continue;
			} else if (1 == xI_Flag) {
				if (0x00 == xBuffer[xN_StartIdx]) {
					// 已被恢复，找到真正的帧头
					return xN_StartIdx;
				}
			}
			xI_Flag = 0;
		}
		// 0 means not found; a match is always at least xStart + 1.
		return 0;
	}
	

	
	public static short isFrameComplete(byte[] buffer, int len) {
		// 判断开始,长度边界
		short offset = decodeIdentFrameHead(buffer, 0,len);

		// offset is the 0x00 index and the length byte sits at offset + 1; the body, the check and
		// 0x03 follow it. E.g. offset 1 with length 5 needs len >= 10 to count as complete.
		if (offset > (len - 3)) {
			return 0;
		}
		int lenFrame = buffer[offset + 1];
		// 判读有效帧长度边界
		if (offset > (len - 4 - lenFrame)) {
			return 0;
		} else {
			return offset;
		}
	}
	
	private Reply decodeDataFrame(byte[] buffer, int start , int offset[]) throws UnsupportedEncodingException {
		Reply reply = new Reply();
		int frameHeadPos = 0;
		// 判断开始,长度边界
		frameHeadPos = decodeIdentFrameHead(buffer, start, Math.min(start + 4, buffer.length));

		if (frameHeadPos > 0 && frameHeadPos + 1 < buffer.length) {
			// This reads the signed length byte and moves frameHeadPos onto it. Lengths of 0x80
			// and above become negative, so isInBounds leaves detail null.
			int lenFrame = buffer[1 + frameHeadPos++];
			
			// -7 is 0xF9 as a signed byte, the value the commands carry at this position.
			if(frameHeadPos + 3 < buffer.length && buffer[frameHeadPos+1] == 0x00 && buffer[frameHeadPos+2] == 0x00 && buffer[frameHeadPos+3] == -7){
				frameHeadPos +=3;
				if(lenFrame <= 5){
					// In short frames the body after 0xF9 is the length minus 3. A length below 3
					// gives a negative size and no detail.
					lenFrame = lenFrame-3;
					if (isInBounds(buffer, frameHeadPos + 1, lenFrame)) {
						reply.detail = new byte[lenFrame];
						System.arraycopy(buffer, ++frameHeadPos, reply.detail, 0, lenFrame);
					}
					
				}else{
					// Longer frames skip two bytes and use the byte there as the payload length.
					frameHeadPos += 2;
					if (frameHeadPos < buffer.length) {
						lenFrame = buffer[frameHeadPos];
						if (isInBounds(buffer, frameHeadPos + 1, lenFrame)) {
							reply.detail = new byte[lenFrame];
							System.arraycopy(buffer, ++frameHeadPos, reply.detail, 0, lenFrame);
						}
					}
				}
				
			}else{
				
				// Other frames copy lenFrame bytes starting at the length byte itself.
				if (isInBounds(buffer, frameHeadPos, lenFrame)) {
					reply.detail = new byte[lenFrame];
					System.arraycopy(buffer, frameHeadPos, reply.detail, 0, lenFrame);
				}
			}
			

		}
		return reply;
	}

	private static boolean isInBounds(byte[] buffer, int pos, int length) {
		// Comparing against buffer.length - pos keeps pos + length from overflowing int.
		return length >= 0 && pos >= 0 && pos <= buffer.length && length <= buffer.length - pos;
	}
}
