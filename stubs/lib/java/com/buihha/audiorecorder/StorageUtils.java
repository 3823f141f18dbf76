// Stand-in for the unavailable com.buihha.audiorecorder library's storage helper.
package com.buihha.audiorecorder;

import android.os.Environment;

public class StorageUtils {

	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
