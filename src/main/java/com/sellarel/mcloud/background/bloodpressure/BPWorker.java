/*
 * Drives the blood pressure device through the shared Bluetooth communicator: framing, timeouts
 * and reply matching are passed to its own BPProtocal. Each decoded reply is posted to the parent
 * Handler as a msg_reply message. The message carries the device number in arg1, the command in
 * arg2, and a map with status and detail text.
 */
package com.sellarel.mcloud.background.bloodpressure;

import android.os.Handler;
import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.BTCommunicator;
import com.sellarel.mcloud.background.abHelper.IChannel;
import com.sellarel.mcloud.background.abHelper.IProtocal;
import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;

import java.util.HashMap;

public class BPWorker extends BTCommunicator {
    private Handler mHandler = null;
    private BPProtocal mBPProtocal = null;

    public BPWorker(Handler parent, IChannel channel) {
        super(parent, channel);
        // Each worker owns its own protocol instance, so its unpack buffer is not shared with
        // other workers.
        mBPProtocal = new BPProtocal();
        mHandler = parent;
    }

    @Override
    public void onPrevOperation(HashMap<?, ?> hashMap) {
        // nothing
    }

    @Override
    public Request onNextOperation(Reply result) {
        // Command 3 also posts MSG_END_MEASURE. It is queued first with the same 100 ms delay, so it
        // is handled before the result message.
        switch(result.command){
            case 3:
                Message msg2 = mHandler.obtainMessage();
                msg2.what = IProtocal.MSG_END_MEASURE;
                mHandler.sendMessageDelayed(msg2, 100);
                break;
        }

        Message msg = mHandler.obtainMessage();
        msg.what = BluetoothMessage.msg_reply;
        // arg1 identifies the device type through BFactory.
        msg.arg1 = BFactory.getDeviceNum(getDeviceType());
        msg.arg2 = result.command;
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("status", result.status);
        // Detail bytes are decoded with the platform default charset; a null detail stays null.
        hashMap.put("detail", result.detail == null ? null : new String(result.detail));
        msg.obj = hashMap;
        mHandler.sendMessageDelayed(msg, 100);
        // No follow-up request is produced for any reply.
        return null;
    }

    @Override
    public byte[] pack(Request command) {
        return mBPProtocal.pack(command);
    }

    @Override
    public Reply[] unpack(int sendCommand, byte[] recvBytes) {
        return mBPProtocal.unpack(sendCommand, recvBytes);
    }

    @Override
    public int getExpiration(int command) {
        return mBPProtocal.getExpiration(command);
    }

    @Override
    public boolean isValid(int command, int recCommand) {
        return mBPProtocal.isValid(command, recCommand);
    }

    @Override
    public DeviceType getDeviceType() {
        // This type also selects the device number sent in arg1.
        return DeviceType.BLOOD_PRESSURE;
    }
}
