/*
 * Keeps one open writer for a text log. I/O errors are printed rather than thrown, so a failed
 * open leaves the writer null and later lines are silently skipped.
 */
package com.sellarel.mcloud.background.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A text log: openFile starts a new file (its folder made if need be), writeFile appends a line.
 */
public class LogFile {

	private Writer mWriter;

	public void openFile(String path) {
		// Closing first sets mWriter to null, so a failed open leaves no writer from the old file.
		close();
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			mWriter = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeFile(String line) {
		if (mWriter == null) {
			return;
		}
		try {
			mWriter.write(line + "\n");
			// Flushed after each line so every line is on disk without a close.
			mWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void close() {
		if (mWriter != null) {
			try {
				mWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mWriter = null;
		}
	}
}
