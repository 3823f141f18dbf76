/*
 * Runs an Android client of MMeasureService inside one Robolectric test. The constructor builds
 * and binds the service, and send posts a request whose replyTo is the client's own Messenger. The
 * main-looper handler stores a copy of every reply in replies. run and waitFor advance time in
 * fixed slices through step, which idles the paused main looper and then sleeps, so queued replies
 * are delivered while the service's worker threads make real progress. waitFor scans replies from
 * the first one ever received, so a reply that arrived before the call still matches.
 */
package com.sellarel.mcloud.background.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sellarel.mcloud.background.MMeasureService;
import com.sellarel.mcloud.background.util.IOUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client app of MMeasureService, hosted by Robolectric: it binds the service, sends requests
 * with itself as replyTo, and keeps (and may print) every reply. Robolectric's main looper is
 * paused, so waiting means idling it in step with the real time the worker threads use.
 */
public class ExampleClient {

	/**
	 * Length of one time slice; run and waitFor count time only in whole slices, so run(120) takes
	 * three slices (spent 0, 50, 100).
	 */
	private static final long SLICE_MS = 50;

	/**
	 * Written by the main-looper handler and read by tests; waitFor holds the list's lock while
	 * indexing it, as a synchronized list needs for a multi-step walk.
	 */
	public final List<Message> replies = Collections.synchronizedList(new ArrayList<Message>());
	public boolean print = false;

	public final MMeasureService service;
	private final Messenger mService;
	private final Messenger mClient = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (print) {
				System.out.println("reply what=" + msg.what + " arg1=" + msg.arg1 + " arg2=" + msg.arg2 + " obj=" + shown(msg.obj));
			}
			// The looper recycles msg once this returns, so only a copy can be kept.
			replies.add(Message.obtain(msg));
		}
	});

	public ExampleClient() {
		// The phone Robolectric hosts has BLE, as the phones this service runs on do.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		service = Robolectric.buildService(MMeasureService.class).create().get();
		mService = new Messenger(service.onBind(new Intent()));
	}

	/**
	 * A detail that came as bytes is printed as the text it carries, or in hex when it is binary
	 * (the Holter recorder's pages).
	 */
	private static Object shown(Object obj) {
		if (obj instanceof Map && ((Map<?, ?>) obj).get("detail") instanceof byte[]) {
			Map<Object, Object> copy = new HashMap<Object, Object>((Map<?, ?>) obj);
			byte[] detail = (byte[]) copy.get("detail");
			String text = new String(detail);
			// In Java \p{Print} covers only printable ASCII, so text with any other character is
			// shown as hex as well.
			copy.put("detail", text.matches("[\\p{Print}\\t]*") ? text : IOUtils.bytesToHexString(detail));
			return copy;
		}
		return obj;
	}

	public void send(int what, int device, int arg2, Object obj) throws RemoteException {
		Message msg = Message.obtain(null, what, device, arg2, obj);
		msg.replyTo = mClient;
		mService.send(msg);
	}

	/**
	 * Idles the main looper for about the given time.
	 */
	public void run(long millis) throws InterruptedException {
		for (long spent = 0; spent < millis; spent += SLICE_MS) {
			step();
		}
	}

	/**
	 * Runs until a reply with this what and arg2 arrives (arg2 -1 takes any), at most the given
	 * time; returns it, or null.
	 */
	public Message waitFor(int what, int arg2, long millis) throws InterruptedException {
		int seen = 0;
		// There is one check more than there are slices: 1000 ms gives 21 passes, each checking
		// new replies and then stepping, and seen stops any reply from being scanned twice.
		for (long spent = 0; spent <= millis; spent += SLICE_MS) {
			synchronized (replies) {
				for (; seen < replies.size(); seen++) {
					Message msg = replies.get(seen);
					if (msg.what == what && (arg2 == -1 || msg.arg2 == arg2)) {
						return msg;
					}
				}
			}
			step();
		}
		return null;
	}

	private void step() throws InterruptedException {
		// The fake clock moves first so messages due in this slice are dispatched, then the real
		// sleep lets threads on real time catch up.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(SLICE_MS));
		Thread.sleep(SLICE_MS);
	}
}
