/*
 * Reads the Messages an ExampleClient has collected in its replies list and drives the client
 * until a condition holds. details and statuses filter that list while holding its monitor. Both
 * forms of await poll those views through until, which alternates a check with 100 ms of client
 * running.
 */
package com.sellarel.mcloud.background.bt;

import android.os.Message;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.example.ExampleClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Test helper: waits on and reads a client's answers. */
public class Replies {

	/** Details of the msg_reply answers for this command so far. */
	public static List<Object> details(ExampleClient client, int command) {
		List<Object> details = new ArrayList<Object>();
		synchronized (client.replies) {
			for (Message msg : client.replies) {
				// Replies carry their command in arg2 and a map in obj, and only the map's detail
				// entry is collected.
				if (msg.what == BluetoothMessage.msg_reply && msg.arg2 == command) {
					details.add(((Map<?, ?>) msg.obj).get("detail"));
				}
			}
		}
		return details;
	}

	/** The msg_status codes the client got, in order. */
	public static List<Integer> statuses(ExampleClient client) {
		List<Integer> codes = new ArrayList<Integer>();
		synchronized (client.replies) {
			for (Message msg : client.replies) {
				if (msg.what == BluetoothMessage.msg_status) {
					// Status messages carry their code in arg2, and arg1 is not collected.
					codes.add(msg.arg2);
				}
			}
		}
		return codes;
	}

	/** Runs the client until count msg_reply answers for the command carry this detail. */
	public static boolean await(ExampleClient client, int command, String detail, int count, long millis)
			throws InterruptedException {
		// Counting equal details instead of testing contains lets a caller wait for a second
		// identical answer, as a repeated measurement gives.
		return until(client, () -> Collections.frequency(details(client, command), detail) >= count, millis);
	}

	/** Sends a request, then runs the client until one more msg_status with this code comes. */
	public static boolean await(ExampleClient client, int what, int device, int arg2, Object obj, int status)
			throws Exception {
		// The count taken before sending means a status left over from an earlier open cannot end
		// the wait at once.
		int before = Collections.frequency(statuses(client), status);
		client.send(what, device, arg2, obj);
		return until(client, () -> Collections.frequency(statuses(client), status) > before, 20000);
	}

	private static boolean until(ExampleClient client, BooleanSupplier done, long millis) throws InterruptedException {
		// With millis 5000 the loop checks and then runs 51 times, 5.1 s of running, and the state
		// after the last run is never checked. With millis 0 it still checks once and runs once.
		for (long spent = 0; spent <= millis; spent += 100) {
			if (done.getAsBoolean()) {
				return true;
			}
			client.run(100);
		}
		return false;
	}
}
