// Stand-in for the unavailable com.buihha.audiorecorder library's encode thread: drains the
// ring buffer through SimpleLame into the output stream on its own Looper.
package com.buihha.audiorecorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

public class DataEncodeThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {

	private static final int PROCESS_STOP = 1;

	private final RingBuffer ringBuffer;
	private final OutputStream os;
	private final short[] buffer;
	private final byte[] mp3Buffer;
	private final CountDownLatch handlerReady = new CountDownLatch(1);
	private volatile Handler handler;

	public DataEncodeThread(RingBuffer ringBuffer, OutputStream os, int bufferSize) {
		this.ringBuffer = ringBuffer;
		this.os = os;
		buffer = new short[bufferSize];
		// LAME's worst case: 1.25 bytes per sample plus 7200.
		mp3Buffer = new byte[7200 + bufferSize * 5 / 4];
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == PROCESS_STOP) {
					// The ring buffer never drops samples, so everything recorded is encoded here
					// even if no position notification ever arrived.
					while (processData() > 0) {
					}
					try {
						os.write(mp3Buffer, 0, SimpleLame.flush(mp3Buffer));
						os.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
					SimpleLame.close();
					getLooper().quit();
				}
			}
		};
		handlerReady.countDown();
		Looper.loop();
	}

	/** Waits until run() has created the handler. */
	public Handler getHandler() {
		try {
			handlerReady.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return handler;
	}

	@Override
	public void onMarkerReached(AudioRecord recorder) {
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
		while (processData() > 0) {
		}
	}

	/** Encodes up to one buffer of samples; returns how many were taken. */
	private int processData() {
		int samples = ringBuffer.read(buffer, buffer.length);
		if (samples > 0) {
			try {
				os.write(mp3Buffer, 0, SimpleLame.encode(buffer, samples, mp3Buffer));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return samples;
	}
}
