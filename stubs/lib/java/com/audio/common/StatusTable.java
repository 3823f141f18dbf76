// Stand-in for the unavailable com.audio library: text for a device status byte.
package com.audio.common;

public class StatusTable {

	/**
	 * lowNibble is the device kind (status & 0x0f), highNibble the state left unshifted
	 * (status & 0xf0). Gives "kind:state", e.g. (5, 0x20) gives "血糖仪:测量完成".
	 */
	public static String query(short lowNibble, short highNibble) {
		String kind;
		switch (lowNibble) {
		case 4: kind = "耳温计"; break;
		case 5: kind = "血糖仪"; break;
		default: kind = "未知设备"; break;
		}
		String state;
		switch (highNibble) {
		case 0x00: state = "就绪"; break;
		case 0x10: state = "测量中"; break;
		case 0x20: state = "测量完成"; break;
		case 0x30: state = "电量低"; break;
		case 0x40: state = "测量错误"; break;
		default: state = "未知状态"; break;
		}
		return kind + ":" + state;
	}
}
