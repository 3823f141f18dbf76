/*
 * Drives the find, select and read-info sequence on an Android Handler. Each decoded Reply arrives
 * in operate, which posts the next step as a handler message. A find reply (command 1) with the
 * expected status queues a select send, and a select reply (command 2) with the expected status
 * queues a read send. A read reply (command 3) is posted back as the result, and an unexpected
 * status ends the sequence with an error reply.
 */
package com.sellarel.mcloud.background.idcard;

import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.abHelper.INextOperation;
import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;

import java.util.HashMap;

public class IDCardOperation implements INextOperation {
	Handler mHandler = null;

	public IDCardOperation(Handler parent) {
		mHandler = parent;
	}

	@Override
	public Request operate(Reply current) {
		switch (current.command) {
		case 3:
			// arg2 0 marks success, and the Reply rides in obj, so the handler receives the
			// decoded card fields.
			Message readInfoMsg = mHandler.obtainMessage();
			readInfoMsg.what = BluetoothMessage.msg_reply;
			readInfoMsg.arg1 = 3;
			readInfoMsg.arg2 = 0;
			readInfoMsg.obj = current;
			mHandler.sendMessageDelayed(readInfoMsg, 100);
			break;
		case 1:
			// Any status other than -97 stops the sequence; arg2 -6 tags a find failure, while
			// select failures below use -5.
			if (current.status == -97) {
				Message nextStepMsg = mHandler.obtainMessage();
				nextStepMsg.what = BluetoothMessage.msg_send;
				nextStepMsg.arg1 = 2; // select

				mHandler.sendMessageDelayed(nextStepMsg, 50);
			} else {
				Message readInfoErrorMsg = mHandler.obtainMessage();
				readInfoErrorMsg.what = BluetoothMessage.msg_reply;
				readInfoErrorMsg.arg1 = 3;
				readInfoErrorMsg.arg2 = -6;
				readInfoErrorMsg.obj = current;
				mHandler.sendMessageDelayed(readInfoErrorMsg, 100);
			}
			break;
		case 2:
			if (current.status == -112) {
				Message nextStepMsg = mHandler.obtainMessage();
				nextStepMsg.what = BluetoothMessage.msg_send;
				nextStepMsg.arg1 = 3; // read info

				mHandler.sendMessageDelayed(nextStepMsg, 50);

			} else {
				Message selectErrorMsg = mHandler.obtainMessage();
				selectErrorMsg.what = BluetoothMessage.msg_reply;
				selectErrorMsg.arg1 = 3;
				selectErrorMsg.arg2 = -5;
				selectErrorMsg.obj = current;
				mHandler.sendMessageDelayed(selectErrorMsg, 100);
			}
			break;
		default:
			break;
		}

		// Always null: follow-up requests travel through the handler's queue, not through this
		// return value.
		return null;
	}

	@Override
	public void configure(HashMap<?, ?> requirement) {
	}

}
