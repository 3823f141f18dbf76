package com.sellarel.mcloud.background.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the classic Bluetooth ID card reader ("CVR-100B", already bonded) with a card on
 * it: it answers the find, select and read frames (idcard/IDCardProtocal) with the reader's
 * frames, the card's text fields given by the caller. It can refuse find or select.
 */
public class IdCardReader extends ClassicBtStandIn {

	public static final String ADDRESS = "00:11:22:33:44:64";
	public static final int REFUSE_FIND = 1, REFUSE_SELECT = 2;

	/** Character widths of the card's text fields, from the name to the end. */
	private static final int[] WIDTHS = { 15, 1, 2, 8, 35, 18, 15, 8, 8, 18 };

	/** 0, REFUSE_FIND or REFUSE_SELECT. */
	public volatile int refuse;
	private final String[] mFields;

	/** The card's fields in order: name, sex code, nation code, birthday, address, id number. */
	public IdCardReader(String... fields) {
		super("CVR-100B", ADDRESS);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		mFields = fields;
		start();
	}

	/** A reader frame: head, length, status word (00 00 status), the body, check. */
	public static byte[] frame(int length, int status, byte[] body) {
		byte[] frame = new byte[7 + length];
		frame[0] = frame[1] = frame[2] = (byte) 0xAA;
		frame[3] = (byte) 0x96;
		frame[4] = 0x69;
		frame[5] = (byte) (length >> 8);
		frame[6] = (byte) length;
		frame[9] = (byte) status;
		System.arraycopy(body, 0, frame, 10, body.length);
		for (int i = 5; i < frame.length - 1; i++) {
			frame[frame.length - 1] ^= frame[i];
		}
		return frame;
	}

	/** The read answer: text length 256, photo length 1024, the text, a blank photo. */
	public static byte[] readFrame(String... fields) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < WIDTHS.length; i++) {
			text.append(String.format("%-" + WIDTHS[i] + "s", i < fields.length ? fields[i] : ""));
		}
		byte[] body = new byte[4 + 256];
		body[0] = 1;
		body[2] = 4;
		byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(bytes, 0, body, 4, bytes.length);
		return frame(0x508, 0x90, body);
	}

	@Override
	protected void answer(byte[] request) throws IOException {
		// Host commands are 10 bytes: head, length 3, command and parameter at 7 and 8, check.
		for (int i = 7; i + 1 < request.length; i += 10) {
			if (request[i] == 0x20 && request[i + 1] == 1) {
				send(refuse == REFUSE_FIND ? frame(4, 0x80, new byte[0]) : frame(8, 0x9F, new byte[4]));
			} else if (request[i] == 0x20) {
				send(frame(12, refuse == REFUSE_SELECT ? 0x81 : 0x90, new byte[8]));
			} else if (request[i] == 0x30) {
				send(readFrame(mFields));
			}
		}
	}
}
