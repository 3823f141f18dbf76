/*
 * Turns GATT notifications into a blocking byte stream. injectData appends under the object's lock
 * and wakes readers, and the reads wait on the same lock until a byte is there. The queue never
 * signals end of stream, so a read returns -1 only when its thread is interrupted while waiting.
 */
package com.sellarel.mcloud.background.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * The bytes notified on a GATT characteristic as a stream: injectData queues them, available()
 * counts them and read takes them in order.
 */
public class BluetoothBLEInputStream extends InputStream {

	private final LinkedList<Byte> mQueue = new LinkedList<Byte>();

	/**
	 * The helper injects what the characteristic notifies, so neither is kept here.
	 */
	public BluetoothBLEInputStream(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
	}

	public synchronized void injectData(byte[] data) {
		if (data == null) {
			return;
		}
		for (byte b : data) {
			mQueue.add(b);
		}
		notifyAll();
	}

	@Override
	public synchronized int available() {
		return mQueue.size();
	}

	/**
	 * Waits for a byte; like the other reads it never reaches the end of the stream.
	 */
	@Override
	public synchronized int read() {
		while (mQueue.isEmpty()) {
			try {
				// wait releases the lock, which lets injectData add bytes and call notifyAll while
				// a reader blocks here.
				wait();
			} catch (InterruptedException e) {
				return -1;
			}
		}
		// Masking gives 0 to 255, so a byte 0xFF is never mistaken for -1.
		return mQueue.remove() & 0xff;
	}

	/**
	 * Takes what has arrived, at most len bytes, waiting only for the first.
	 */
	@Override
	public synchronized int read(byte[] buffer, int offset, int len) {
		if (len == 0) {
			return 0;
		}
		int first = read();
		if (first < 0) {
			return -1;
		}
		buffer[offset] = (byte) first;
		int count = 1;
		// After the first byte only what is already queued is copied: with 3 bytes queued and len
		// 8, the call returns 3 at once.
		while (count < len && !mQueue.isEmpty()) {
			buffer[offset + count++] = mQueue.remove();
		}
		return count;
	}
}
