/*
 * Sends bytes to a peripheral by setting the whole characteristic value to the written slice and
 * starting one GATT write; a write the stack refuses to start surfaces as IOException.
 */
package com.sellarel.mcloud.background.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Each write goes out as one write of the GATT characteristic.
 */
public class BluetoothBLEOutputStream extends OutputStream {

	private final BluetoothGatt mGatt;
	private final BluetoothGattCharacteristic mCharacteristic;

	public BluetoothBLEOutputStream(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		mGatt = gatt;
		mCharacteristic = characteristic;
	}

	@Override
	public void write(int b) throws IOException {
		// A single byte becomes a one-byte characteristic write.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] buffer, int offset, int len) throws IOException {
		// Only buffer[offset, offset + len) is copied, since the characteristic takes its value as
		// a whole array.
		mCharacteristic.setValue(Arrays.copyOfRange(buffer, offset, offset + len));
		if (!mGatt.writeCharacteristic(mCharacteristic)) {
			throw new IOException("characteristic write failed");
		}
	}
}
