/*
 * Drives a welfare card reader by handing framing to a WelfareProtocal and chaining commands from
 * each reply. onNextOperation posts every reply to the handler, then picks the next request.
 * Command 2 leads to 103 and then 104, and command 5 leads to 105 and then 106. Any other command
 * ends the chain with null.
 */
package com.sellarel.mcloud.background.welfarecard;

import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.BTCommunicator;
import com.sellarel.mcloud.background.abHelper.IChannel;
import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;

import java.util.HashMap;

public class WelfareWorker extends BTCommunicator {

	Handler mHandler = null;
	/**
	 * One protocol instance per worker, so partial reply bytes buffered by unpack carry over
	 * between reads of this device.
	 */
	private WelfareProtocal mProtocal = new WelfareProtocal();

	public WelfareWorker(Handler handler, IChannel channel) {
		super(handler, channel);
		this.mHandler = handler;
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.WELFARE_CARD;
	}

	@Override
	public void onPrevOperation(HashMap<?, ?> arg0) {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Request onNextOperation(Reply replies) {
		Request nextCmd = null;

		Message msg = mHandler.obtainMessage();
		msg.what = BluetoothMessage.msg_reply;
		msg.arg1 = BFactory.getDeviceNum(getDeviceType());
		msg.arg2 = replies.command;
		HashMap result = new HashMap();
		result.put("status", replies.status);
		// Detail bytes are decoded with the platform default charset; a null detail is posted as
		// null, not as an empty string.
		result.put("detail", replies.detail == null ? null : new String(replies.detail));
		msg.obj = result;
		// Every reply, including failures and chain ends, is posted as msg_reply after 100 ms.
		mHandler.sendMessageDelayed(msg, 100L);
		if (replies.status == 0) {
			// Commands 104 and 106 have no case, so each ends the chain after its reply is posted.
			switch (replies.command) {
			case 2:
				nextCmd = new Request(103, null);
				break;
			case 103:
				nextCmd = new Request(104, null);
				break;
			case 5:
				nextCmd = new Request(105, null);
				break;
			case 105:
				nextCmd = new Request(106, null);
				break;
			}

		}

		return nextCmd;
	}

	@Override
	public byte[] pack(Request cmd) {
		return mProtocal.pack(cmd);
	}

	@Override
	public Reply[] unpack(int sendCmd, byte[] rawBytes) {
		return mProtocal.unpack(sendCmd, rawBytes);
	}

	@Override
	public int getExpiration(int cmd) {
		return mProtocal.getExpiration(cmd);
	}

	@Override
	public boolean isValid(int sendCommand, int receCommand) {
		return mProtocal.isValid(sendCommand, receCommand);
	}
}
