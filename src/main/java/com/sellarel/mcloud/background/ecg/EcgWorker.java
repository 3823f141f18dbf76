/*
 * Drives the ECG holter over a Bluetooth channel, delegating framing and parsing to its own
 * EcgProtocal. Each reply is forwarded to the parent Handler before the worker decides whether to
 * chain another request. onPrevOperation sets the relay mode and deadlines from a config map.
 * onNextOperation then uses that state to page through file lists, events, heart rate blocks and
 * ECG slices, or to retry VRG fetches. It posts a relay-result message when a chain ends, and
 * event paging hands over to abstract heart rate paging by itself.
 */
package com.sellarel.mcloud.background.ecg;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.BTCommunicator;
import com.sellarel.mcloud.background.abHelper.IChannel;
import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;
import com.sellarel.mcloud.background.ecg.data.EcgSlice;
import com.sellarel.mcloud.background.ecg.data.Event;
import com.sellarel.mcloud.background.ecg.data.HeartRate;
import com.sellarel.mcloud.background.ecg.data.Record;
import com.sellarel.mcloud.background.util.IOUtils;
import com.sellarel.mcloud.background.util.MyTimeStamp;

import java.util.HashMap;

public class EcgWorker extends BTCommunicator {

	private static final String TAG = null;
	private Handler mHandler = null;

	public EcgWorker(Handler parent, IChannel channel) {
		super(parent, channel);
		mHandler = parent;
	}

	/**
	 * Each config value must have the boxed type cast here, or a ClassCastException follows, and
	 * absent keys leave earlier state unchanged. "cancelRelay" is applied before "relay", so a map
	 * holding both keeps the new relay. "ecgDeadLine" forces RELAY_ECG whatever "relay" said.
	 */
	@Override
	public void onPrevOperation(HashMap<?, ?> config) {
		if (config == null) {
			return;
		}

		Integer value;
		value = (Integer) config.get("cancelRelay");
		if (value != null) {
			mCurrentRelay = 0;
		}

		value = (Integer) config.get("relay");
		if (value != null) {
			int cmd = value;
			// Any other command number leaves mCurrentRelay as it was.
			switch (cmd) {
			
			case EcgProtocal.CMD.FILE_BROWSE:
				mCurrentRelay = RELAY_LIST;
				break;
			case EcgProtocal.CMD.FECTH_HISTORY_EVENTS:
				mCurrentRelay = RELAY_EVENT;
				break;
			case EcgProtocal.CMD.FECTH_HISTORY_HEART_RATE:
				mCurrentRelay = RELAY_DETAIL_HEARTRATE;
				break;
			case EcgProtocal.CMD.FECTH_HISTORY_ECG:
				mCurrentRelay = RELAY_ECG;
				break;
			}
		}

		Boolean fetchAgain = (Boolean) config.get("vrgRefetch");
		if (fetchAgain != null) {
			mVRGRefetch = fetchAgain;
		}
		Long deadLine = (Long) config.get("vrgDeadLine");
		if (deadLine != null) {
			mVRGDeadLine = deadLine;
		}
		Integer vrgIndex = (Integer) config.get("vrgIndex");
		if (vrgIndex != null) {
			mVRGIndex = vrgIndex;
		}
		Long hrDeadLine = (Long) config.get("hrDeadLine");
		if (hrDeadLine != null) {
			mHrDeadline = hrDeadLine;
		}
		Long ecgDeadLine = (Long) config.get("ecgDeadLine");
		if (ecgDeadLine != null) {
			mCurrentRelay = RELAY_ECG;
			mECGDeadLine = ecgDeadLine;
		}
	}

	/**
	 * Every reply is posted to the Handler 100 ms later as msg_reply, with its command in arg2 and
	 * a map of status and detail. The method then returns the follow-up Request, or null to stop.
	 * A status above 0 (set by EcgProtocal when the slave answers with command 0) means nothing is
	 * parsed, and the chain ends.
	 */
	@Override
	public Request onNextOperation(Reply reply) {
		// switch to handler
		Message msg = mHandler.obtainMessage();
		msg.what = BluetoothMessage.msg_reply;
		msg.arg1 = BFactory.getDeviceNum(DeviceType.HOLTER);
		msg.arg2 = reply.command;

		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("status", reply.status);
		result.put("detail", reply.detail);

		msg.obj = result;
		mHandler.sendMessageDelayed(msg, 100);

		Request request = null;

		Log.v(TAG, "onNextOperation next command = " + reply.command);
		switch (reply.command) {
		case EcgProtocal.CMD.FILE_BROWSE:
			Record[] records = (reply.status > 0) ? null : Record.readArray(reply.detail, 0, reply.detail.length);
			short next = getListNext(records);
			if (next == -1) {
				relayEnd(EcgProtocal.CMD.FILE_BROWSE);
				break;
			}
			request = relayFileList(next);
			break;
		case EcgProtocal.CMD.FECTH_HISTORY_HEART_RATE:
			HeartRate[] hr = (reply.status > 0) ? null : HeartRate.readArray(reply.detail, 0, reply.detail.length);

			int nextTs = getHeartRateNext(hr);
			if (nextTs == -1) {
				if (mCurrentRelay == RELAY_ABSTRACT_HEARTRATE) {
					relayEnd(EcgProtocal.CMD.FECTH_HISTORY_HEART_RATE);
				} else if (mCurrentRelay == RELAY_DETAIL_HEARTRATE) {
					// Adding 100 lets the Handler tell the end of the detail chain (0x39 + 100 =
					// 157) from the end of the abstract one (57).
					relayEnd(EcgProtocal.CMD.FECTH_HISTORY_HEART_RATE + 100);
				}
				break;
			}
			if (mCurrentRelay == RELAY_ABSTRACT_HEARTRATE) {
				request = relayAbstractHeartRate(nextTs);
			} else if (mCurrentRelay == RELAY_DETAIL_HEARTRATE) {
				request = relayDetailHeartRate(nextTs);
			}
			break;
		case EcgProtocal.CMD.FECTH_HISTORY_EVENTS:
			Event[] evts = (reply.status > 0) ? null : Event.readArray(reply.detail, 0, reply.detail.length);
			int pos = getEventNext(evts);
			if (pos == -1) {
				relayEnd(EcgProtocal.CMD.FECTH_HISTORY_EVENTS);
				// When event paging ends, the same step switches to abstract heart rate paging
				// from gap 0.
				mCurrentRelay = RELAY_ABSTRACT_HEARTRATE;
				request = relayAbstractHeartRate(0);
				break;
			}
			// Every further event page is requested with a zero parameter, not an offset taken
			// from the last page.
			request = relayEvent();
			break;
		case EcgProtocal.CMD.FECTH_LATEST_VRG:
			// VRG is refetched only when the slave gave no answer, the deadline has not passed and
			// refetching is enabled; a reply with data ends the exchange.
			if (reply.status > 0) {
				Log.v(TAG, "mdVRG recv = relay send 1");
				if (System.currentTimeMillis() < mVRGDeadLine && mVRGRefetch) {
					Log.v(TAG, "mdVRG recv = relay send 2");
					request = relayVrg(mVRGIndex);
				}
			}
			break;
		case EcgProtocal.CMD.FECTH_HISTORY_ECG:
			Log.v(TAG, "onNextOperation ecg status = "+reply.status);
			EcgSlice slice = (reply.status > 0) ? null : EcgSlice.read(reply.detail, 0, reply.detail.length);
			Log.v(TAG, "onNextOperation ecg slice = "+slice);
			int next2 = getEcgNext(slice);
			Log.v(TAG, "onNextOperation ecg next = "+next2);
			if (next2 == -1) {
				relayEnd(EcgProtocal.CMD.FECTH_HISTORY_ECG);
				break;
			}
			request = relayEcg(next2);
			Log.v(TAG, "onNextOperation ecg next request = "+request);
			break;
		}
		return request;
	}

	/**
	 * Only logs the requested VRG time; all framing is done by EcgProtocal.
	 */
	@Override
	public byte[] pack(Request command) {
		if(command.command==EcgProtocal.CMD.FECTH_LATEST_VRG){
			int ts =  IOUtils.byteArrayToInt(command.params, 0);
			int time = (int) (MyTimeStamp.getGapByTimeStamp(ts)/1000);
			Log.v(TAG, "mdVRG send ="+time);
		}
		return mEcgProtocal.pack(command);
	}

	@Override
	public Reply[] unpack(int sendCommand, byte[] recvBytes) {
		if(sendCommand==EcgProtocal.CMD.FECTH_LATEST_VRG){
			Log.v(TAG, "mdVRG recv ="+recvBytes.length+", content="+IOUtils.bytesToHexString(recvBytes));
		}
		return mEcgProtocal.unpack(sendCommand, recvBytes);
	}

	@Override
	public int getExpiration(int command) {
		return mEcgProtocal.getExpiration(command);
	}

	@Override
	public boolean isValid(int command, int recCommand) {
		return mEcgProtocal.isValid(command, recCommand);
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.HOLTER;
	}

	/**
	 * Ends a chain with msg_relay_result, the command (or command + 100) in arg2 and no payload,
	 * also posted 100 ms later.
	 */
	private void relayEnd(int command) {
		Log.v(TAG, "relayEnd " + command);
		Message msg = mHandler.obtainMessage();
		msg.what = BluetoothMessage.msg_relay_result;
		msg.arg1 = BFactory.getDeviceNum(getDeviceType());
		msg.arg2 = command;
		msg.obj = null;
		mHandler.sendMessageDelayed(msg, 100);
	}

	// check if need to ask next;
	// return -1 if stop
	private short getListNext(Record[] records) {
		if (records == null)
			return -1;

		// A page of fewer than 18 records is the last one; otherwise paging resumes from the last
		// record's id.
		if (records.length < 18) {
			return -1;
		}
		return records[records.length - 1].recordId;
	}

	// check if need to ask next heart rate block;
	// return -1 if stop
	private int getHeartRateNext(HeartRate[] result) {

		if (result == null)
			return -1;
		// Only a full page of at least 90 entries continues. The first entry's step must suit the
		// relay, 1 for detail or 60 for abstract, and a step of 0 always stops.
		if (result.length < 90)
			return -1;
		int step = result[0].step;
		if (step == 0)
			return -1;
		if (step == 1 && mCurrentRelay != RELAY_DETAIL_HEARTRATE)
			return -1;
		if (step == 60 && mCurrentRelay != RELAY_ABSTRACT_HEARTRATE)
			return -1;

		int startTimeStamp = result[0].timeStamp;
		// The next start is the first entry's gap plus step * 1000 per entry, so 90 entries at
		// step 60 add 5,400,000. Only the step-1 chain is cut off by mHrDeadline.
		long nextTime = (step * 1000 * result.length) + MyTimeStamp.getGapByTimeStamp(startTimeStamp);
		if (step == 1 && nextTime > mHrDeadline)
			return -1;
		return (int) nextTime;
	}

	// check if need to ask next;
	// return -1 if stop
	private int getEventNext(Event[] result) {
		Log.v(TAG, "result="+result);
		if (result == null)
			return -1;
		Log.v(TAG, "result="+result.length);
		// Fewer than 25 events ends paging; the 0 returned otherwise is only a signal to continue.
		if (result.length < 25) {
			return -1;
		}
		return 0;
	}

	// return -1 if stop or the next slice is past the ECG deadline;
	private int getEcgNext(EcgSlice slice) {

		if (slice == null) {
			Log.e("ecgOP", "slice is null");
			return -1;
		}

		if (mCurrentRelay != RELAY_ECG) {
			Log.e("ecgOP", "mFetchEcgNext is false");
			return -1;
		}

		// The next start is the slice's gap plus ecgChanel.length * 4 / chanel, so 1000 entries
		// over 2 channels add 2000. A start beyond mECGDeadLine ends the chain.
		long next = (slice.ecgChanel.length * 4 / slice.chanel) + MyTimeStamp.getGapByTimeStamp(slice.timeStamp);
		if (next > mECGDeadLine) {
			Log.e("ecgOP", "mECGDeadLine is " + next);
			return -1;
		}
		return (int) next;
	}

	private Request relayVrg(int next) {
		// The VRG index is multiplied by 1000 before conversion, whereas the heart rate and ECG
		// relays pass their gap straight to getTimeStampByGap.
		int nextTS = MyTimeStamp.getTimeStampByGap(next * 1000);
		byte[] data = IOUtils.intToByteArray(nextTS);
		return new Request(EcgProtocal.CMD.FECTH_LATEST_VRG, data, true);
	}

	private Request relayEvent() {
		byte[] data = IOUtils.intToByteArray(0);
		return new Request(EcgProtocal.CMD.FECTH_HISTORY_EVENTS, data);
	}

	private Request relayFileList(short nextId) {
		return new Request(EcgProtocal.CMD.FILE_BROWSE, IOUtils.shortToByteArray(nextId));
	}

	private Request relayAbstractHeartRate(int next) {
		int nextTS = MyTimeStamp.getTimeStampByGap(next);
		byte[] content = IOUtils.intToByteArray(nextTS);
		// Byte 3 of the 4-byte timestamp is overwritten with the step (60 here, 1 in the detail
		// variant), matching the step getHeartRateNext accepts for this relay mode.
		content[3] = 60;
		return new Request(EcgProtocal.CMD.FECTH_HISTORY_HEART_RATE, content);
	}

	private Request relayDetailHeartRate(int next) {
		int nextTS = MyTimeStamp.getTimeStampByGap(next);
		byte[] content = IOUtils.intToByteArray(nextTS);
		content[3] = 1;
		return new Request(EcgProtocal.CMD.FECTH_HISTORY_HEART_RATE, content);
	}

	private Request relayEcg(int next) {
		Log.v(TAG, "ECG length start index = " + next);
		int nextTS = MyTimeStamp.getTimeStampByGap(next);
		byte[] data = IOUtils.intToByteArray(nextTS);
		return new Request(EcgProtocal.CMD.FECTH_HISTORY_ECG, data);
	}

	/**
	 * These are the values of mCurrentRelay; 0 means no chain is active, which stops ECG and heart
	 * rate paging.
	 */
	private static final int RELAY_LIST = 1;
	private static final int RELAY_EVENT = 2;
	private static final int RELAY_ABSTRACT_HEARTRATE = 3;
	private static final int RELAY_DETAIL_HEARTRATE = 4;
	private static final int RELAY_ECG = 5;

	private boolean mVRGRefetch = false;
	private int mCurrentRelay = 0;
	private int mVRGIndex = 0;
	private long mVRGDeadLine = 0L;
	private long mHrDeadline = 0L;
	private long mECGDeadLine = 0L;

	/**
	 * Each worker has its own protocol instance, whose receive buffer carries this device's
	 * partial frames between unpack calls.
	 */
	private EcgProtocal mEcgProtocal = new EcgProtocal();
}
