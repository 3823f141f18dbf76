// Stand-in for the unavailable com.audio library: logging, device id text and handler messages.
package com.audio.common;

import android.os.Handler;
import android.util.Log;

public class AudioUtils {

	public static void printInfo(String tag, String text) {
		Log.i(tag, text);
	}

	/** The id bytes as upper-case hex, two digits per byte, e.g. {0x0a, 0x1b} gives "0A1B". */
	public static String translateDeviceId(short[] data) {
		StringBuilder sb = new StringBuilder();
		for (short b : data) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** Sends what/arg1/arg2/obj to the handler; a null handler drops the message. */
	public static void sendMessage(String tag, Handler handler, int what, int arg1, int arg2, Object obj) {
		if (handler == null) {
			printInfo(tag, "no handler, message " + what + " dropped");
			return;
		}
		handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
	}
}
