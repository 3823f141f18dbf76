/*
 * Drives the service by hand as a JUnit test under NativeRunner. It reads the device number, run
 * time and options from system properties, sends status and open, then follows the device's own
 * script of waits and commands before idling so that replies print. Every step after open runs
 * only if the reply it waits for arrives in time, so a silent device still gets the status, the
 * open and the final idle.
 */
package com.sellarel.mcloud.background.example;

import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.ecg.EcgProtocal;
import com.sellarel.mcloud.background.standin.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;

/**
 * The start: binds the service as an app would, asks the status of the device given by
 * -Ddevice (a BFactory device number), opens it and prints every reply for -Dseconds. With
 * -Dstandin=true the device's stand-in from stubs/devices answers.
 */
@RunWith(NativeRunner.class)
public class StartClient {

	@Test
	public void start() throws Exception {
		// Defaults to device 1 when -Ddevice is absent or not a number.
		int device = Integer.getInteger("device", 1);
		ExampleClient client = new ExampleClient();
		client.print = true;
		if (Boolean.getBoolean("standin")) {
			// The simulated device is put in place before the status and open requests reach the
			// service.
			StandIns.install(device);
		}
		client.send(BluetoothMessage.msg_get_status, device, 0, null);
		// -Dbt2=true opens blood pressure over classic Bluetooth.
		client.send(BluetoothMessage.msg_open, device, Boolean.getBoolean("bt2") ? 1 : 0, null);
		if (device == 1 || device == 2 || device == 3 || device == 5 || device == 7 || device >= 100) {
			// these measure on command 2 (start), the card readers begin with 1 (find the ID card;
			// reader on), sent once the device is connected
			if (client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connected, 20000) != null) {
				client.send(BluetoothMessage.msg_send, device, device >= 100 ? 1 : 2, null);
			}
		}
		if (device == 101) {
			// then the ID file (2, replied last as 104) and the welfare file (5)
			if (client.waitFor(BluetoothMessage.msg_reply, 1, 10000) != null) {
				client.send(BluetoothMessage.msg_send, device, 2, null);
			}
			if (client.waitFor(BluetoothMessage.msg_reply, 104, 10000) != null) {
				client.send(BluetoothMessage.msg_send, device, 5, null);
			}
		}
		if (device == 6) {
			// the Holter recorder is found but not opened: open it by its address, then list its records
			Message found = client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_device_detected, 10000);
			if (found != null) {
				// The detail of the detection status is handed back as the open's object, so the
				// service opens that exact recorder.
				client.send(BluetoothMessage.msg_open, device, 0, ((Map<?, ?>) found.obj).get("detail"));
			}
			if (client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connected, 10000) != null) {
				HashMap<String, Object> list = new HashMap<String, Object>();
				// Two zero bytes are the browse payload, and the relay command also goes in the
				// map.
				list.put("data", new byte[2]);
				list.put("relay", (int) EcgProtocal.CMD.FILE_BROWSE);
				client.send(BluetoothMessage.msg_relay_send, device, EcgProtocal.CMD.FILE_BROWSE, list);
			}
		}
		if (device == 5) {
			// the fetal heart probe records to MP3 after the first rate, and stops at the end
			client.run(5000);
			client.send(BluetoothMessage.msg_send, device, 7, null);
		}
		// Seconds times 1000L is computed in long, so a large -Dseconds does not wrap; the default
		// 25 gives 25000 ms.
		client.run(Integer.getInteger("seconds", 25) * 1000L);
		if (device == 5) {
			// The closing command goes after the idle, with one more second left for its replies
			// to print.
			client.send(BluetoothMessage.msg_send, device, 3, null);
			client.run(1000);
		}
	}
}
