// Stand-in for the unavailable com.audio library: one decoded packet from the audio device.
package com.audio.common;

public class AudioDataPacketInfo {
	public int packetInfo;
	public int function;
	public int status;
	/** Payload bytes, each 0..255. */
	public short[] data = new short[0];
}
