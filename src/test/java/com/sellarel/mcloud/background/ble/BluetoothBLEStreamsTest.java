/*
 * Checks the two BLE stream adapters without a device. The input stream is fed notification
 * payloads through injectData and reads them back as one continuous queue. The output stream gets
 * a Robolectric-shadowed GATT connection and a writable characteristic, so each write can be
 * inspected through the shadow and a failed write can be forced.
 */
package com.sellarel.mcloud.background.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBLEStreamsTest {

	@Test
	public void inputQueuesNotificationsForTheReceiveThread() throws Exception {
		// Null constructor arguments are enough here, since only injected data is read.
		BluetoothBLEInputStream in = new BluetoothBLEInputStream(null, null);
		in.injectData(new byte[] { 1, 2, 3 });
		// A null payload adds nothing: available counts only the 3 + 1 bytes of the other two
		// injections.
		in.injectData(null);
		in.injectData(new byte[] { (byte) 0xF4 });
		assertEquals(4, in.available());

		byte[] buffer = new byte[3];
		assertEquals(3, in.read(buffer));
		assertArrayEquals(new byte[] { 1, 2, 3 }, buffer);
		// Only one byte is left, so read returns 1 though 3 were asked for.
		assertEquals(1, in.read(buffer, 0, 3));
		assertEquals((byte) 0xF4, buffer[0]);
		assertEquals(0, in.available());
	}

	@Test
	public void outputWritesEachBufferOnceAndFailsWithTheWrite() throws Exception {
		BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
				.connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
				});
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.randomUUID(),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(tx);
		BluetoothBLEOutputStream out = new BluetoothBLEOutputStream(gatt, tx);

		// Offset 1 and length 3 select 1, 2, 3, and neither surrounding 9 may reach the
		// characteristic write.
		out.write(new byte[] { 9, 1, 2, 3, 9 }, 1, 3);
		assertArrayEquals(new byte[] { 1, 2, 3 }, shadowOf(gatt).getLatestWrittenBytes());
		// From here the shadow reports every characteristic write as failed, so even a one-byte
		// write must surface as IOException.
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
		assertThrows(IOException.class, () -> out.write(4));
	}
}
