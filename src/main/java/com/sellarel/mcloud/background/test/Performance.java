/*
 * Holds the timestamps of one classic Bluetooth connect in static fields that connect code fills
 * in, and writes them all on one info log line when save is called.
 */
package com.sellarel.mcloud.background.test;

import android.util.Log;

/**
 * Timings of the last classic Bluetooth connect, logged by save().
 */
public class Performance {

	private static final String TAG = "Performance";

	public static String to;
	public static long tsConnectStart;
	public static long tsConnectSucceed;
	public static long tsQueryFailed;
	public static long tsConnectedFailed;

	public static void save() {
		Log.i(TAG, "to=" + to + ", connect start=" + tsConnectStart + ", succeed=" + tsConnectSucceed
				+ ", query failed=" + tsQueryFailed + ", connect failed=" + tsConnectedFailed);
	}
}
