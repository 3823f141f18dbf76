/*
 * Treats a wired headset as a device that can be discovered. init records the current music
 * volume, registers a receiver for headset plug broadcasts, takes audio focus and asks music
 * playback to pause. search reports the headset at once if it is already plugged in. Later plug
 * and unplug broadcasts report it as found or disconnected through the result handler and switch
 * the audio mode to match. The device number sent with each message comes from the last search
 * call, so it is 0 until search has run. uninit unregisters the receiver and gives the audio focus
 * back.
 */
package com.sellarel.mcloud.background.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.IDiscovery;

public class AudioDiscovery implements IDiscovery {

	private Handler mResultNotifier;
	private Context mContext;
	public static final String TAG = null;
	private MyOnAudioFocusChangeListener mFocusListener = new MyOnAudioFocusChangeListener();
	private AudioManager mLocalAudioManager;
	private AudioReceiver mAudioReceiver;
	private int mDeviceType;
	/**
	 * Music stream volume read in init; setAudioNormal restores it after an unplug.
	 */
	private int mLastVolume;

	public AudioDiscovery(Handler handler) {
		this.mResultNotifier = handler;
	}

	@Override
	public int init(Context context) {
		mLocalAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		mLastVolume = mLocalAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The null check means repeated init calls register the receiver only once. The context is
		// stored only on that first call, and stopMusic needs it to send its broadcast.
		if (mAudioReceiver == null) {
			mAudioReceiver = new AudioReceiver();
			IntentFilter discoveryFilter = new IntentFilter();
			discoveryFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			context.registerReceiver(mAudioReceiver, discoveryFilter);

			this.mContext = context;

			stopMusic();
		}
		return 0;
	}

	@Override
	public boolean isProbable(String addr) {
		// Never claims any address.
		return false;
	}

	@Override
	public int search(DeviceType type, String filter) {
		mDeviceType = BFactory.getDeviceNum(type);
		// Reports a headset that is already plugged in without waiting for a plug broadcast.
		if (mLocalAudioManager.isWiredHeadsetOn()) {
			onPluged();
		}
		return 0;
	}

	@Override
	public int cancel() {
		return 0;
	}

	@Override
	public int uninit(Context context) {
		// Audio focus is only abandoned when a receiver was registered, so a second uninit does
		// nothing.
		if (mAudioReceiver != null) {
			context.unregisterReceiver(mAudioReceiver);
			mAudioReceiver = null;

			resumeMusic();
		}
		return 0;
	}

	public void setAudioNormal() {

		mLocalAudioManager.setMode(AudioManager.MODE_NORMAL);
		mLocalAudioManager.setSpeakerphoneOn(false);
		mLocalAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				mLastVolume, AudioManager.FLAG_PLAY_SOUND);
	}

	public void setAudioSpeaker() {
		// Communication mode with the speakerphone on routes audio to the loudspeaker.
		mLocalAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		mLocalAudioManager.setSpeakerphoneOn(true);
	}

	public void setAudioHeadSet() {
		mLocalAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		mLocalAudioManager.setSpeakerphoneOn(false);
	}

	private void stopMusic() {
		mLocalAudioManager.requestAudioFocus(mFocusListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		Intent freshIntent = new Intent();// 给远程的服务发送广播
		freshIntent.setAction("com.android.music.musicservicecommand.pause");
		freshIntent.putExtra("command", "pause");
		mContext.sendBroadcast(freshIntent);
	}

	private void resumeMusic() {
		mLocalAudioManager.abandonAudioFocus(mFocusListener);
	}

	private class MyOnAudioFocusChangeListener implements
			AudioManager.OnAudioFocusChangeListener {
		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.i(TAG, "focusChange=" + focusChange);
		}
	}

	private void onPluged() {

		Message msg = this.mResultNotifier.obtainMessage();
		msg.what = RESULT_SEARCH;
		msg.arg1 = mDeviceType;
		this.mResultNotifier.sendMessage(msg);

		stopMusic();
	}

	/**
	 * arg2 of 1 marks this disconnect as coming from an unplug; the BLE helper sends 0 for its own
	 * disconnects.
	 */
	private void onUnPluged() {
		Message msg = this.mResultNotifier.obtainMessage();
		msg.what = BluetoothMessage.msg_socket_disconnected;
		msg.arg1 = mDeviceType;
		msg.arg2 = 1;
		this.mResultNotifier.sendMessage(msg);
	}

	class AudioReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			// Broadcasts without a state extra are ignored, and so is any state other than 0 or 1.
			if (intent.hasExtra("state")) {
				// 0代表耳机未插入、1代表耳机插入
				if (intent.getIntExtra("state", 0) == 0) {
					onUnPluged();
					setAudioNormal();

				} else if (intent.getIntExtra("state", 0) == 1) {

					// Each plug broadcast sends RESULT_SEARCH again and requests audio focus again
					// through onPluged.
					onPluged();
					setAudioHeadSet();
				}
			}

		}
	}
}
