/*
 * Drives the audio-jack worker against a simulated thermometer that ignores a set number of
 * requests. It times the open's retry and the failure reported after repeated silence, and checks
 * that the music volume set before the session is restored.
 */
package com.sellarel.mcloud.background.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.AudioManager;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.example.ExampleClient;
import com.sellarel.mcloud.background.standin.AudioJackMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioWorkerTest {

	@Test
	public void unansweredRequestIsResentTwiceThenReportedAsFailed() throws Exception {
		ExampleClient client = new ExampleClient();
		AudioJackMeter meter = new AudioJackMeter(AudioJackMeter.THERMOMETER, new byte[] {1});
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// A known volume of 3 is set so the test can tell it was restored after the session.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		meter.plug(true);
		meter.deaf = 1; // the first request times out after 4 s and is resent
		client.send(BluetoothMessage.msg_open, 3, 0, null);
		// There is no connect within 3 s while the first request waits, then one within the next 3
		// s after its resend; the second waitFor also counts replies that arrived during the
		// first.
		assertNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connected, 3000));
		assertNotNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_connected, 3000));

		// after an answer, a failure is reported as a disconnect
		meter.deaf = 3;
		client.send(BluetoothMessage.msg_send, 3, 1, null);
		// With three ignored sends there is no disconnect in the first 11 s, then one arrives
		// within the next 3 s.
		assertNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_disconnected, 11000));
		assertNotNull(client.waitFor(BluetoothMessage.msg_status, BluetoothMessage.msg_socket_disconnected, 3000));
		// the session ended with no result: the user's volume is back
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
