/*
 * Plugs a simulated glucose meter into the audio jack and checks the text replies of command 2 for
 * a normal reading and for readings above and below the meter's range.
 */
package com.sellarel.mcloud.background.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.standin.AudioJackMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BloodSugarTest {

	@Test
	public void glucoseMeterGivesItsResults() throws Exception {
		ExampleClient client = new ExampleClient();
		AudioJackMeter meter = new AudioJackMeter(AudioJackMeter.GLUCOSE_METER, new byte[] {0x0a, 0x1b});
		client.send(BluetoothMessage.msg_open, 4, 0, null);
		// Lets the open be handled before the plug, so the worker sees the meter arrive.
		client.run(200);
		meter.plug(true);
		assertNotNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connected, 5000));

		// The second and third arguments appear in each reply as the voltage and the temperature.
		meter.measure(6.0, 30.0, 25);
		meter.measure(40, 30.0, 25);
		meter.measure(0.5, 30.0, 25);
		client.run(1000);
		List<Object> details = new ArrayList<Object>();
		for (Message reply : client.replies) {
			// Only command 2 replies from device 4 are kept, in arrival order, so the list matches
			// the three measurements in turn.
			if (reply.what == BluetoothMessage.msg_reply && reply.arg1 == 4 && reply.arg2 == 2) {
				details.add(((Map<?, ?>) reply.obj).get("detail"));
			}
		}
		assertEquals(Arrays.asList("6.0mmol/L\t电压:30.0mV\t温度:25℃", "血糖值过高\t电压:30.0mV\t温度:25℃",
				"血糖值过低\t电压:30.0mV\t温度:25℃"), details);
	}
}
