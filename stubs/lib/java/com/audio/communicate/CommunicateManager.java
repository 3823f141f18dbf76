// Stand-in for the unavailable com.audio library: holds the packet callback type.
package com.audio.communicate;

import com.audio.common.AudioDataPacketInfo;

public class CommunicateManager {

	/** Receives each decoded packet, on the recording thread. */
	public interface DataAnalyzeCallback {
		void dataAnalyze(AudioDataPacketInfo data);
	}
}
