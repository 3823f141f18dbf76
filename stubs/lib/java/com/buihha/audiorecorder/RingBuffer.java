// Stand-in for the unavailable com.buihha.audiorecorder library: ring buffer of PCM samples
// between the recording thread and the MP3 encode thread.
package com.buihha.audiorecorder;

public class RingBuffer {

	private short[] data;
	private int readPos;
	private int count;

	public RingBuffer(int size) {
		data = new short[size];
	}

	/** Appends count samples; grows instead of dropping samples when full. */
	public synchronized void write(short[] src, int count) {
		if (this.count + count > data.length) {
			short[] bigger = new short[Math.max(this.count + count, data.length * 2)];
			int held = read(bigger, this.count);
			data = bigger;
			readPos = 0;
			this.count = held;
		}
		int writePos = (readPos + this.count) % data.length;
		int first = Math.min(count, data.length - writePos);
		System.arraycopy(src, 0, data, writePos, first);
		System.arraycopy(src, first, data, 0, count - first);
		this.count += count;
	}

	/** Moves up to max samples into dst and returns how many were moved. */
	public synchronized int read(short[] dst, int max) {
		int n = Math.min(max, count);
		int first = Math.min(n, data.length - readPos);
		System.arraycopy(data, readPos, dst, 0, first);
		System.arraycopy(data, 0, dst, first, n - first);
		readPos = (readPos + n) % data.length;
		count -= n;
		return n;
	}
}
