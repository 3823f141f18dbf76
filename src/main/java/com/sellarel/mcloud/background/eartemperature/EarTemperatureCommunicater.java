/*
 * Drives an ear thermometer through the audio jack and turns its decoded packets into
 * BluetoothMessage codes for a handler. configure hands settings to AudioConfigurations, saves the
 * music volume and turns the microphone on. Each start raises the volume to one below its maximum
 * before sending. The static callback turns handshake, status, device-id and temperature packets
 * into a message with a status/detail map, and posts it to the static mHandler. The callback
 * reaches the instance through the static mInstance, so the last one constructed wins, and after
 * release it drops every packet.
 */
package com.sellarel.mcloud.background.eartemperature;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.audio.common.AudioConfigurations;
import com.audio.common.AudioDataPacketInfo;
import com.audio.common.AudioUtils;
import com.audio.common.StatusTable;
import com.audio.communicate.AudioCommunicater;
import com.audio.communicate.CommunicateManager;
import com.audio.communicate.LocalAudioManager;
import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;

import java.util.HashMap;
import java.util.Map;

public class EarTemperatureCommunicater extends AudioCommunicater {
	private final static String TAG = "BloodSugarCommunicater";

	/**
	 * Static so the static callback can post to it; the constructor and resume replace it.
	 */
	private static Handler mHandler;

	private static EarTemperatureCommunicater mInstance = null;
	private Map<String, String> map = new HashMap<String, String>();
	private AudioManager mAudioManager = null;
	/**
	 * Saved once in configure and written back by setAudioSpeaker.
	 */
	private int mLastVolume = 0;

	public EarTemperatureCommunicater(Context context, Handler handler) {
		super(context, handler, callback, TAG);

		mHandler = handler;
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		configure();
		mInstance = this;
	}

	public static EarTemperatureCommunicater getInstance() {
		return mInstance;
	}

	public void configure() {
		// All settings are passed as strings, so the priority and flags are turned into text
		// first.
		map.put("测量类型", "EarTemperatureMachine");
		map.put("录音线程优先级", String.valueOf(-19));
		map.put("调试", String.valueOf(true));
		map.put("保存波形到文件", String.valueOf(false));
		map.put("保存结果到数据库", String.valueOf(false));
		map.put("保存结果到文件", String.valueOf(false));

		AudioConfigurations.configure(map);
		AudioUtils.printInfo(TAG, "configure() execute");

		// 保存当前用户的音量
		mLastVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		LocalAudioManager.getInstance().setMicrophoneOn();
	}

	@Override
	public void resume(Context context, Handler handler) {
		// Later results go to the new handler.
		mHandler = handler;
		LocalAudioManager.getInstance().setMicrophoneOn();
		super.resume(context, handler);
	}

	@Override
	public void release() {
		super.release();
		// Volume and speaker are restored after the base release runs.
		setAudioSpeaker();

		mInstance = null;
	}

	@Override
	public void start(int reqCode) {
		// 启动的时候，提高音量
		setAudioNormal();

		super.start(reqCode);
	}

	private void setAudioNormal() {
		Log.v(TAG, "enableAudio mode = 2");

		// 音频模式为正常
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setSpeakerphoneOn(false);

		// 设置现有的音量
		int currentVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取系统的最大音量
		// E.g. a maximum of 15 sets the volume to 14.
		currentVolume = currentVolume - 1;
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		try {
			// When start comes from AudioWorker's handler, this 400 ms pause also holds up that
			// handler's other messages.
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the speakerphone and the volume saved once in configure(). It runs after a
	 * measurement result and at release, so a session ended without a result restores them too.
	 */
	private void setAudioSpeaker() {
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		mAudioManager.setSpeakerphoneOn(true);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mLastVolume, AudioManager.FLAG_PLAY_SOUND);
	}

	private static final CommunicateManager.DataAnalyzeCallback callback = new CommunicateManager.DataAnalyzeCallback() {

		@Override
		public void dataAnalyze(AudioDataPacketInfo data) {
			if (mInstance == null) {
				return;
			}

			int what = -1;
			int parentCode = BFactory.getDeviceNum(DeviceType.TEMPERATURE);
			int childCode = 0;
			int status = 0;
			String responseStr = null;

			// Only the low nibble of function is logged and matched.
			Log.v(TAG, "audio recv pack info=" + data.packetInfo + ", function = " + (data.function & 0xf));
			// packetInfo 1 is a handshake, 2 a status report and 3 carries data; any other value,
			// or a type-3 packet whose function is neither 1 nor 2, leaves what at -1.
			switch (data.packetInfo) {
			case 1:
				what = BluetoothMessage.msg_reply;// 完成握手
				childCode = 0;
				status = 0;
				responseStr = "rebound";
				break;

			case 2: {
				what = BluetoothMessage.msg_reply;// 获取当前协议解释的信息，具体请对照协议
				childCode = data.function;
				status = data.status;
				// status is split into its low nibble and its unshifted high nibble, e.g. 0x34
				// gives 0x04 and 0x30.
				responseStr = StatusTable.query((short)(data.status & 0x0f), (short)(data.status & 0xf0));
				break;
			}
			case 3: {
				StringBuffer buffer = new StringBuffer();
				// function 1: device id
				if ((data.function & 0xf) == 1) {
					buffer.append(AudioUtils.translateDeviceId(data.data));

					// Only low nibble 0x04 gives msg_socket_connected. Any other status gives
					// msg_socket_connect_failed.
					if ((data.status & 0x0f) == 0x04) {
						what = BluetoothMessage.msg_socket_connected;
						// Here childCode is the full function byte, while the measurement branch
						// masks it to the low nibble.
						childCode = data.function;
						status = data.status;
						responseStr = StatusTable.query((short)(data.status & 0x0f), (short)(data.status & 0xf0)) + buffer.toString();
					}
					else {
						what = BluetoothMessage.msg_socket_connect_failed;
						childCode = data.function;
						status = data.status;
						responseStr = StatusTable.query((short)(data.status & 0x0f), (short)(data.status & 0xf0)) + buffer.toString();
					}
				}
				// function 2: measurement result
				else if ((data.function & 0x0f) == 2) {
					// Whole degrees come from the first element and hundredths from the second,
					// e.g. 36 and 58 give about 36.58. With fewer than two elements, detail is an
					// empty string.
					if (data.data.length >= 2) {
						short high = data.data[0];
						short low = data.data[1];
						float temperature = high + (float) (low * 0.01);
						buffer.append(String.valueOf(temperature));
					}
					// The speaker and volume are restored even when no temperature could be read.
					mInstance.setAudioSpeaker();

					what = BluetoothMessage.msg_reply;
					childCode = data.function & 0x0f;
					status = data.status;
					responseStr = buffer.toString();
				}

				break;
			}

			default:
				break;
			}

			// A what still at -1 means no packet was recognised, and nothing is posted.
			if (what > 0) {
				HashMap<String, Object> ret = new HashMap<String, Object>();
				ret.put("status", status);
				ret.put("detail", responseStr);
				// arg1 carries the temperature device number and arg2 the function code; obj is
				// the map with status and detail.
				AudioUtils.sendMessage(TAG, mHandler, what, parentCode, childCode, ret);
			}
		}
	};
}
