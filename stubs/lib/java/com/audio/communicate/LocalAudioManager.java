// Stand-in for the unavailable com.audio library: switches the microphone on.
package com.audio.communicate;

import android.content.Context;
import android.media.AudioManager;

public class LocalAudioManager {
	private static final LocalAudioManager sInstance = new LocalAudioManager();
	private volatile AudioManager mAudioManager;

	public static LocalAudioManager getInstance() {
		return sInstance;
	}

	/** Set by AudioCommunicater; before that setMicrophoneOn does nothing. */
	void setContext(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/** Unmutes the microphone. */
	public void setMicrophoneOn() {
		AudioManager am = mAudioManager;
		if (am != null) {
			am.setMicrophoneMute(false);
		}
	}
}
