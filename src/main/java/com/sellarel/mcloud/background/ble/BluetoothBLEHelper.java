/*
 * Finds Bluetooth Low Energy devices and talks to them, acting both as discovery and as data
 * channel. search picks a name prefix and the read, write and config characteristic UUIDs by
 * device type, then scans for up to ten seconds and reports each advertising device whose name
 * starts with that prefix. open connects over GATT and holds the caller for up to twenty seconds,
 * until service discovery has found both the read and write characteristics and built the stream
 * pair. After that, notifications on the read characteristic are fed into the input stream.
 * Results go to the handler passed to the constructor as messages with the device number in arg1,
 * and init(Context) must run first because it sets the adapter.
 */
package com.sellarel.mcloud.background.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.IChannel;
import com.sellarel.mcloud.background.abHelper.IDiscovery;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothBLEHelper implements IDiscovery, IChannel {

	private final static String TAG = "BluetoothBLEHelper";

	public static String BDE_SPP_SERVICE = "0000ffb0-0000-1000-8000-00805f9b34fb";
	public static String BDE_SPP_SERVICE_TX = "0000ffb2-0000-1000-8000-00805f9b34fb";
	public static String BDE_SPP_SERVICE_RX = "0000ffb2-0000-1000-8000-00805f9b34fb";
	public static String BED_SPP_SERVICE_CON = "";

	/**
	 * Client characteristic configuration descriptor; writing the enable-notification value to it
	 * on the read characteristic makes the device push changes to onCharacteristicChanged.
	 */
	public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	public static String SULONG_SPP_SERVICE = "0000fc00-0000-1000-8000-00805f9b34fb";
	public static String SULONG_SPP_SERVICE_TX = "0000fca0-0000-1000-8000-00805f9b34fb";
	public static String SULONG_SPP_SERVICE_RX = "0000fca1-0000-1000-8000-00805f9b34fb";
	public static String SULONG_SPP_SERVICE_CON = "0000fca2-0000-1000-8000-00805f9b34fb";
	/**
	 * Bytes written to the config characteristic 600 ms after it is found, set only for the blood
	 * pressure type.
	 */
	public static byte[] SULONG_CONFIG_BYTE = new byte[] { (byte) 0x96,
			(byte) 0xAD, 0x7B, 0x4C, 0x0F, 0x01, 0x05, 0x00, 0x05, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x68 };
	/**
	 * Scan length in milliseconds; message 0 on mHandler stops the scan once it has passed.
	 */
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Values returned by getState. FOUND is set after a matching advertisement, CONNECTING while
	 * the GATT connection is pending, CONNECTED once the link is up (even before the streams
	 * exist), and NONE after a disconnect.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_FOUND = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private Context mContext;


	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	/**
	 * Read and write characteristics found during discovery; the streams are built only when both
	 * are set, in whichever order they turn up.
	 */
	private BluetoothGattCharacteristic mReader;
	private BluetoothGattCharacteristic mWriter;
	private BluetoothBLEInputStream mInputStream = null;
	private BluetoothBLEOutputStream mOutputStream = null;

	private BluetoothGattCharacteristic mConfig;

	private int mDeviceType;
	private Handler mContextHandler;

	private String mAddr;
	/**
	 * Address of the last new GATT connection; connect reuses mBluetoothGatt when asked for this
	 * address again.
	 */
	private String mBluetoothDeviceAddress;
	private String mType;
	private boolean mScanning;
	/**
	 * Set by any match during the current scan; the timeout sends RESULT_NOT_FOUND only while this
	 * is still false.
	 */
	private boolean mFound = false;
	private int mConnectionState = STATE_NONE;

	public BluetoothBLEHelper(Handler handler) {
		mContextHandler = handler;
	}

	public int init(Context context) {
		mContext = context;
		init();
		return 0;
	}

	public int uninit(Context context) {

		return 0;
	}

	@Override
	public boolean isProbable(String addr) {
		return false;
	}

	/**
	 * The switch sets the name prefix and UUIDs to look for. A type outside the three cases keeps
	 * the values from an earlier search, which start as null.
	 */
	public int search(DeviceType type, String filter) {

		switch (type) {
		case BLOOD_PRESSURE: {
			mType = "mCloud-T";
			Service_Id = SULONG_SPP_SERVICE;
			Service_TX = SULONG_SPP_SERVICE_TX;
			Service_RX = SULONG_SPP_SERVICE_RX;
			Service_CON = SULONG_SPP_SERVICE_CON;
			Service_CONFIG_STR = SULONG_CONFIG_BYTE;
		}
			break;
		case HOLTER: {
			mType = "bde";
			Service_Id = BDE_SPP_SERVICE;
			Service_TX = BDE_SPP_SERVICE_TX;
			Service_RX = BDE_SPP_SERVICE_RX;
			Service_CON = null;
			Service_CONFIG_STR = null;
		}
			break;
		// Uses the same service and characteristics as the holter case and differs only in the
		// name prefix.
		case URINE_ANALYSIS: {
			mType = "EMP";
			Service_Id = BDE_SPP_SERVICE;
			Service_TX = BDE_SPP_SERVICE_TX;
			Service_RX = BDE_SPP_SERVICE_RX;
			Service_CON = null;
			Service_CONFIG_STR = null;
		}
			break;

		default:
			break;
		}

		// This device number goes out in arg1 of every message about this search.
		mDeviceType = BFactory.getDeviceNum(type);
		mAddr = filter;

		scanLeDevice(true);
		return 0;
	}

	public int cancel() {
		scanLeDevice(false);
		return 0;
	}

	/**
	 * Returns true only when the adapter exists and is already on. If the adapter is off, it is
	 * asked to enable and the call returns false, but mBluetoothAdapter stays set; init(Context)
	 * ignores this result.
	 */
	@SuppressLint("InlinedApi")
	public boolean init() {
		if (mContext == null) {
			return false;
		}
		if (!mContext.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		if (mBluetoothAdapter == null) {
			return false;
		}
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mContext.sendBroadcast(enableBtIntent);
			return false;
		}
		return true;
	}

	public void scanLeDevice(final boolean enable) {

		if (enable) {
			// Removing any pending timeout first restarts the window, so two search calls give a
			// single timeout ten seconds after the second one.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, SCAN_PERIOD);

			mScanning = true;
			mFound = false;

			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {

			// Stopping here sends no result message; the pending timeout later finds mScanning
			// false and does nothing.
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);

		}

	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			// Advertisements without a name are skipped, since matching is by name prefix.
			if (device == null || device.getName() == null)
				return;

			Log.v(TAG, "dev name =" + device.getName());

			// The scan does not stop on the first match. Each matching advertisement sends another
			// broadcast and another RESULT_SEARCH message.
			if (device.getName().startsWith(mType)) {
				// A match is reported two ways: a broadcast carrying the device object and a
				// RESULT_SEARCH message with the address in obj.
				final Intent intent = new Intent("ACTION_FOUND_DEVICE");
				intent.putExtra("DEVICE", device);
				mContext.sendBroadcast(intent);

				Message msg = mContextHandler.obtainMessage();

				msg.what = RESULT_SEARCH;
				msg.arg1 = mDeviceType;
				msg.obj = device.getAddress();

				mContextHandler.sendMessage(msg);

				mFound = true;
				mConnectionState = STATE_FOUND;
			}

		}
	};

	/**
	 * Runs on the looper of the thread that created this helper; what 0 is the scan timeout and
	 * what 1 is the delayed config write.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0: {
				// scan period elapsed
				if (mScanning) {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);

					if (!mFound) {

						final Message reply = mContextHandler.obtainMessage();
						reply.arg1 = mDeviceType;
						reply.what = RESULT_NOT_FOUND;
						mContextHandler.sendMessage(reply);
					}
				}

			}
				break;
			case 1: {
				// write the configuration bytes to the config characteristic
				if (mConfig != null && Service_CONFIG_STR != null) {
					mConfig.setValue(Service_CONFIG_STR);
					mBluetoothGatt.writeCharacteristic(mConfig);
					Log.v(TAG, "configure 9600");
				}
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Returns 0 whatever happens; the outcome arrives on the handler as msg_socket_connected or
	 * msg_socket_connect_failed.
	 */
	public int open(DeviceType type, String filter) {

		mDeviceType = BFactory.getDeviceNum(type);
		connect(filter);

		return 0;
	}

	public int close() {
		disconnect();

		return 0;

	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// The state becomes CONNECTED right away, but the channel is usable only after
			// onServicesDiscovered builds the streams.
			if (newState == BluetoothProfile.STATE_CONNECTED) {

				Log.d("ACSUtilityService", "BLE connected!");
				mConnectionState = STATE_CONNECTED;
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				// A disconnect from the link clears the characteristics and streams and reports
				// msg_socket_disconnected with arg2 0 and the device address.
				Log.e("ACSUtilityService", "BLE disconnected!");
				mConnectionState = STATE_NONE;

				mWriter = null;
				mReader = null;
				mInputStream = null;
				mOutputStream = null;

				Message reply = mContextHandler.obtainMessage();

				reply.what = BluetoothMessage.msg_socket_disconnected;
				reply.arg1 = mDeviceType;
				reply.arg2 = 0;
				reply.obj = gatt.getDevice().getAddress();

				mContextHandler.sendMessage(reply);
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {
				List<BluetoothGattService> BlueServiceList = gatt.getServices();

				// Every characteristic of every service is matched by its UUID string against the
				// chosen read, write and config UUIDs.
				for (BluetoothGattService BGS : BlueServiceList) {
					List<BluetoothGattCharacteristic> BGCL = BGS
							.getCharacteristics();
					for (BluetoothGattCharacteristic BGC : BGCL) {
						String uuid = BGC.getUuid().toString();
						System.out.println("the characteristic is:" + uuid);

						// Notification needs both the local flag and the descriptor write; the
						// local flag alone does not make the device send changes.
						if (uuid.equals(Service_RX)) {
							mReader = BGC;

							mBluetoothGatt.setCharacteristicNotification(
									mReader, true);

							BluetoothGattDescriptor descriptor = BGC
									.getDescriptor(UUID
											.fromString(CLIENT_CHARACTERISTIC_CONFIG));
							descriptor
									.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

							mBluetoothGatt.writeDescriptor(descriptor);
							System.out.println("1 the help rd-wd is"
									+ mReader + mWriter);
							// Whichever of the read and write characteristics is found second
							// builds the streams. When both UUIDs are equal, the TX branch below
							// completes the pair with this same characteristic.
							if (mWriter != null && mReader != null) {
								mInputStream = new BluetoothBLEInputStream(
										gatt, mReader);
								mOutputStream = new BluetoothBLEOutputStream(
										gatt, mWriter);
								// wake up the thread waiting in connect()
								synchronized (BluetoothBLEHelper.this) {

									BluetoothBLEHelper.this.notify();
								}
							}
						}
						if (uuid.equals(Service_TX)) {

							mWriter = BGC;

							System.out.println("2 the help rd-wd is" + mReader
									+ mWriter);
							if (mWriter != null && mReader != null) {
								mInputStream = new BluetoothBLEInputStream(
										gatt, mReader);
								mOutputStream = new BluetoothBLEOutputStream(
										gatt, mWriter);
								synchronized (BluetoothBLEHelper.this) {

									BluetoothBLEHelper.this.notify();
								}
							}

						}

						if (uuid.equals(Service_CON)) {

							Log.v(TAG, "configure found ");

							mConfig = BGC;
							// The config write is delayed 600 ms and runs on mHandler, outside
							// this callback.
							mHandler.sendEmptyMessageDelayed(1, 600);

							Log.v(TAG, "configure write ");
						}
					}
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

			super.onCharacteristicRead(gatt, characteristic, status);
			Log.e(TAG,"recv = onCharacteristicRead");
			// Read results reach the input stream only on success and only for the read
			// characteristic.
			if(status==BluetoothGatt.GATT_SUCCESS){
				if(Service_RX.equals(characteristic.getUuid().toString())){
					byte[] data = characteristic.getValue();
					Log.e(TAG, "recv =" + Arrays.toString(data));
					mInputStream.injectData(data);
				}
			}

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			// Only changes on the read characteristic are handed to the input stream; all others
			// are ignored.
			if (Service_RX.equals(characteristic.getUuid().toString())) {

				byte[] data = characteristic.getValue();

				Log.e("recv", Arrays.toString(data));

				mInputStream.injectData(data);
			}

		}

	};

	/**
	 * Stops any scan and sends msg_socket_connecting before connecting. It returns true whenever
	 * the adapter and address are set, so callers learn the outcome only from the handler.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		Message msg = mContextHandler.obtainMessage();
		msg.what = BluetoothMessage.msg_socket_connecting;
		msg.arg1 = mDeviceType;
		msg.obj = address;
		mContextHandler.sendMessage(msg);

		boolean bOK = false;

		// For the same address the existing GATT object is asked to reconnect instead of a new one
		// being made.
		if (mBluetoothDeviceAddress != null
				&& address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			Log.d("ACSUtilityService",
					"Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTING;
				bOK = true;
			} else {
				bOK = false;
			}
		} else {

			final BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(address);
			if (device == null) {
				Log.w("ACSUtilityService",
						"Device not found.  Unable to connect.");
				bOK = false;
			}
			// An older GATT object is closed before connectGatt, so only one connection is held at
			// a time.
			if (mBluetoothGatt != null) {
				mBluetoothGatt.close();
				mBluetoothGatt = null;
			}
			// autoConnect false asks for a direct connection attempt to this device.
			mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
			Log.d("ACSUtilityService",
					"Trying to create a new connection.");
			mBluetoothDeviceAddress = address;
			mConnectionState = STATE_CONNECTING;
			bOK = true;
		}
		// The failure message is delayed 100 ms, as is the result message below.
		if (!bOK) {
			Message msg2 = mContextHandler.obtainMessage();
			msg2.what = BluetoothMessage.msg_socket_connect_failed;
			msg2.arg1 = mDeviceType;
			msg2.obj = mBluetoothDeviceAddress;
			mContextHandler.sendMessageDelayed(msg2, 100);
		} else {
			// wait until the read/write characteristics are discovered
			synchronized (this) {
				try {
					// A notify from onServicesDiscovered ends the wait early; otherwise the
					// calling thread is held for the full twenty seconds.
					this.wait(20 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Message msg2 = mContextHandler.obtainMessage();
			// Connected when the streams were built within the wait, and failed otherwise.
			msg2.what = mInputStream != null ? BluetoothMessage.msg_socket_connected
					: BluetoothMessage.msg_socket_connect_failed;
			msg2.arg1 = mDeviceType;
			msg2.obj = mBluetoothDeviceAddress;
			mContextHandler.sendMessageDelayed(msg2, 100);
		}
		return true;
	}

	/**
	 * The reference is cleared after close, so the next connect() builds a new GATT object. A
	 * closed GATT object gives no disconnect callback, so its state is cleared here.
	 */
	public void disconnect() {

		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			mConnectionState = STATE_NONE;
			mWriter = null;
			mReader = null;
			mInputStream = null;
			mOutputStream = null;
		}
	}

	@Override
	public InputStream getInputStream() {
		return mInputStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public int getState() {
		return mConnectionState;
	}

	/**
	 * Per-search selections set by search and read by the GATT callbacks. Service_CON and
	 * Service_CONFIG_STR stay null for types without a config step, so no config write happens for
	 * them.
	 */
	private String Service_Id = null;
	private String Service_TX = null;
	private String Service_RX = null;
	private String Service_CON = null;
	private byte[] Service_CONFIG_STR = null;
}
