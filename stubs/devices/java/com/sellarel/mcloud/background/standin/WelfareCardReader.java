package com.sellarel.mcloud.background.standin;

import java.io.IOException;

/**
 * Stands in for the classic Bluetooth welfare card reader ("Sellarel…") with a card on it: it
 * answers the commands of welfarecard/WelfareProtocal with the reader's frames, the ID file and
 * the welfare file given by the caller (text, under 120 bytes each).
 */
public class WelfareCardReader extends ClassicBtStandIn {

	public static final String ADDRESS = "00:11:22:33:44:65";

	private final String mIdFile;
	private final String mWelfareFile;

	public WelfareCardReader(String idFile, String welfareFile) {
		super("Sellarel-W1", ADDRESS);
		mIdFile = idFile;
		mWelfareFile = welfareFile;
		start();
	}

	/** A reader frame: 02 00, the body's length, the body, its XOR check, 03. */
	public static byte[] frame(byte... body) {
		byte[] frame = new byte[body.length + 5];
		frame[0] = 0x02;
		frame[2] = (byte) body.length;
		System.arraycopy(body, 0, frame, 3, body.length);
		for (byte b : body) {
			frame[frame.length - 2] ^= b;
		}
		frame[frame.length - 1] = 0x03;
		return frame;
	}

	/** The short form: 00 00 F9 and the card's status 90 00. */
	public static byte[] ok() {
		return frame(new byte[] { 0, 0, (byte) 0xF9, (byte) 0x90, 0 });
	}

	/** The long form: 00 00 F9, a record (tag, length, data), then 90 00. */
	public static byte[] record(int tag, String data) {
		byte[] bytes = data.getBytes();
		byte[] body = new byte[bytes.length + 7];
		body[2] = (byte) 0xF9;
		body[3] = (byte) tag;
		body[4] = (byte) bytes.length;
		System.arraycopy(bytes, 0, body, 5, bytes.length);
		body[body.length - 2] = (byte) 0x90;
		return frame(body);
	}

	@Override
	protected void answer(byte[] request) throws IOException {
		// Power on and selects are acknowledged; a read (B2 at 7) gives the file by its record (8).
		if (request.length > 8 && request[7] == (byte) 0xB2) {
			send(request[8] == 0 ? record(1, mIdFile) : record(request[8], mWelfareFile));
		} else {
			send(ok());
		}
	}
}
