/*
 * Drives a blood-oxygen device over a BTCommunicator, passing framing and timing to one BOProtocal
 * instance whose buffer keeps state between chunks. onNextOperation handles each decoded reply:
 * command 1 opens a record file, status-0 readings are appended to it, and command 3 ends the
 * measurement. Every reply is also posted to the handler as msg_reply, 100 ms after it arrives.
 * onPrevOperation can set the file name before any record is opened.
 */
package com.sellarel.mcloud.background.bloodoxygen;

import android.os.Environment;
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
import com.sellarel.mcloud.background.util.LogFile;

import java.util.Date;
import java.util.HashMap;

public class BOWorker extends BTCommunicator {

	private Handler mHandler = null;
	/**
	 * A single instance per worker, so its partial-frame buffer belongs to this device only.
	 */
	private BOProtocal mBOProtocal = new BOProtocal();
	// 文件操作类
	private LogFile mFileHelper = new LogFile();
	private boolean mbOpened;
	private String mSavePath = null;
	/**
	 * Time of the previous written reading; at 0, the first write always adds the separator.
	 */
	private long mLastSaveTime = 0;

	public BOWorker(Handler handler, IChannel controller) {
		super(handler, controller);
		this.mHandler = handler;
	}

	/**
	 * A save path from onPrevOperation replaces the time-based file name; both are under external
	 * storage.
	 */
	private void openRecord() {
		StringBuilder filename = new StringBuilder();
		filename.append(Environment.getExternalStorageDirectory());
		filename.append("/");
		filename.append(mSavePath == null ? getRecordName() : mSavePath);
		mFileHelper.openFile(filename.toString());
		mbOpened = true;
	}

	private void writeRecord(Reply reply) {
		// Each line is time, status and "[oxygen,heartRate]", for example "9:5:7status
		// =0,[98,72]".
		Date now = new Date();
		String content;
		BOProtocal.BOInfo info = (BOProtocal.BOInfo) reply;
		content = now.getHours() + ":" + now.getMinutes() + ":" + now.getSeconds() + "status =" + info.status + ",[" + info.oxygen + "," + info.heartRate + "]";
		mFileHelper.writeFile(content);
		long curTime = System.currentTimeMillis();
		// A gap over 30 s since the last reading (say 45 s) adds a separator line after this
		// record.
		if (curTime - mLastSaveTime > 30 * 1000)
			mFileHelper.writeFile("！！！！！！！！！！！！！！！！！------------！！！！！！！！！！！！！！！");
		mLastSaveTime = curTime;
	}

	private void staticRecord(Reply reply) {

	}

	/**
	 * Builds "BO_year_month_day_hour_minute_second.txt" without zero padding; the year and month
	 * are corrected from Date's 1900-based and 0-based values.
	 */
	private String getRecordName() {
		StringBuilder stringBuilder;
		String filename;
		Date curDate = new Date();
		stringBuilder = new StringBuilder();
		stringBuilder.append("BO");
		stringBuilder.append("_");
		stringBuilder.append(1900 + curDate.getYear());
		stringBuilder.append("_");
		stringBuilder.append(curDate.getMonth() + 1);
		stringBuilder.append("_");
		stringBuilder.append(curDate.getDate());
		stringBuilder.append("_");
		stringBuilder.append(curDate.getHours());
		stringBuilder.append("_");
		stringBuilder.append(curDate.getMinutes());
		stringBuilder.append("_");
		stringBuilder.append(curDate.getSeconds());
		stringBuilder.append(".txt");
		filename = stringBuilder.toString();
		return filename;
	}

	@Override
	public void onPrevOperation(HashMap<?, ?> attr) {
		// A missing map or key keeps any earlier save path.
		String s = attr == null ? null : (String) attr.get("save_path");
		if (s != null)
			this.mSavePath = s;

	}

	@Override
	public Request onNextOperation(Reply info) {
		// Command 1 reopens the file each time it arrives; readings open it lazily if command 1
		// never came.
		switch (info.command) {
		case 1:
			openRecord();
			break;
		case 2:
			// Only status-0 replies carry readings worth saving.
			if (info.status != 0)
				break;
			if (!mbOpened)
				openRecord();
			writeRecord(info);
			staticRecord(info);
			break;
		case 3: {
			Message msg = mHandler.obtainMessage();
			// Command 3 also posts MSG_END_MEASURE after 100 ms.
			msg.what = IProtocal.MSG_END_MEASURE;
			mHandler.sendMessageDelayed(msg, 100);
			break;
		}
		}

		{
			// Every reply, of any command, is forwarded as msg_reply with device number,
			// command, status and detail.
			Message msg = mHandler.obtainMessage();
			msg.what = BluetoothMessage.msg_reply;
			// arg1 identifies the device type and arg2 the reply's command.
			msg.arg1 = BFactory.getDeviceNum(this.getDeviceType());
			msg.arg2 = info.command;
			HashMap<String, Object> ret = new HashMap<String, Object>();
			ret.put("status", info.status);
			ret.put("detail", info.detail == null ? null : new String(info.detail));
			msg.obj = ret;
			mHandler.sendMessageDelayed(msg, 100);
		}

		// No follow-up request is issued after any reply.
		return null;
	}

	@Override
	public byte[] pack(Request request) {
		// All four protocol calls go to mBOProtocal unchanged.
		return mBOProtocal.pack(request);
	}

	@Override
	public Reply[] unpack(int command, byte[] bytes) {
		return mBOProtocal.unpack(command, bytes);
	}

	@Override
	public int getExpiration(int command) {
		return mBOProtocal.getExpiration(command);
	}

	@Override
	public boolean isValid(int command, int msg) {
		return mBOProtocal.isValid(command, msg);
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.BLOOD_OXYGEN;
	}

}
