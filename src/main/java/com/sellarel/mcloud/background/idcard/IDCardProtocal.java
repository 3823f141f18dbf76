/*
 * Builds fixed command frames for an ID-card reader and reassembles and decodes its reply frames.
 * pack maps a Request command from 1 to 5 to one of the prebuilt byte arrays. unpack appends each
 * incoming chunk to a shared 5 KB buffer and asks isFrameComplete whether a whole frame has
 * arrived; only then does it run decodeDataFrame. decodeDataFrame finds the frame head, takes the
 * command from the length field and, for a read reply, parses the text fields into an IDInfo. The
 * buffer and lastPos persist between unpack calls, so the chunks of one reply must arrive in
 * order.
 */
package com.sellarel.mcloud.background.idcard;

import com.sellarel.mcloud.background.abHelper.IProtocal;
import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class IDCardProtocal implements IProtocal {
	byte[] cmd_SAM;
	byte[] cmd_find;// find IDCard
	byte[] cmd_select; // select IDCard
	byte[] cmd_sleep; // IDCard enter sleep mode
	byte[] cmd_wake; // IDCard leave sleep mode
	byte[] cmd_read; // read data

	/**
	 * Holds reply bytes across unpack calls; lastPos is the next free index and also the count of
	 * bytes held.
	 */
	byte[] recData;
	private int lastPos;

	public IDCardProtocal() {
		cmd_SAM = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0x96, (byte) 0x69, 0x00, 0x03, 0x12, (byte) 0xFF,
				(byte) 0xEE };

		cmd_find = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0x96, (byte) 0x69, 0x00, 0x03, 0x20, 0x01, 0x22 };
		cmd_select = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0x96, (byte) 0x69, 0x00, 0x03, 0x20, 0x02, 0x21 };
		cmd_read = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0x96, (byte) 0x69, 0x00, 0x03, 0x30, 0x01, 0x32 };

		cmd_sleep = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0x96, (byte) 0x69, 0x00, 0x02, 0x00, 0x02 };
		cmd_wake = new byte[] { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
				(byte) 0x96, (byte) 0x69, 0x00, 0x02, 0x01, 0x03 };

		recData = new byte[5 * 1024];
		lastPos = 0;
	}

	@Override
	public byte[] pack(Request req) {
		// Returns the shared field array, not a copy; any command outside 1–5 yields null.
		byte[] data = null;
		switch (req.command) {
		case 1: // find
			data = cmd_find;
			break;
		case 2: // select
			data = cmd_select;
			break;
		case 3: // read info
			data = cmd_read;
			break;
		case 4: // sleep
			data = cmd_sleep;
			break;
		case 5: // wake
			data = cmd_wake;
			break;
		}
		return data;
	}

	@Override
	public Reply[] unpack(int request, byte[] buffer) {
		if (buffer == null)
			return null;

		// If the chunk won't fit after the held bytes, everything held is discarded and
		// accumulation restarts; a single chunk larger than the whole 5120-byte buffer is dropped
		// and null is returned.
		if (buffer.length > recData.length - lastPos) {
			Arrays.fill(recData, (byte) 0);
			lastPos = 0;
			if (buffer.length > recData.length)
				return null;
		}

		for (int i = 0; i < buffer.length; i++) {
			recData[lastPos++] = buffer[i];
		}

		// isFrameComplete returns 0 until the bytes promised by the length field have arrived, so
		// null here tells the caller to keep feeding chunks.
		int len = isFrameComplete(recData, lastPos);
		if (len == 0)
			return null;

		// return results
		Reply[] results = null;
		IDInfo info = null;
		try {
			// Decoding starts at index 0 because the buffer is emptied after every complete frame.
			info = decodeDataFrame(recData, 0, null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		results = new Reply[1];
		results[0] = info;

		// clear buffer
		Arrays.fill(recData, (byte) 0);
		lastPos = 0;

		return results;
	}

	@Override
	public int getExpiration(int command) {
		// Base value 3, raised to 8 for read info; scaling by 1000 gives 3000 or 8000.
		int expiration = 3;
		switch (command) {
		case 3: // read info
			expiration = 8;
			break;
		default:
			break;
		}
		return expiration * 1000;
	}

	@Override
	public boolean isValid(int request, int response) {
		// A reply matches a request only when their command codes are equal.
		return request == response;
	}

	// Looks for at least three 0xAA bytes followed by 0x96, 0x69;
	// returns the position of the 0x69 byte, or 0 if no frame head is found.
	public static short decodeIdentFrameHead(byte[] buffer, int start, int end) {
		// counter tracks consecutive 0xAA bytes, and any other byte resets it unless that byte
		// starts the 0x96 0x69 pair. For AA AA AA 96 69 the loop returns 4, the index of 0x69. The
		// head needs five bytes, so 0x69 never sits below index 4, and a return of 0 cannot be
		// confused with a real head.
		short counter = 0;
		short frameHeadPos = 0;
		for (frameHeadPos = (short) start; frameHeadPos < end; frameHeadPos++) {
			if (buffer[frameHeadPos] == (byte) 0xAA) // 1
			{
				counter++;
			} else {
				if (counter >= 3) {
					if (buffer[frameHeadPos] == (byte) 0x96) // 2
					{
						frameHeadPos++;
						if (frameHeadPos < buffer.length
								&& buffer[frameHeadPos] == 0x69) // 3
						{
							return frameHeadPos;
						}
					}
				}
				counter = 0;
			}
		}
		return 0;
	}

	// >0:position of head
	public static short isFrameComplete(byte[] buffer, int len) {
		// pos1 is the 0x69 index, and the next two bytes hold the big-endian payload length.
		// Example: with the head at 4 and a length of 0x0008, the frame is complete once len is at
		// least 4 + 3 + 8 = 15.
		short pos1 = decodeIdentFrameHead(buffer, 0, len);
		if (pos1 > (len - 3))
			return 0;
		int frame_length = ((buffer[pos1 + 1] & 0xFF) << 8)
				+ (buffer[pos1 + 2] & 0xFF);
		if (pos1 > (len - 3 - frame_length))
			return 0;
		return pos1;
	}

	private IDInfo decodeDataFrame(byte[] debuffer, int start, int[] end)
			throws UnsupportedEncodingException {
		IDInfo info = new IDInfo();
		// Only the 12 bytes from start are searched for the head.
		short frame_start = decodeIdentFrameHead(debuffer, start, start + 12);
		if (frame_start > 0) {
			int data_length = ((debuffer[frame_start + 1] & 0xFF) << 8)
					+ (debuffer[frame_start + 2] & 0xFF);
			// After the +2, frame_start points at the second length byte, so status is read three
			// bytes later, at head + 5 (index 9 for a head at 4).
			frame_start += 2;
			// The payload length alone picks the command: 4 or 8 give 1, 0x0C gives 2 and 0x508
			// gives 3; other lengths leave command unassigned here.
			if (data_length == 0x04) {// 寻找身份证
				info.command = 1;
			} else if (data_length == 0x08) {
				info.command = 1;
			} else if (data_length == 0x0C) {
				info.command = 2;
			} else if (data_length == 0x508) {// 读卡信息
				info.command = 3;
			}
			info.status = debuffer[frame_start + 3];

			if (data_length == 0x508) {// 读卡信息
				// The 256 bytes from index 14 decode as UTF-16LE into 128 characters. The fixed
				// ranges below split them into fields: name 0–15, sex 15, nation 16–18, and so on
				// to other at 110–128.
				byte[] data_buf1 = new byte[256];
				for (int i = 0; i < 256; i++) {
					data_buf1[i] = debuffer[i + 13 + 1];
				}
				String TmpStr = new String(data_buf1, "UTF-16LE");// unicode是UTF-16LE
				// Re-decodes the UTF-8 bytes with the platform default charset, which leaves the
				// text unchanged when that default is UTF-8.
				TmpStr = new String(TmpStr.getBytes("UTF-8"));// 转成UTF-8
				info.name = ((String) TmpStr.subSequence(0, 15)).trim();
				info.sex = ((String) TmpStr.subSequence(15, 16)).trim();
				info.nation = ((String) TmpStr.subSequence(16, 18)).trim();
				info.birthday = ((String) TmpStr.subSequence(18, 26)).trim();
				info.addr = ((String) TmpStr.subSequence(26, 61)).trim();
				info.id = ((String) TmpStr.subSequence(61, 79)).trim();
				info.makeBy = ((String) TmpStr.subSequence(79, 94)).trim();
				info.timeStart = ((String) TmpStr.subSequence(94, 102)).trim();
				info.timeEnd = ((String) TmpStr.subSequence(102, 110)).trim();
				info.other = ((String) TmpStr.subSequence(110, 128)).trim();
				// Only "1" maps to 男; every other value, including an empty one, becomes 女.
				if (info.sex.equals("1"))
					info.sex = "男";
				else
					info.sex = "女";
				try {
					// A non-numeric nation code throws NumberFormatException and falls back to an
					// empty string.
					int nation = Integer.parseInt(info.nation);
					info.nation = decodeNation(nation);
				} catch (Exception ex) {
					info.nation = "";
				}
				// Reformats yyyymmdd, so 19900102 becomes 1990-01-02; shorter values are left as
				// they are.
				if (info.birthday.length() >= 8)
					info.birthday = info.birthday.substring(0, 4) + "-"
							+ info.birthday.substring(4, 6) + "-"
							+ info.birthday.substring(6, 8);
			}
		}
		return info;
	}

	/**
	 * Maps codes 1–56, 97 and 98 to the names below; any other code yields an empty string.
	 */
	private String decodeNation(int nation) {
		String naName = "";
		switch (nation) {
		case 1:
			naName = "汉";
			break;
		case 2:
			naName = "蒙古";
			break;
		case 3:
			naName = "回";
			break;
		case 4:
			naName = "藏";
			break;
		case 5:
			naName = "维吾尔";
			break;
		case 6:
			naName = "苗";
			break;
		case 7:
			naName = "彝";
			break;
		case 8:
			naName = "壮";
			break;
		case 9:
			naName = "布依";
			break;
		case 10:
			naName = "朝鲜";
			break;
		case 11:
			naName = "满";
			break;
		case 12:
			naName = "侗";
			break;
		case 13:
			naName = "瑶";
			break;
		case 14:
			naName = "白";
			break;
		case 15:
			naName = "土家";
			break;
		case 16:
			naName = "哈尼";
			break;
		case 17:
			naName = "哈萨克";
			break;
		case 18:
			naName = "傣";
			break;
		case 19:
			naName = "黎";
			break;
		case 20:
			naName = "傈僳";
			break;
		case 21:
			naName = "佤";
			break;
		case 22:
			naName = "畲";
			break;
		case 23:
			naName = "高山";
			break;
		case 24:
			naName = "拉祜";
			break;
		case 25:
			naName = "水";
			break;
		case 26:
			naName = "东乡";
			break;
		case 27:
			naName = "纳西";
			break;
		case 28:
			naName = "景颇";
			break;
		case 29:
			naName = "柯尔克孜";
			break;
		case 30:
			naName = "土";
			break;
		case 31:
			naName = "达斡尔";
			break;
		case 32:
			naName = "仫佬";
			break;
		case 33:
			naName = "羌";
			break;
		case 34:
			naName = "布朗";
			break;
		case 35:
			naName = "撒拉";
			break;
		case 36:
			naName = "毛南";
			break;
		case 37:
			naName = "仡佬";
			break;
		case 38:
			naName = "锡伯";
			break;
		case 39:
			naName = "阿昌";
			break;
		case 40:
			naName = "普米";
			break;
		case 41:
			naName = "塔吉克";
			break;
		case 42:
			naName = "怒";
			break;
		case 43:
			naName = "乌孜别克";
			break;
		case 44:
			naName = "俄罗斯";
			break;
		case 45:
			naName = "鄂温克";
			break;
		case 46:
			naName = "德昂";
			break;
		case 47:
			naName = "保安";
			break;
		case 48:
			naName = "裕固";
			break;
		case 49:
			naName = "京";
			break;
		case 50:
			naName = "塔塔尔";
			break;
		case 51:
			naName = "独龙";
			break;
		case 52:
			naName = "鄂伦春";
			break;
		case 53:
			naName = "赫哲";
			break;
		case 54:
			naName = "门巴";
			break;
		case 55:
			naName = "珞巴";
			break;
		case 56:
			naName = "基诺";
			break;
		case 97:
			naName = "其他";
			break;
		case 98:
			naName = "外国血统中国籍人士";
			break;
		default:
			naName = "";
		}
		return naName;
	}

}
