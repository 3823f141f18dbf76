package com.sellarel.mcloud.background.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the radio of a BLE measuring device, on Robolectric's shadows: it answers each LE
 * scan with its named device, takes the GATT connection, offers one service (TX, RX with its
 * client configuration descriptor, and a configuration characteristic where the device has one),
 * hands what the phone writes to TX to the device (the subclass) and notifies RX with the
 * device's frames, 20 bytes at a time, once the phone has enabled notifications.
 */
public abstract class BlePeripheral {

	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final int PACKET = 20;

	private final Handler mRadio = new Handler(Looper.getMainLooper());
	private final Set<BluetoothAdapter.LeScanCallback> mAnswered = new HashSet<>();
	private final String mAddress;
	private final BluetoothDevice mDevice;
	private final BluetoothGattService mService;
	private final BluetoothGattCharacteristic mTx;
	private final BluetoothGattCharacteristic mRx;
	private volatile BluetoothGatt mGatt;
	private BluetoothGattCallback mPhone;

	/**
	 * The UUIDs as text; tx may equal rx (one characteristic both ways); config may be null.
	 */
	protected BlePeripheral(String name, String address, String service, String tx, String rx, String config) {
		mAddress = address;
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(mDevice).setName(name);
		mService = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int both = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		mRx = characteristic(rx, both);
		mRx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		mTx = tx.equals(rx) ? mRx : characteristic(tx, both);
		if (config != null) {
			characteristic(config, BluetoothGattCharacteristic.PROPERTY_WRITE);
		}
	}

	private BluetoothGattCharacteristic characteristic(String uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		mService.addCharacteristic(c);
		return c;
	}

	/**
	 * Switches the device on: it answers LE scans while no phone's GATT is open.
	 */
	public void install() {
		shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
			mGatt = gatt;
			mPhone = shadowOf(gatt).getGattCallback();
			shadowOf(gatt).setGattCallback(new Tap());
			shadowOf(gatt).addDiscoverableService(mService);
			mRadio.postDelayed(() -> shadowOf(gatt).notifyConnection(mAddress), 100);
		});
		advertise();
	}

	private void advertise() {
		ArrayList<BluetoothAdapter.LeScanCallback> scans = new ArrayList<>(
				shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
		mAnswered.retainAll(scans);
		boolean linked = mGatt != null && !shadowOf(mGatt).isClosed();
		for (BluetoothAdapter.LeScanCallback scan : scans) {
			if (!linked && mAnswered.add(scan)) {
				// The scan record passed is empty and the RSSI is fixed at -60. A real device's
				// onLeScan brings its advertisement record, so anything parsed from that record is
				// absent here.
				scan.onLeScan(mDevice, -60, new byte[0]);
			}
		}
		mRadio.postDelayed(this::advertise, 100);
	}

	/**
	 * Drops the GATT link, as a device switched off or gone out of range does.
	 */
	public void drop() {
		shadowOf(mGatt).notifyDisconnection(mAddress);
	}

	/**
	 * A frame the phone wrote to TX.
	 */
	protected abstract void onWrite(byte[] frame);

	/**
	 * Notifies RX with the frame after the given time.
	 */
	protected void send(byte[] frame, long delayMs) {
		for (int i = 0; i < frame.length; i += PACKET) {
			byte[] packet = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + PACKET));
			mRadio.postDelayed(() -> {
				byte[] enabled = mRx.getDescriptor(CLIENT_CONFIG).getValue();
				if (Arrays.equals(enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
					mRx.setValue(packet);
					mPhone.onCharacteristicChanged(mGatt, mRx);
				}
			}, delayMs);
		}
	}

	/**
	 * Passes the link's events on to the phone's callback, taking the TX writes on the way.
	 */
	private class Tap extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			mPhone.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			mPhone.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mPhone.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			if (c == mTx) {
				onWrite(c.getValue().clone());
			}
			mPhone.onCharacteristicWrite(gatt, c, status);
		}
	}
}
