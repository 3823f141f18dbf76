/*
 * Frames requests for the urine analyser and splits its byte stream into replies. pack builds the
 * payload per command and packageData adds the head, length and check. unpack keeps partial input
 * in recData between calls, with lastPos counting the buffered bytes, so one instance must serve
 * one connection. isValid matches a reply to its request by command number alone.
 */
package com.sellarel.mcloud.background.urine;

import com.sellarel.mcloud.background.abHelper.IProtocal;
import com.sellarel.mcloud.background.abHelper.Reply;
import com.sellarel.mcloud.background.abHelper.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The urine analyser's frames, both ways: the head AA 55, the command, the payload length, the
 * payload and a check byte (the low byte of the sum of command, length and payload).
 * Commands: 1 device info (the reply's payload is the device id), 2 start (acknowledged with an
 * empty payload, the strip's results follow as text in a second frame), 3 set the time (payload
 * yy MM dd HH mm ss).
 */
public class UrineProtocal implements IProtocal {

	/**
	 * Holds bytes not yet part of a whole frame; 1024 bytes is the most one call can add.
	 */
	private byte[] recData = new byte[1024];
	private int lastPos = 0;

	@Override
	public byte[] pack(Request request) {
		byte[] payload = null;
		switch (request.command) {
		case 1:
		case 2:
			payload = new byte[0];
			break;
		case 3:
			Calendar now = Calendar.getInstance();
			// Calendar months start at 0, hence the +1; the year is sent as its offset from 2000.
			payload = new byte[] { (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
					(byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
					(byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND) };
			break;
		default:
			// An unknown command produces no frame.
			return null;
		}
		return packageData(request.command, payload);
	}

	public static byte[] packageData(int command, byte[] payload) {
		byte[] frame = new byte[payload.length + 5];
		frame[0] = (byte) 0xAA;
		frame[1] = 0x55;
		frame[2] = (byte) command;
		frame[3] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 4, payload.length);
		// Command 1 gives AA 55 01 00 01: the check covers command, length and the empty payload.
		frame[frame.length - 1] = check(frame, 2, payload.length + 2);
		return frame;
	}

	private static byte check(byte[] buffer, int start, int len) {
		int sum = 0;
		for (int i = start; i < start + len; i++) {
			sum += buffer[i] & 0xff;
		}
		return (byte) sum;
	}

	/**
	 * Bytes are buffered until a whole frame has arrived; every whole frame in the buffer gives a
	 * reply, and one whose check fails is dropped.
	 */
	@Override
	public Reply[] unpack(int command, byte[] buffer) {
		if (buffer == null) {
			return null;
		}
		// New bytes that do not fit after the buffered ones clear the buffer first, losing any
		// partial frame; a chunk over 1024 bytes on its own gives null.
		if (buffer.length > recData.length - lastPos) {
			Arrays.fill(recData, (byte) 0);
			lastPos = 0;
			if (buffer.length > recData.length)
				return null;
		}
		System.arraycopy(buffer, 0, recData, lastPos, buffer.length);
		lastPos += buffer.length;

		ArrayList<Reply> replies = new ArrayList<Reply>();
		int head;
		// head + 4 <= lastPos makes sure the length byte at head + 3 has arrived.
		while ((head = findHead(recData, lastPos)) >= 0 && head + 4 <= lastPos) {
			int len = recData[head + 3] & 0xff;
			// For AA 55 01 02 12 34 49 the length is 2, so end is 7 and the check is 01 + 02 + 12
			// + 34 = 49.
			int end = head + len + 5;
			if (end > lastPos) {
				break;
			}
			if (check(recData, head + 2, len + 2) == recData[end - 1]) {
				Reply reply = new Reply();
				reply.command = recData[head + 2];
				reply.status = 0;
				reply.detail = len == 0 ? null : Arrays.copyOfRange(recData, head + 4, head + 4 + len);
				replies.add(reply);
			}
			// Bytes before the head go together with the frame, and a frame with a bad check is
			// discarded the same way; bytes with no head stay buffered.
			lastPos -= end;
			System.arraycopy(recData, end, recData, 0, lastPos);
		}
		return replies.isEmpty() ? null : replies.toArray(new Reply[0]);
	}

	private static int findHead(byte[] buffer, int len) {
		for (int i = 0; i + 1 < len; i++) {
			if (buffer[i] == (byte) 0xAA && buffer[i + 1] == 0x55) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getExpiration(int command) {
		// Start (2) waits 5000 ms, every other command 3000 ms.
		return command == 2 ? 5000 : 3000;
	}

	@Override
	public boolean isValid(int sendCommand, int recvCommand) {
		return sendCommand == recvCommand;
	}
}
