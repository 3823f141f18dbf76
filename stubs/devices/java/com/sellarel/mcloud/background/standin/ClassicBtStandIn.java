package com.sellarel.mcloud.background.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.sellarel.mcloud.background.util.BluetoothUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stands in for a classic Bluetooth device and the radio around it: with the adapter on, it
 * answers a discovery with its named device and serves the RFCOMM socket the service connects,
 * handing the bytes the service writes to answer(). Subclasses give the device's answers.
 */
public abstract class ClassicBtStandIn implements Runnable {

	public final BluetoothDevice device;
	private volatile BluetoothSocket mSocket;
	private volatile boolean mFailConnect;

	protected ClassicBtStandIn(String name, String address) {
		device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
	}

	protected void start() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Thread thread = new Thread(this, "stand-in " + device.getAddress());
		thread.setDaemon(true);
		thread.start();
	}

	/** While set, the service's connects fail. */
	public void failConnect(boolean fail) {
		mFailConnect = fail;
		mSocket = null;
	}

	/** The device drops the link. */
	public void drop() throws IOException {
		mSocket.close();
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	}

	/** Bytes the service wrote, as they came. */
	protected abstract void answer(byte[] request) throws IOException;

	/** Called between reads, some 50 times a second, while the link is up. */
	protected void idle() throws IOException {
	}

	/** Called when the link has ended. */
	protected void ended() {
	}

	protected void send(byte[] bytes) throws IOException {
		shadowOf(mSocket).getInputStreamFeeder().write(bytes);
	}

	@Override
	public void run() {
		boolean discovering = false;
		boolean served = false;
		while (true) {
			try {
				if (BluetoothAdapter.getDefaultAdapter().isDiscovering() != discovering) {
					discovering = !discovering;
					broadcast(discovering ? BluetoothAdapter.ACTION_DISCOVERY_STARTED : BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					if (discovering) {
						broadcast(BluetoothDevice.ACTION_FOUND);
					}
				}
				BluetoothSocket socket = mSocket;
				if (socket == null) {
					// Robolectric hands every connect the same socket until it is reset.
					ShadowBluetoothDevice.reset();
					socket = device.createRfcommSocketToServiceRecord(BluetoothUtils.PRIVATE_UUID);
					if (mFailConnect) {
						socket.close();
					}
					served = false;
					mSocket = socket;
				} else if (socket.isConnected()) {
					served = true;
					InputStream in = shadowOf(socket).getOutputStreamSink();
					if (in.available() > 0) {
						byte[] request = new byte[in.available()];
						answer(Arrays.copyOf(request, in.read(request)));
					}
					idle();
				} else if (served) {
					mSocket = null;
					ended();
				}
				Thread.sleep(20);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void broadcast(String action) {
		// Every broadcast carries only EXTRA_DEVICE. The system's ACTION_FOUND also always carries
		// EXTRA_CLASS, which this stub leaves out.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}
}
