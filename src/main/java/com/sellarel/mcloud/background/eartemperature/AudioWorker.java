/*
 * Sends numeric commands to an ear thermometer over an audio link one at a time, and passes its
 * replies on to a parent handler. sendTo queues a command and schedules CMD_SEND on one static
 * handler, which dequeues it, sends it through EarTemperatureCommunicater and arms CMD_TIME_OUT. A
 * reply cancels the timeout and schedules the next send at least TIME_SEND_GAP after the previous
 * one. The handler reaches worker state through the static mInstance, so only the most recently
 * constructed worker is served, and uninit stops it by clearing that field.
 */
package com.sellarel.mcloud.background.eartemperature;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.audio.common.AudioUtils;
import com.audio.communicate.AudioCommunicater;
import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.IWorker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class AudioWorker implements IWorker {

	private final static String TAG = "EarTemperatureWorker";

	private static final int CMD_SEND = 1000;
	private static final int CMD_TIME_OUT = 1001;

	/**
	 * Timings in milliseconds: the minimum gap between sends, the window in which a second reply
	 * schedules no send, and the per-attempt reply timeouts for ordinary and measure commands.
	 */
	private static final int TIME_SEND_GAP = 2000;
	private static final int TIME_RECV_GAP = 500;
	private static final int TIME_OUT = 4000;
	private static final int TIME_OUT_MEASURE = 8000;

	/**
	 * Read by the static mTryHandler; each constructor overwrites it.
	 */
	private static AudioWorker mInstance = null;
	private Handler mParentHandler = null;
	private AudioCommunicater mCommunicater = null;
	private Queue<Integer> mCommandList = new LinkedList<Integer>();
	/**
	 * mLastCmd is what a timeout resends, and mTimeout counts timeouts of that command, reset
	 * whenever a new command leaves the queue.
	 */
	private int mLastCmd = 0;
	private int mTimeout = 0;
	private long mLastSendTS = 0;
	private long mLastRecvTS = 0;
	/**
	 * Decides which failure message a final timeout reports.
	 */
	private boolean mHadReceived = false;

	public AudioWorker(Context context, Handler parentHandler) {
		Log.v(TAG, "audiow worker create+ ");

		mInstance = this;
		mParentHandler = parentHandler;
		// Device replies are posted to mTryHandler, the same handler that runs CMD_SEND and
		// CMD_TIME_OUT, so sending and replies are handled in one place.
		mCommunicater = new EarTemperatureCommunicater(context, mTryHandler);

		Log.v(TAG, "audiow worker create - ");
	}

	@Override
	public int init(String profile, int timeout) {
		Log.v(TAG, "audiow init + ");

		// request the device id first
		sendTo(1, null);

		Log.v(TAG, "audiow init - ");

		return 0;
	}

	@Override
	public int uninit() {
		Log.v(TAG, "audiow uninit +");

		// Pending sends and timeouts are dropped first; any that still arrive return early once
		// mInstance is null below.
		mTryHandler.removeMessages(CMD_SEND);
		mTryHandler.removeMessages(CMD_TIME_OUT);

		mCommunicater.release();
		mCommunicater = null;

		synchronized (mCommandList) {
			mCommandList.clear();
			mCommandList = null;
		}

		mInstance = null;

		Log.v(TAG, "audiow uninit - ");

		return 0;
	}

	@Override
	public int sendTo(int cmd, HashMap<?, ?> params) {
		synchronized (mCommandList) {
			mCommandList.add(cmd);
		}

		// The wait keeps sends TIME_SEND_GAP apart, e.g. a send 500 ms ago gives 1500 ms, and one
		// 3000 ms ago gives -1000, clamped to 0.
		long delay = TIME_SEND_GAP - (System.currentTimeMillis() - mLastSendTS);
		delay = delay > 0 ? delay : 0;
		// While a send is pending or a command awaits its reply, that send or the reply sends the
		// queued command, so commands go out one at a time.
		if (!mTryHandler.hasMessages(CMD_SEND) && !mTryHandler.hasMessages(CMD_TIME_OUT)) {
			mTryHandler.sendEmptyMessageDelayed(CMD_SEND, delay);
		}

		return 0;
	}

	@Override
	public int sendRelayTo(int cmd, HashMap<?, ?> params) {
		return 0;
	}

	@Override
	public int cancelRelay(int cmd) {
		return 0;
	}

	private void send(int cmd) {
		Log.v(TAG, "audiow send + = " + cmd);

		// The timestamp is taken as the send starts, and both gap calculations measure from it.
		mLastSendTS = System.currentTimeMillis();
		mCommunicater.start(cmd);

		Log.v(TAG, "audiow send - = " + cmd);
	}

	private void onReplyed(Message msg) {
		mHadReceived = true;
		AudioUtils.sendMessage(TAG, mInstance.mParentHandler, msg.what, msg.arg1, msg.arg2, msg.obj);
		mTryHandler.removeMessages(CMD_TIME_OUT);
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that first
	 * loads AudioWorker.
	 */
	private static Handler mTryHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (mInstance == null) {
				return;
			}

			int timeout = 0;

			switch (msg.what) {
			case BluetoothMessage.msg_reply:
			case BluetoothMessage.msg_socket_connected: {
				// A reply with arg1 and arg2 both 0 is neither forwarded nor allowed to cancel the
				// timeout.
				if (msg.arg1 == 0 && msg.arg2 == 0) {
					return;
				}

				Log.v(TAG, "audiow MSG REPLY" + mInstance.mLastCmd + "what=" + msg.what + "arg1=" + msg.arg1);

				mInstance.onReplyed(msg);

				// A reply within TIME_RECV_GAP of the last accepted one is forwarded but schedules
				// no send. Otherwise, for a send at t=0 and a reply at t=800, the next send waits
				// 1200 ms; an empty queue makes that send do nothing.
				if (System.currentTimeMillis() - mInstance.mLastRecvTS > TIME_RECV_GAP) {
					Log.v(TAG, "audiow MSG send");
					mInstance.mLastRecvTS = System.currentTimeMillis();
					long delay = TIME_SEND_GAP - (mInstance.mLastRecvTS - mInstance.mLastSendTS);
					delay = delay > 0 ? delay : 0;
					mTryHandler.sendEmptyMessageDelayed(CMD_SEND, delay);
				}

				break;
			}
			case CMD_SEND: {
				Log.v(TAG, "audiow send CMD_SEND come");

				int cmd = 0;
				synchronized (mInstance.mCommandList) {
					if (!mInstance.mCommandList.isEmpty()) {
						cmd = mInstance.mCommandList.remove();
					}
				}

				// 0 marks an empty queue, so a queued command of 0 or less is removed without
				// being sent.
				if (cmd > 0) {
					mInstance.mTimeout = 0;
					mInstance.mLastCmd = cmd;
					mInstance.send(cmd);
					Log.v(TAG, "audiow send CMD_SEND");

					// the measure command (2) needs a longer timeout
					timeout = cmd == 2 ? TIME_OUT_MEASURE : TIME_OUT;
					mTryHandler.sendEmptyMessageDelayed(CMD_TIME_OUT, timeout);
				}
				break;
			}

			case CMD_TIME_OUT:
				// Timeouts increment mTimeout: the first and second resend mLastCmd and re-arm the
				// timer, so a command goes out three times, and the third reports failure with the
				// temperature device number as arg1.
				Log.v(TAG, "audiow send CMD_TIME_OUT" + (++mInstance.mTimeout));
				// No resend or timeout is scheduled after failure, and mHadReceived is never
				// cleared, so any earlier reply picks msg_socket_disconnected.
				if (mInstance.mTimeout > 2) {
					Log.v(TAG, "audiow send CMD_TIME_OUT failed");
					int what = mInstance.mHadReceived ? BluetoothMessage.msg_socket_disconnected
							: BluetoothMessage.msg_socket_connect_failed;
					AudioUtils.sendMessage(TAG, mInstance.mParentHandler, what, BFactory.getDeviceNum(DeviceType.TEMPERATURE), 0, null);
				}
				else {
					Log.v(TAG, "audiow send CMD_TIME_OUT resend");
					mInstance.send(mInstance.mLastCmd);
					timeout = mInstance.mLastCmd == 2 ? TIME_OUT_MEASURE : TIME_OUT;
					mTryHandler.sendEmptyMessageDelayed(CMD_TIME_OUT, timeout);
				}
				break;

			// A msg_socket_connect_failed is forwarded even when arg1 and arg2 are 0, and it
			// cancels the pending timeout.
			case BluetoothMessage.msg_socket_connect_failed:
				Log.v(TAG, "audiow MSG msg_socket_connect_failed");
				mInstance.onReplyed(msg);
				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
}
