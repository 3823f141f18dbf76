package com.sellarel.mcloud.background.urine;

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

/**
 * Bridges the urine analyser to BTCommunicator. Packing, unpacking, timeouts and reply matching
 * are all handed to UrineProtocal.
 */
public class UrineWorker extends BTCommunicator {

    /** 工线程句柄 */
    private Handler mHandler = null;
    /** 通信接口 */
    private UrineProtocal mUrineProtocal = new UrineProtocal();

    public UrineWorker(Handler handler, IChannel channel) {
      super(handler, channel);
      mHandler = handler;
  }

  @Override
  public void onPrevOperation(HashMap<?, ?> map) {

  }

  @Override
  public Request onNextOperation(Reply input) {

      Message msg;
      // For command 3, the extra MSG_END_MEASURE message is queued before the result message with the same
      // 100 ms delay, so the handler sees it first.
      switch (input.command) {
          case 3:// 设置时间后，延迟100毫秒发送额外的设置消息
              Message msg2 = mHandler.obtainMessage();
              msg2.what = IProtocal.MSG_END_MEASURE;
              mHandler.sendMessageDelayed(msg2, 100);
              break;
      }

      // Every reply is reported as msg_reply, with arg1 the device number, arg2 the command and
      // obj a map of status and detail. The method always returns null.
      msg = mHandler.obtainMessage();
      msg.what = BluetoothMessage.msg_reply;
      msg.arg1 = BFactory.getDeviceNum(getDeviceType());
      msg.arg2 = input.command;
      HashMap<String, Object> result = new HashMap<String, Object>();
      result.put("status", input.status);
      result.put("detail", input.detail);
      msg.obj = result;

      mHandler.sendMessageDelayed(msg, 100);

      return null;
  }

  @Override
  public byte[] pack(Request request) {
      return mUrineProtocal.pack(request);
  }

  @Override
  public Reply[] unpack(int command, final byte[] response) {
      return mUrineProtocal.unpack(command, response);
  }

  @Override
  public int getExpiration(int command) {
      return mUrineProtocal.getExpiration(command);
  }

  @Override
  public boolean isValid(int sendcmd, int recvcmd) {
      return mUrineProtocal.isValid(sendcmd, recvcmd);

  }

  @Override
  public DeviceType getDeviceType() {
      return DeviceType.URINE_ANALYSIS;
  }
}
