/*
 * Wraps a BluetoothDevice and calls its channel-taking socket factories by reflection, looked up
 * by name on BluetoothDevice with a single int parameter.
 */
package com.sellarel.mcloud.background.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A BluetoothDevice with the hidden socket calls on a fixed RFCOMM channel.
 */
public class ImprovedBluetoothDevice {

	private final BluetoothDevice mDevice;

	public ImprovedBluetoothDevice(BluetoothDevice device) {
		mDevice = device;
	}

	public BluetoothSocket createRfcommSocket(int channel) throws Exception {
		return invoke("createRfcommSocket", channel);
	}

	public BluetoothSocket createInsecureRfcommSocket(int channel) throws Exception {
		return invoke("createInsecureRfcommSocket", channel);
	}

	private BluetoothSocket invoke(String name, int channel) throws Exception {
		// getMethod throws NoSuchMethodException when the platform has no such public method.
		Method method = BluetoothDevice.class.getMethod(name, int.class);
		try {
			return (BluetoothSocket) method.invoke(mDevice, channel);
		} catch (InvocationTargetException tex) {
			if (tex.getCause() instanceof Exception) {
				throw (Exception) tex.getCause();
			}
			throw tex;
		}
	}
}
