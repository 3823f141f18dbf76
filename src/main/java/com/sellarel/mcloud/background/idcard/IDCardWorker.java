/*
 * Connects the ID card reader to the shared communicator. onPrevOperation passes a request's
 * parameters to IDCardOperation and onNextOperation asks it for the request that follows a reply,
 * while pack, unpack, getExpiration and isValid delegate to IDCardProtocal. IDCardOperation
 * reports back only through mStepHandler messages, which either send the next command or turn a
 * finished step into a msg_reply for the parent handler.
 */
package com.sellarel.mcloud.background.idcard;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.BTCommunicator;
import com.sellarel.mcloud.background.abHelper.IChannel;
import com.sellarel.mcloud.background.abHelper.INextOperation;
import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;

import java.util.HashMap;

/**
 * The ID card reader. IDCardOperation turns each reply into the next step (find, select, read),
 * posted to mStepHandler: msg_send sends the step's command, msg_reply carries the result,
 * which goes to the service as the reply of command 3 for the ID card.
 */
public class IDCardWorker extends BTCommunicator {

	/**
	 * The service-side handler given to the constructor; every result goes there.
	 */
	private Handler mHandler = null;
	private IDCardProtocal mProtocal = new IDCardProtocal();
	private INextOperation mOperation;

	@SuppressLint("HandlerLeak")
	private Handler mStepHandler = new Handler() {

		@Override
		public void handleMessage(Message step) {
			switch (step.what) {
			case BluetoothMessage.msg_send:
				// arg1 carries the command to send, and no extra data goes with it.
				sendTo(step.arg1, null);
				break;
			case BluetoothMessage.msg_reply:
				Message msg = mHandler.obtainMessage();
				msg.what = BluetoothMessage.msg_reply;
				// arg1 is the device number and arg2 the command that finished, while the status
				// comes from step.arg2 and the detail as text, or null.
				msg.arg1 = BFactory.getDeviceNum(getDeviceType());
				msg.arg2 = step.arg1;
				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("status", step.arg2);
				result.put("detail", step.obj == null ? null : step.obj.toString());
				msg.obj = result;
				mHandler.sendMessage(msg);
				break;
			}
		}
	};

	public IDCardWorker(Handler parent, IChannel channel) {
		super(parent, channel);
		mHandler = parent;
		// Field initializers have run by this line, so mStepHandler is already set when the
		// operation receives it.
		mOperation = new IDCardOperation(mStepHandler);
	}

	@Override
	public void onPrevOperation(HashMap<?, ?> param) {
		mOperation.configure(param);
	}

	@Override
	public Request onNextOperation(Reply prev) {
		return mOperation.operate(prev);
	}

	@Override
	public byte[] pack(Request rq) {
		return mProtocal.pack(rq);
	}

	@Override
	public Reply[] unpack(int cmd, byte[] buf) {
		return mProtocal.unpack(cmd, buf);
	}

	@Override
	public int getExpiration(int cmd) {
		return mProtocal.getExpiration(cmd);
	}

	@Override
	public boolean isValid(int cmd, int received) {
		return mProtocal.isValid(cmd, received);
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.ID_CARD;
	}
}
