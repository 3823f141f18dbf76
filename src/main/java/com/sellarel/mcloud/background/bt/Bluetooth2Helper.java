/*
 * Finds and connects to classic Bluetooth devices over RFCOMM, reporting each step to the caller's
 * Handler. search() picks a name prefix for the device type, may restart the adapter, then
 * schedules a delayed discovery and a later timeout on the internal mHandler. BluetoothReceiver
 * keeps found devices whose name starts with that prefix in a de-duplicated list and reports
 * start, each find and the end of the search. open() turns a MAC address into a remote device, and
 * connect() may bond first, waiting on that device object until the receiver sees it bonded, then
 * builds a socket chosen by BluetoothConfig flags and connects. init() must run before search(),
 * which returns -1 until the receiver is registered, and mValidSearch makes the receiver ignore
 * discovery events not started through searchEx().
 */
package com.sellarel.mcloud.background.bt;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.IChannel;
import com.sellarel.mcloud.background.abHelper.IDiscovery;
import com.sellarel.mcloud.background.test.Performance;
import com.sellarel.mcloud.background.util.BluetoothUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The anonymous mHandler below is an inner Handler that holds a reference to this helper, which is
 * what this lint warning is about.
 */
@SuppressLint("HandlerLeak")
public class Bluetooth2Helper implements IDiscovery, IChannel {

	private static final String TAG = "BT2_Discovery";

	/**
	 * Used both in the search timeout and in the bond wait in connect(): with a 5000 ms start
	 * delay, the timeout fires at 5000 + 4000 + 8000 = 17000 ms after search().
	 */
	private static final int BT_SEARCH_PERIOD = 8000;
	private static final int BT_CLOSE_PERIOD = 6000;

	private Context mContext;

	/**
	 * Set to STATUS_DISCOVERY_NOT_START by search(), to STATUS_DISCOVERYING when discovery starts
	 * and to STATUS_DISCOVERY_FINISHED when it ends.
	 */
	private int mStatus; // 搜索状态
	private int mDeviceType; // 搜索到的设备类型
	private boolean mBondRequested = false;
	private long mStartTime = 0;

	/**
	 * Every message sent to this handler carries the device type number from BFactory in arg1.
	 */
	private Handler mResultNotifier; // 搜索设备通知

	private BluetoothReceiver mBlueToothReceiver;
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
	/**
	 * Guarded by synchronizing on the list itself, and cleared at the start of each discovery.
	 */
	private List<BluetoothDevice> mBlueToothDevices = new ArrayList<BluetoothDevice>();// 搜索到的设备列表
	private String mNameTag;

	/**
	 * Static, so it is shared by all instances. It is updated when a search is cancelled or
	 * finishes and when a disconnect is requested.
	 */
	private static long mLastSocketCloseTS = 0;

	// 建立连接所需变量
	private String mAddress = null;
	/**
	 * The remote device set by open(). It also serves as the monitor that connect() waits on while
	 * bonding.
	 */
	private BluetoothDevice serverDevice;
	private BluetoothSocket socket;
	/**
	 * Set by close() and cleared at the start of connect(). If it is true when connect() returns,
	 * the socket is closed once more.
	 */
	private boolean exit = false;

	public Bluetooth2Helper(Handler rn) {
		mResultNotifier = rn;
	}

	@Override
	public int init(Context context) {

		Log.v(TAG, "init +");
		if (context == null) {
			return -1;
		}
		mContext = context;

		if (mBlueToothReceiver == null) {
			Log.v(TAG, "registerReceiver +");
			mBlueToothReceiver = new BluetoothReceiver();
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);

			mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			mIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			mIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			mIntentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			context.registerReceiver(mBlueToothReceiver, mIntentFilter);
			Log.v(TAG, "registerReceiver -");
		}

		if (mBluetoothAdapter == null) {
			return -2;
		}

		BluetoothConfig.initRules(null);
		Log.v(TAG, "init -");
		return 0;
	}

	@Override
	public int search(DeviceType dev, String strMacAddr) {

		if (mBlueToothReceiver == null)
			return -1;
		switch (dev) {
		case BLOOD_PRESSURE:
			mNameTag = "mCloud-P";
			break;
		case BLOOD_OXYGEN:
			mNameTag = "mCloud-O";
			break;
		case HOLTER:
			mNameTag = "BIOCARE";
			break;
		case ID_CARD:
			mNameTag = "CVR-100B";
			break;
		case WELFARE_CARD:
			mNameTag = "Sellarel";
			break;
		default:
			break;

		}

		mDeviceType = BFactory.getDeviceNum(dev);
		Log.v(TAG, "mDeviceType = " + mDeviceType);

		// Dropping pending timers means a repeated search restarts the schedule instead of adding
		// a second discovery and timeout.
		mHandler.removeMessages(ACTION_SEARCH);
		mHandler.removeMessages(ACTION_CANCEL_SEARCH);

		long lastSocketClose = System.currentTimeMillis() - mLastSocketCloseTS;

		// The start delay is at least 5000 ms. A configured 3000 becomes 5000, while 7000 stays
		// 7000.
		long wait = BluetoothConfig.getConnectDelay();
		if (wait < 5000) {
			wait = 5000;
		}
		Log.v(TAG, "last ts= " + mLastSocketCloseTS + "gap =" + lastSocketClose
				+ "wait =" + wait);

		Log.v(TAG, "connect model =" + Build.MODEL);

		// 按配置在搜索前重启蓝牙，身份证读卡器除外
		if (!"CVR-100B".equals(mNameTag) && BluetoothConfig.needRestartBluetooth()) {
			// The one-second sleep gives the adapter time to go down before the isEnabled() check
			// below turns it back on.
			mBluetoothAdapter.disable();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!mBluetoothAdapter.isEnabled()) {
			Log.v(TAG, "connect restart bluetooth");
			// One path asks the user through the system enable prompt; NEW_TASK is needed because
			// mContext may not be an Activity. The other path enables the adapter directly.
			if (BluetoothConfig.useActivity()) {

				Intent intent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			} else {
				mBluetoothAdapter.enable();
			}
		}

		boolean isLong = mNameTag != null && mNameTag.equals("CVR-100B");

		// Discovery starts after the delay, and the timeout is sent 12000 ms later. With wait =
		// 5000, discovery starts at 5 s and is cancelled at 17 s.
		Message searchMsg = mHandler.obtainMessage();
		searchMsg.what = ACTION_SEARCH;
		mHandler.sendMessageDelayed(searchMsg, wait);

		Message cancelSearchMsg = mHandler.obtainMessage();
		cancelSearchMsg.what = ACTION_CANCEL_SEARCH;
		mHandler.sendMessageDelayed(cancelSearchMsg, isLong ? wait + 4000
				+ BT_SEARCH_PERIOD : wait + 4000 + BT_SEARCH_PERIOD);

		// Lets the timeout report "not found" if discovery never gets as far as the started
		// broadcast.
		mStatus = STATUS_DISCOVERY_NOT_START;
		return 0;
	}

	/**
	 * Cancels any discovery in progress, starts a new one and only then clears the device list
	 * after a 100 ms pause. mValidSearch is set here, so the receiver accepts the events that
	 * follow.
	 */
	private void searchEx() {
		Log.v(TAG, "search +" + mDeviceType);

		if (mBluetoothAdapter.isDiscovering()) {
			Log.v(TAG, "cancelDiscovery  called");
			mBluetoothAdapter.cancelDiscovery();
		}
		mBluetoothAdapter.startDiscovery();
		mValidSearch = true;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		synchronized (mBlueToothDevices) {
			mBlueToothDevices.clear();
		}
		Log.v(TAG, "search -" + mDeviceType);

	}

	@Override
	public int cancel() {
		Log.v(TAG, "cancel +");
		// 1: 正在搜索
		if (getStatus() == STATUS_DISCOVERYING) {
			cancelEx();
		} else {
			mHandler.removeMessages(ACTION_SEARCH);
			mHandler.removeMessages(ACTION_CANCEL_SEARCH);
		}

		closeBt2Device();
		mValidSearch = false;
		Log.v(TAG, "cancel -");
		return 0;
	}

	private int cancelEx() {

		Log.v(TAG, "cancel search +");
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
			Log.v(TAG, "cancel search");
		}
		Log.v(TAG, "cancel search -");
		return 0;
	}

	@Override
	public int uninit(Context context) {
		Log.v(TAG, "unint +");
		if (mBlueToothReceiver != null) {
			context.unregisterReceiver(mBlueToothReceiver);
			mBlueToothReceiver = null;
		}
		Log.v(TAG, "unint -");
		return 0;
	}

	private int getStatus() {
		return mStatus;
	}

	/**
	 * Records the close time in the shared static timestamp.
	 */
	public void closeBt2Device() {
		mLastSocketCloseTS = System.currentTimeMillis();
		BluetoothConfig.setDisconnected();
	}

	/**
	 * Returns the internal list object itself. Callers iterating it while discovery runs should
	 * synchronize on it, as this class does.
	 */
	public List<BluetoothDevice> getDevices() {
		return mBlueToothDevices;
	}

	/**
	 * Compares MAC addresses ignoring case and returns false for null.
	 */
	private boolean hasDevice(BluetoothDevice dev) {

		if (dev == null) {
			return false;
		}
		synchronized (mBlueToothDevices) {
			for (BluetoothDevice device : mBlueToothDevices) {
				if (device.getAddress().equalsIgnoreCase(dev.getAddress())) {
					return true;
				}
			}

			return false;
		}
	}

	@Override
	public boolean isProbable(String mac) {
		return mac != null && BluetoothUtils.isMacAddr(mac);
	}

	/**
	 * Runs on the thread that delivers broadcasts for the registered context. It reads and writes
	 * the same fields as search() and connect().
	 */
	class BluetoothReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			Log.v(TAG, "bluetooth action =" + action);

			// Completes a search that mHandler deferred because the adapter was off when
			// ACTION_SEARCH fired.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				if (state == BluetoothAdapter.STATE_ON) {
					if (mPendingSearch) {
						searchEx();
						mPendingSearch = false;
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action)) {
				Log.v(TAG, "begin search...");
				if (!mValidSearch) {
					return;
				}
				synchronized (mBlueToothDevices) {
					// mStartTime set below lets the finished branch tell a real search from one
					// that ended at once.
					mStatus = STATUS_DISCOVERYING;
				}

				Message msg = mResultNotifier.obtainMessage();
				msg.what = BluetoothMessage.msg_device_search_started;
				msg.arg1 = mDeviceType;
				mResultNotifier.sendMessage(msg);
				BluetoothConfig.setDisconnected();
				mStartTime = System.currentTimeMillis();

			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				if (!mValidSearch) {
					return;
				}

				BluetoothDevice bluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.v(TAG, "search dev Name  =" + bluetoothDevice.getName()
						+ "dev addr =" + bluetoothDevice.getAddress() + "math="
						+ BluetoothUtils.isMacAddr(bluetoothDevice.getAddress()));

				// A device is dropped if it is already listed, has no name, or has a name without
				// the current prefix, so each address is reported at most once per discovery.
				if (hasDevice(bluetoothDevice)) {
					return;
				}
				if (bluetoothDevice.getName() == null) {
					return;
				}
				if (mNameTag == null)
					return;
				if (mNameTag != null
						&& bluetoothDevice.getName() != null
						&& !bluetoothDevice.getName().startsWith(mNameTag)) {
					return;
				}

				// During discovery, only the ID card reader tag starts bonding at once. Other
				// unbonded devices are reported and may be bonded later in connect().
				if (bluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					if (mNameTag.equals("CVR-100B")) {
						startBond(bluetoothDevice);
					}
				}
				synchronized (mBlueToothDevices) {
					mBlueToothDevices.add(bluetoothDevice);
					Message msg = mResultNotifier.obtainMessage();
					msg.what = RESULT_SEARCH;
					msg.arg1 = mDeviceType;
					// arg2 carries the bond state and obj the MAC address string, so the caller
					// can pass that address to open().
					msg.arg2 = bluetoothDevice.getBondState();
					msg.obj = bluetoothDevice.getAddress();
					mResultNotifier.sendMessage(msg);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				if (!mValidSearch) {
					return;
				}
				// A finished broadcast less than 1000 ms after the started broadcast is ignored.
				// For example, one at 600 ms reports nothing and leaves mValidSearch set.
				if ((System.currentTimeMillis() - mStartTime) < 1000) {
					return;
				}
				Log.v(TAG, "...end search device type=" + mDeviceType);
				synchronized (mBlueToothDevices) {
					mStatus = STATUS_DISCOVERY_FINISHED;
					// Reports RESULT_NOT_FOUND for an empty list, otherwise RESULT_FOUND. Either
					// way arg1 holds the device type.
					if (mBlueToothDevices.size() == 0) {
						Message msg = mResultNotifier.obtainMessage();
						msg.what = RESULT_NOT_FOUND;
						msg.arg1 = mDeviceType;
						mResultNotifier.sendMessage(msg);
					} else {
						Message msg = mResultNotifier.obtainMessage();
						msg.what = RESULT_FOUND;
						msg.arg1 = mDeviceType;
						mResultNotifier.sendMessage(msg);
					}
				}

				mLastSocketCloseTS = System.currentTimeMillis();
				BluetoothConfig.setDisconnected();
				// The timeout is removed, so its handler does not report a second result for a
				// search already closed here.
				mHandler.removeMessages(ACTION_CANCEL_SEARCH);
				mValidSearch = false;

			} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {

				BluetoothDevice bluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// The PIN is supplied for the ID card reader name, or for any device when
				// autoBind() is true.
				if (bluetoothDevice.getName().equals("CVR-100B")
						|| BluetoothConfig.autoBind())
					setPin(bluetoothDevice);

			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice bluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				Log.v(TAG, "bluetooth bond state ="
						+ bluetoothDevice.getBondState());

				// The PIN is set while the ID card reader, or any device with autoBind(), is bonding.
				if ((bluetoothDevice.getName().equals("CVR-100B") || BluetoothConfig.autoBind())
						&& BluetoothDevice.BOND_BONDING == bluetoothDevice
								.getBondState()) {
					mBondRequested = true;
					setPin(bluetoothDevice);
				} else if (BluetoothDevice.BOND_BONDED == bluetoothDevice
						.getBondState()) {

					// Wakes connect() if it is blocked in wait() on this same device object for
					// bonding to finish.
					if (serverDevice != null
							&& bluetoothDevice.getAddress().equals(
									serverDevice.getAddress())) {
						synchronized (serverDevice) {
							serverDevice.notify();
						}
					}

					mBondRequested = false;

					if (bluetoothDevice.getName().equals("CVR-100B")) {
						Message msg = mResultNotifier.obtainMessage();
						// The ID card reader sends this fixed message code once bonding completes.
						msg.what = 16385;
						msg.arg1 = mDeviceType;
						mResultNotifier.sendMessage(msg);
					}

				} else if (BluetoothDevice.BOND_NONE == bluetoothDevice
						.getBondState()) {

				}
			} else if ((BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
					.equals(action)) {
				Log.i(TAG, "ACL_disconnected...");
				mLastSocketCloseTS = System.currentTimeMillis();
				BluetoothConfig.setDisconnected();
			} else if ((BluetoothDevice.ACTION_ACL_DISCONNECTED).equals(action)) {
				BluetoothDevice bluetoothDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only disconnects of the device opened through open() are reported. arg2 is 0
				// while the adapter is still on and 1 when it is off.
				if (serverDevice == null) {
					return;
				}
				if (!serverDevice.getAddress().equalsIgnoreCase(
						bluetoothDevice.getAddress())) {
					return;
				}
				Message msg = mResultNotifier.obtainMessage();
				msg.what = BluetoothMessage.msg_socket_disconnected;
				msg.arg1 = mDeviceType;
				msg.arg2 = mBluetoothAdapter.isEnabled() ? 0 : 1;
				msg.obj = bluetoothDevice.getAddress();
				mResultNotifier.sendMessage(msg);
			}
			// Runs after every broadcast that did not return early above.
			BluetoothConfig.setDisconnected();
		}
	}

	/**
	 * Set by mHandler when ACTION_SEARCH finds the adapter off, and cleared once STATE_ON runs
	 * searchEx().
	 */
	private boolean mPendingSearch = false;
	private boolean mValidSearch = false;
	/**
	 * Message codes used only on the internal mHandler, not on mResultNotifier.
	 */
	private static final int ACTION_SEARCH = 0x2000;
	private static final int ACTION_CANCEL_SEARCH = 0x2001;

	/**
	 * Created with the no-argument constructor, so it uses the Looper of the thread that
	 * constructs this helper.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.v(TAG, "handleMessage +" + msg.what);

			switch (msg.what) {
			case ACTION_SEARCH:
				// searchEx() still runs now. The pending flag makes it run again once the adapter
				// reports STATE_ON.
				if (!mBluetoothAdapter.isEnabled()) {
					mPendingSearch = true;
				}
				searchEx();
				break;
			case ACTION_CANCEL_SEARCH:
				cancelEx();
				// 0: 搜索尚未开始
				if (mStatus == STATUS_DISCOVERY_NOT_START) {
					// When discovery had started, the finished broadcast from cancelEx() reports
					// the result instead, if it arrives at least 1000 ms after the start.
					Log.v(TAG, "...end ACTION_CANCEL_SEARCH device type="
							+ mDeviceType);
					Message search_msg = mResultNotifier.obtainMessage();
					search_msg.what = RESULT_NOT_FOUND;
					search_msg.arg1 = mDeviceType;
					mResultNotifier.sendMessage(search_msg);
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Stops discovery before bonding. It picks one fixed PIN for tags with the prefix tested below
	 * and the other fixed PIN for the rest. Reflection failures are only printed.
	 */
	private void startBond(BluetoothDevice btDevice) {
		try {
			if (mNameTag == null)
				return;

			Log.v("CVR-100B", "bond dev come");

			if (mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}

			String pin;
			if (mNameTag.startsWith("mCloud")) {
				pin = "0000";
			} else {
				pin = "1234";
			}
			BluetoothUtils.setPin(btDevice.getClass(), btDevice, pin);
			BluetoothUtils.createBond(btDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the same PIN choice as startBond() but starts no bond and leaves discovery running.
	 * It is called from pairing and bonding broadcasts.
	 */
	private void setPin(BluetoothDevice btDevice) {
		try {
			if (mNameTag == null)
				return;

			Log.v("CVR-100B", "bondIDCard dev come");
			String pin;
			if (mNameTag.startsWith("mCloud")) {
				pin = "0000";
			} else {
				pin = "1234";
			}
			BluetoothUtils.setPin(btDevice.getClass(), btDevice, pin);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int open(DeviceType devType, String strParam) {

		if (!BluetoothUtils.isMacAddr(strParam)) {
			return -1;
		}

		mDeviceType = BFactory.getDeviceNum(devType);
		Log.v(TAG, "open device type = " + mDeviceType);
		mAddress = strParam;
		Performance.to = mAddress;
		serverDevice = mBluetoothAdapter.getRemoteDevice(mAddress);
		return connect();
	}

	@Override
	public InputStream getInputStream() {
		if (socket == null) {
			return null;
		}
		InputStream iStream = null;
		try {
			iStream = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return iStream;
	}

	@Override
	public OutputStream getOutputStream() {
		if (socket == null) {
			return null;
		}
		OutputStream oStream = null;
		try {
			oStream = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return oStream;
	}

	@Override
	public int close() {

		exit = true;
		closeSocket();
		return 0;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private void createSocket() {
		ImprovedBluetoothDevice dev = new ImprovedBluetoothDevice(serverDevice);

		if (BluetoothConfig.mbUnsafeMode && Build.VERSION.SDK_INT > 9) {
			try {
				socket = serverDevice
						.createInsecureRfcommSocketToServiceRecord(BluetoothUtils.PRIVATE_UUID);
				Log.v(TAG, "createInsecureRfcommSocketToServiceRecord ");
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (BluetoothConfig.mbUseFixedUnsecureChannel) {

			try {
				Log.v(TAG, "createRfcommSocket 6 +");
				socket = dev.createInsecureRfcommSocket(6);
				Log.v(TAG, "createRfcommSocket 6 -");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (BluetoothConfig.mbUseFixedSecureChannel) {
			try {
				Log.v(TAG, "createRfcommSocket 6 +");
				socket = dev.createRfcommSocket(6);
				Log.v(TAG, "createRfcommSocket 6 -");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				socket = serverDevice
						.createRfcommSocketToServiceRecord(BluetoothUtils.PRIVATE_UUID);
				Log.v(TAG, "createRfcommSocketToServiceRecord  ");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls the hidden channel-based method by reflection, rethrowing the underlying exception,
	 * not the reflective wrapper, when the invoked method fails.
	 */
	private BluetoothSocket createRfcommSocket(int channel) throws Exception {
		if (_createInsecureRfcommSocket == null)
			throw new NoSuchMethodException("createInsecureRfcommSocket");
		try {
			return (BluetoothSocket) _createInsecureRfcommSocket.invoke(
					serverDevice, channel);

		} catch (InvocationTargetException tex) {
			tex.printStackTrace();
			if (tex.getCause() instanceof Exception) {
				throw (Exception) tex.getCause();
			}
			throw tex;
		}
	}

	/**
	 * Returns null instead of throwing when the method cannot be found.
	 */
	private static Method getMethod(Class<?> classObject, String methodName,
			Class<?>[] parameterTypes) {
		Method method = null;
		try {
			method = classObject.getMethod(methodName, parameterTypes);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return method;
	}

	/**
	 * Looked up once when the class loads, and null if BluetoothDevice has no public method of
	 * that signature.
	 */
	private static final Method _createInsecureRfcommSocket = getMethod(BluetoothDevice.class, "createInsecureRfcommSocket", new Class[] { int.class });

	private int connect() {
		int ret = 0;
		Log.i(TAG, "Bluetooth2 Connect +" + mAddress);
		exit = false;
		try {

			// Bonding is attempted only for a device found in this search, with autoBind() set and
			// no bond yet. The wait lasts at most 8000 + 4000 = 12000 ms, or until the receiver
			// sees BOND_BONDED.
			if (hasDevice(serverDevice)) {
				if (BluetoothConfig.autoBind()) {
					if (serverDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						Log.i(TAG, "connect startBond...");
						startBond(serverDevice);
						synchronized (serverDevice) {
							serverDevice.wait(BT_SEARCH_PERIOD + 4000);
						}
					}
				}
			}

			Log.i(TAG, "connect state" + serverDevice.getBondState());

			// A device found by this search gets a short 800 ms pause before discovery is stopped,
			// since discovery slows connections. Otherwise the full configured connect delay is
			// slept.
			if (hasDevice(serverDevice)) {
				Log.i(TAG, "cancelDiscovery");
				Thread.sleep(800);
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
			} else {
				Log.i(TAG, "connect sleep" + BluetoothConfig.getConnectDelay());
				Thread.sleep(BluetoothConfig.getConnectDelay());
			}

			Thread.sleep(100);

			Message msg = mResultNotifier
					.obtainMessage(BluetoothMessage.msg_socket_connecting);
			msg.arg1 = mDeviceType;
			msg.sendToTarget();

			createSocket();

			if (socket == null) {
				ret = -2;
				throw new Exception("socket null");
			}

			Performance.tsConnectStart = System.currentTimeMillis();
			Log.i(TAG, "connect+");
			// Blocks until the link is up or throws, and a throw leads to the failure branch
			// below.
			socket.connect();
			Log.i(TAG, "connect-");
			Performance.tsConnectSucceed = System.currentTimeMillis();

			msg = mResultNotifier.obtainMessage(BluetoothMessage.msg_socket_connected);
			msg.arg1 = mDeviceType;
			// The connected message is posted 500 ms after connect() returns.
			mResultNotifier.sendMessageDelayed(msg, 500);

		} catch (Exception ex) {
			ex.printStackTrace();
			closeSocket();
			// The failure time is saved only while no query failure has been recorded in
			// Performance.
			if (Performance.tsQueryFailed == 0) {
				Performance.tsConnectedFailed = System.currentTimeMillis();
				Performance.save();
			}

			Message msg = mResultNotifier.obtainMessage(BluetoothMessage.msg_socket_connect_failed);
			msg.arg1 = mDeviceType;
			msg.obj = mAddress;
			msg.sendToTarget();
			// Cleared so the exit check below does not call close() again after the socket was
			// already closed here.
			exit = false;
			ret = -3;
		}

		if (exit) {
			close();
			exit = false;
		}

		Log.i(TAG, "Bluetooth2 Connect -");

		return ret;
	}

	/**
	 * Synchronized so close() from another thread and the failure path in connect() do not both
	 * close and clear the socket at once.
	 */
	private synchronized void closeSocket() {
		Log.i(TAG, "closeSocket+");
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "closeSocket-");
	}

	@SuppressWarnings({ "unused", "static-access" })
	private boolean isConnected() {
		if (Build.VERSION.SDK_INT < 14) {
			return true;
		} else {
			return socket.isConnected();
		}
	}

}
