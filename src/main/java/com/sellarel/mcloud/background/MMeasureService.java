/*
 * Runs a bound Android service that clients drive through a Messenger: each message's what selects
 * a request, and arg1 names a device type through BFactory. Results go back to one client reply
 * messenger as msg_status, msg_reply or msg_relay_result messages. For each device type it keeps a
 * DeviceInfo whose State moves from INITED through PROBING, or SEARCHING and FOUND, to OPENING and
 * OPENED, and back to INITED on close. BFactory receives the handler in onCreate, and client
 * requests and device events such as socket and IDiscovery results are handled on that one
 * handler. mDiscovery, mWorker and mSearching are single fields shared by all device types.
 */
package com.sellarel.mcloud.background;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.IDiscovery;

import java.util.HashMap;

/**
 * 体征数据接收统一服务
 * 
 */
public class MMeasureService extends Service {

	// tag
	protected static final String TAG = "MClientService";
	public static final int CANCEL_SEARCH = 0x5001;
	public static final int CONNECT_DEV = 0x5002;
	
	
	/**
	 * Timeout given to the worker when a probable address is tried directly; CONNECT_TIMEOUT is
	 * used when opening a device that a search found or that is already FOUND.
	 */
	public static final int PROBE_TIMEOUT = 10000;
	public static final int CONNECT_TIMEOUT = 15000;

	/**
	 * NOT_INITED is what getState reports when mStateMap has no entry for the type.
	 */
	public enum State {
		NOT_INITED, INITED, PROBING, SEARCHING, NOT_FOUND, FOUND, OPENING, OPENED, MEASURING
	};
	
	private Messenger messenger = null;// 这是本服务的信使对象，绑定该Service的客户均会获得此信使，用以传递信息。
	/**
	 * Captured from the first incoming message that has replyTo set and cleared in onUnbind; until
	 * then every reply goes to it, and later clients' replyTo is ignored.
	 */
	private Messenger replyMessenger = null; // 外部回复的messenger
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Shared across device types: refetched from BFactory when a message arrives for a device past
	 * INITED, and set to null by cancelSearch.
	 */
	private IDiscovery mDiscovery;
	private com.sellarel.mcloud.background.abHelper.IWorker mWorker;
	/**
	 * True from search() until a search result arrives or cancelSearch runs; while set, every
	 * msg_open is ignored, whatever its device type.
	 */
	private boolean mSearching = false;
	/**
	 * One entry per device type a client has opened; a missing entry means NOT_INITED, and close
	 * removes the entry.
	 */
	private HashMap<DeviceType, DeviceInfo> mStateMap = new HashMap<DeviceType, DeviceInfo>();

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (null == replyMessenger && msg.replyTo != null) {
				replyMessenger = msg.replyTo;
			}
			Log.v(TAG, "measure state device type = " + MMeasureService.this + msg.arg1);
			// arg1 carries the device number; replies put BFactory.getDeviceNum(devType) back into
			// arg1.
			DeviceType devType = BFactory.getDeviceEnum(msg.arg1);
			State state = getState(devType);
			DeviceInfo info = mStateMap.get(devType);
			// Because mDiscovery and mWorker are shared, they are switched to this device's
			// objects before any case uses them; devices at INITED or without an entry leave the
			// fields as they are.
			if (info != null && info.mDeviceState != State.INITED && info.mDeviceState != State.NOT_INITED) {
				mDiscovery = BFactory.fetchDiscovery(devType);
				mWorker = BFactory.fetchWorker(devType);
			}

			Log.v(TAG, MMeasureService.this + "recv request=" + msg.what + "reply" + msg.replyTo + ", devType = "
					+ devType + "state = " + state + "info=" + info + "mSearching=" + mSearching);
			switch (msg.what) {
			case BluetoothMessage.msg_get_status:
			{
					// A device with no entry reports number 0; the status is the 10xx code from
					// getStatus.
					int num = info == null ? 0 : BFactory.getDeviceNum(devType);
					int stat = getStatus(devType);
					replyTo(BluetoothMessage.msg_status, num, stat, "");
					Log.v(TAG, "audio init state =" + state);
			}	break;
			case BluetoothMessage.msg_open: {
				BFactory.specifyBT2(msg.arg2);
				Log.v(TAG, "1");
				if (null == devType) {
					return;
				}
				Log.v(TAG, "2");
				// Any running search blocks opening, even for a different device type.
				if (mSearching)
					return;
				Log.v(TAG, "3");
				// The first open creates the entry at INITED; msg.obj is the filter string, which
				// is either tried directly as an address or used to match search results.
				if (null == info) {
					Log.v(TAG, "4");
					info = new DeviceInfo();

					// 保存操作者
					info.mDeviceType = devType;
					//默认是已初始化状态
					info.mDeviceState = state = State.INITED;
					info.mDeviceFilter = (String) msg.obj;

					mStateMap.put(devType, info);
					Log.v(TAG, "4 end " + msg.obj);
				} else {
					info.mDeviceType = devType;
					info.mDeviceFilter = (String) msg.obj;
					state = info.mDeviceState;
				}

				Log.v(TAG, "5");
				// Opens for a device already probing, connecting or connected are ignored, so a
				// repeated request does not call open() again.
				if ((state == State.PROBING) 
						|| (state == State.OPENING) 
						|| (state == State.OPENED) 
						|| (state == State.MEASURING)) {
					return;
				}

				Log.v(TAG, "6");

				// A failed search can be retried: NOT_FOUND is handled like INITED, so the
				// probe-or-search choice below runs again.
				if (state == State.NOT_FOUND) {
					state = State.INITED;
				}

				Log.v(TAG, "open request=" + devType + ", addr = " + info.mDeviceFilter + ",state =" + state);
				mDiscovery = BFactory.getDiscovery(devType);
				// Example: a filter that mDiscovery.isProbable accepts is opened with
				// PROBE_TIMEOUT and the device goes to PROBING; any other filter starts a search
				// and the device goes to SEARCHING. A device already in SEARCHING matches neither
				// branch, and nothing is started.
				if (state == State.INITED) {
					if (mDiscovery.isProbable(info.mDeviceFilter)) {
						info.mDeviceAddr = info.mDeviceFilter;
						open(devType, info.mDeviceAddr, PROBE_TIMEOUT);
						info.mDeviceState = State.PROBING;
					} else {
						search(devType, info.mDeviceFilter);
						info.mDeviceState = State.SEARCHING;
					}
				} else if (info.mDeviceState == State.FOUND) {
					info.mDeviceAddr = info.mDeviceFilter;
					open(devType, info.mDeviceAddr, CONNECT_TIMEOUT);
					info.mDeviceState = State.OPENING;
				}
			}	break;
			case BluetoothMessage.msg_send:
				// Sends are forwarded only while connected and with a worker; arg2 is the command
				// and obj the parameter map handed to the worker.
				if ((state != State.OPENED) && (state != State.MEASURING)) {
					return;
				}
				if (mWorker == null)
					return;
				mWorker.sendTo(msg.arg2, (HashMap<?, ?>) msg.obj);
				break;
			case BluetoothMessage.msg_relay_send:
				if ((state != State.OPENED) && (state != State.MEASURING)) {
					return;
				}
				if (mWorker == null)
					return;
				mWorker.sendRelayTo(msg.arg2, (HashMap<?, ?>) msg.obj);
				break;
			case BluetoothMessage.msg_relay_cancel:
				if ((state != State.OPENED) && (state != State.MEASURING)) {
					return;
				}
				if (mWorker == null)
					return;
				mWorker.cancelRelay(msg.arg2);
				break;
			case BluetoothMessage.msg_close:
				// A device with no entry or still at INITED has nothing to close, so the request
				// is dropped.
				if (state == State.NOT_INITED || state == State.INITED) {
					return;
				}
				close(devType);
				break;
			case 73:
				// arg1、arg2 均为 0xff 时，按当前状态转为断开或连接失败消息
				if (msg.arg1 == 255 && msg.arg2 == 255) {
					int err = state == State.OPENED ? BluetoothMessage.msg_socket_disconnected
							: BluetoothMessage.msg_socket_connect_failed;
					// sendEmptyMessage posts to this same handler, so the substitute event is
					// processed later through the matching case below.
					sendEmptyMessage(err);
				}
				break;
			case BluetoothMessage.msg_reply:
				// The device's reply is forwarded with arg2 as its status and obj as its payload.
				replyTo(BluetoothMessage.msg_reply, BFactory.getDeviceNum(devType), msg.arg2, msg.obj);
				if (msg.arg2 == 0x02 && state == State.OPENED) {
					state = State.MEASURING;
				}
				break;
			case BluetoothMessage.msg_relay_result:
			{
				Log.v(TAG, "RelayEnd msg_relay_finished" + msg.arg2);
				replyTo(BluetoothMessage.msg_relay_result, BFactory.getDeviceNum(devType), msg.arg2, msg.obj);
			}
				break;
			case BluetoothMessage.msg_device_search_started:
			{
				// While a connection is being opened, search-start notices are not forwarded to
				// the client.
				if (state == State.OPENING)
					return;
				replyTo(BluetoothMessage.msg_status, BFactory.getDeviceNum(devType),
						BluetoothMessage.msg_device_search_started, "");
			}
				break;
			case BluetoothMessage.msg_socket_connecting:
				if (state != State.OPENING)
					return;
					replyTo(BluetoothMessage.msg_status, BFactory.getDeviceNum(devType), BluetoothMessage.msg_socket_connecting,
							"");
			
				break;
			case BluetoothMessage.msg_socket_connected:
				// Success is accepted whether the connection came from a direct probe or from
				// opening a searched device; each success acquires the wake lock once.
				if ((state != State.OPENING) && (state != State.PROBING))
					return;
				info.mDeviceState = State.OPENED;
				acquireWakeLock();
				replyTo(BluetoothMessage.msg_status, BFactory.getDeviceNum(devType), BluetoothMessage.msg_socket_connected, "");
				Log.v(TAG, "audio init BluetoothMessage.msg_socket_connected =" + state);
				break;
			case BluetoothMessage.msg_socket_disconnected:
				if ((state == State.INITED) || (state == State.NOT_FOUND))
					return;
				if (info == null) {
					return;
				}
				String devTemp = null;
				// closeEx runs before the arg2 checks, so the worker is released, the address
				// cleared and the state reset to INITED even when a check below returns without a
				// reply.
				closeEx(info);
				// arg2 0 is a socket disconnect with the address in obj; it is reported only for a
				// device that was OPENED or MEASURING, and then the search side is torn down as
				// well. Any other arg2 is reported as msg_device_disconnected with a null payload.
				if (msg.arg2 == 0x00) {
					devTemp = (String) msg.obj;
					if ((state != State.OPENED) && (state != State.MEASURING))
						return;
					if (null == devType) {
						return;
					}
					if (null != info.mDeviceAddr && !info.mDeviceAddr.equals(devTemp))
						return;
					replyTo(BluetoothMessage.msg_status, BFactory.getDeviceNum(info.mDeviceType), BluetoothMessage.msg_socket_disconnected,
							devTemp);
					
					cancelSearch(info);
				} else {
					replyTo(BluetoothMessage.msg_status, BFactory.getDeviceNum(info.mDeviceType), BluetoothMessage.msg_device_disconnected,
							devTemp);
				}
				break;
			case BluetoothMessage.msg_socket_connect_failed:
				Log.v(TAG, "state return" + state);
				Log.v(TAG, "info return" + info);
				if (null == info)
					return;
				// A failed probe falls back to a search with no filter; the stored filter is kept
				// and still decides which search result is opened automatically.
				if (state == State.PROBING) {
					search(devType, null);
					info.mDeviceState = State.SEARCHING;
				} else if (state == State.OPENING) {
					String dev = (String) msg.obj;
					if (null == devType) {
						return;
					}
					// A failure for an address other than the one being opened is ignored; a null
					// stored address accepts any.
					if ((info.mDeviceAddr != null) && !info.mDeviceAddr.equals(dev))
						return;
					replyTo(BluetoothMessage.msg_status, BFactory.getDeviceNum(devType), BluetoothMessage.msg_socket_connect_failed, dev);
					
					// A failed open is reported, and close removes the device's entry, so the next
					// msg_open starts over at INITED.
					close(devType);
				}
				break;
			case IDiscovery.RESULT_SEARCH:
			{
				// 搜索到设备
				if (state == State.OPENING)
					return;
				// obj is the detected device string; it is sent to the client under the key detail
				// before deciding whether to open it.
				HashMap<String, Object> result = new HashMap<String, Object>();
				result.put("detail", msg.obj);
				replyTo(BluetoothMessage.msg_status, BFactory.getDeviceNum(devType), BluetoothMessage.msg_device_detected,
						result);
				

				String addr = (String) msg.obj;
				info.mDeviceState = State.FOUND;
				// Example: with filter "BP", a result containing "BP" is opened at once with
				// CONNECT_TIMEOUT. With no filter, a result is opened only for types where
				// BFactory.isAutoOpen is true; otherwise the device stays FOUND for the client to
				// open.
				if (((info.mDeviceFilter) != null && addr.contains(info.mDeviceFilter))
						|| ((info.mDeviceFilter) == null && BFactory.isAutoOpen(devType))) {
					info.mDeviceAddr = addr;
					open(devType, info.mDeviceAddr, CONNECT_TIMEOUT);
					info.mDeviceState = State.OPENING;
				}
				mSearching = false;
			}	break;
			case IDiscovery.RESULT_NOT_FOUND:
				// 搜索出错，未找到设备
				mSearching = false;
				info.mDeviceState = State.NOT_FOUND;
				Log.v(TAG, "result return" + 0 + "|" + "not found");
				replyTo(BluetoothMessage.msg_status, BFactory.getDeviceNum(devType), BluetoothMessage.msg_device_search_error,
						"" + 1 + "|" + "not found");
				break;
			case IDiscovery.RESULT_FOUND:
				// 搜索结束
				mSearching = false;
				// Only a device still SEARCHING moves to FOUND; one already OPENING from a matched
				// result keeps its state.
				if (state == State.SEARCHING) {
					info.mDeviceState = State.FOUND;
				}
				Log.v(TAG, "result return" + 1 + "|" + "found");
				replyTo(BluetoothMessage.msg_status, BFactory.getDeviceNum(devType), BluetoothMessage.msg_device_search_finished,
						"found");
				break;
			default:
				break;
			}
			// Reached only by cases that break rather than return.
			super.handleMessage(msg);
		}
		
	};

	@Override
	public void onCreate() {
		Log.v(TAG, "BluetoothClientService create");
		BFactory.setCallback(this, mHandler);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "BluetoothClientService destroy");
		// Each open device is closed with its own worker and discovery.
		for (DeviceType devType : mStateMap.keySet().toArray(new DeviceType[0])) {
			mDiscovery = BFactory.fetchDiscovery(devType);
			mWorker = BFactory.fetchWorker(devType);
			close(devType);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "BluetoothClientService onBind");
		// Each bind gets a new Messenger on the same mHandler, so all clients share the state
		// above.
		messenger = new Messenger(mHandler);
		return messenger.getBinder();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "BluetoothClientService onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.v(TAG, "BluetoothClientService onRebind");
		messenger = new Messenger(mHandler);
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(TAG, "BluetoothClientService onUnbind");
		// Returning true makes Android call onRebind for later binds; clearing replyMessenger lets
		// the next client's replyTo be captured.
		replyMessenger = null;
		return true;
	}

	private void search(DeviceType devType, String re) {
		Log.v(TAG, "search +");

		mDiscovery = BFactory.getDiscovery(devType);
		mDiscovery.init(this);
		mDiscovery.search(devType, re);
		// Cleared again by any search result or by cancelSearch.
		mSearching = true;

		Log.v(TAG, "search -");
	}

	private void open(DeviceType devType, String addr, int timeout) {
		Log.v(TAG, "open +");

		mDiscovery = BFactory.getDiscovery(devType);
		mDiscovery.init(this);
		// open() only starts the worker; state changes come later from msg_socket_connected or
		// msg_socket_connect_failed.
		mWorker = BFactory.getWorker(devType);
		mWorker.init(addr, timeout);

		Log.v(TAG, "open -");
	}

	private void close(DeviceType devType) {
		Log.v(TAG, "close +");
		// close expects an existing entry; the entry is removed using info.mDeviceType before that
		// field is set to null, since it is the map key.
		DeviceInfo info = mStateMap.get(devType);
		closeEx(info);
		cancelSearch(info);
		mStateMap.remove(info.mDeviceType);
		info.mDeviceType = null;
		// Drops queued messages whose what is 2014, so none is handled after the close.
		mHandler.removeMessages(2014);
		Log.v(TAG, "close -");
	}
	
	private void closeEx(DeviceInfo info) {
		Log.v(TAG, "closeEx +");

		// Only the current mWorker is released; setting it to null makes a second closeEx skip the
		// worker and only reset the info.
		if (mWorker != null) {
			mWorker.uninit();
			BFactory.closeWorker(info.mDeviceType);
			mWorker = null;
		}

		info.mDeviceAddr = null;
		info.mDeviceState = State.INITED;

		// releaseWakeLock checks isHeld, so closing a device that never connected leaves the lock
		// as it is.
		releaseWakeLock();

		Log.v(TAG, "closeEx -");
	}

	private void cancelSearch(DeviceInfo info) {
		Log.v(TAG, "cancelSearch +");

		// The discovery is cancelled and uninitialised before BFactory.closeDiscovery for this
		// type; mSearching is cleared even without a discovery, so opens are no longer blocked.
		if (mDiscovery != null) {
			mDiscovery.cancel();
			mDiscovery.uninit(this);
			mDiscovery = null;
			BFactory.closeDiscovery(info.mDeviceType);
		}

		info.mDeviceFilter = null;
		mSearching = false;
		Log.v(TAG, "cancelSearch -");
	}

	private State getState(DeviceType dev) {
		Log.v(TAG, "getState +");
		State state = null;
		DeviceInfo info = mStateMap.get(dev);
		if (null == info) {
			state = State.NOT_INITED;
		} else {
			state = info.mDeviceState;
		}
		Log.v(TAG, "getState -");
		return state;
	}

	private int getStatus(DeviceType dev) {
		// Example: SEARCHING maps to 1002, OPENING to 1011 and OPENED to 1012; every other state,
		// including FOUND, PROBING and MEASURING, reports 1001.
		int status = BluetoothMessage.msg_device_search_not_start;
		State state = getState(dev);
		switch (state) {
		case SEARCHING:
			status = BluetoothMessage.msg_device_search_started;
			break;
		case OPENING:
			status = BluetoothMessage.msg_socket_connecting;
			break;
		case OPENED:
			status = BluetoothMessage.msg_socket_connected;
			break;
		default:
			break;
		}
		return status;
	}
	
	/**
	 * 对外回复消息
	 * @param msg
	 * @param replyObj
	 * @return
	 */
	private int replyTo(int msg, int arg1, Object replyObj) {
		// Three-argument form sends arg2 as 0.
		return replyTo(msg, arg1, 0, replyObj);
	}
	
	/**
	 * 对外回复消息
	 * @param msg
	 * @param replyObj
	 * @return
	 */
	private int replyTo(int msg, int arg1, int arg2, Object replyObj) {
		// With no client reply messenger the message is dropped and 0 is returned; -1 means the
		// send raised RemoteException.
		if(replyMessenger == null)
			return 0;
		int rets = 0;
		Message answer = Message.obtain();
		answer.what = msg;
		answer.arg1 = arg1;
		answer.arg2 = arg2;
		answer.obj = replyObj;
		
		try {
			replyMessenger.send(answer);
		} catch (RemoteException e) {
			rets = -1;
			e.printStackTrace();
		}
		return rets;
	}
	
	/**
	 * 获取WakeLock
	 */
	private void acquireWakeLock() {
		// The lock is created once, tagged with the class's canonical name, and acquired again on
		// each connection.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
		}
		mWakeLock.acquire();
	}

	/**
	 * 释放WakeLock
	 */
	private void releaseWakeLock() {
		// The lock counts its acquisitions: each release drops one, and the lock is kept for the
		// devices still connected.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

}
