/*
 * Runs fetal heart measurement from microphone audio as a worker that takes numbered commands and
 * reports through an Android Handler. init creates the HrmeasureAudio object and posts a connected
 * message. Command 2 switches audio to normal mode and starts three threads for recording, rate
 * processing and waveform retrieval, and command 3 stops them. Command 7 adds a thread that writes
 * audio to a file. Results return as msg_reply messages 100 ms later. init must precede commands 2
 * and 7, because those threads and startWriteWave call mHrmeasureAudio; uninit stops everything
 * and drops it.
 */
package com.sellarel.mcloud.background.fetalheart;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.IWorker;

import java.util.HashMap;

public class HrmeasureAudioThread implements IWorker {

    /**
     * Created in init and cleared in uninit; every thread started here calls into it.
     */
    private HrmeasureAudio mHrmeasureAudio;

    /**
     * Each thread field is non-null from its start until stopRun clears it; startRun treats three
     * of them as a running flag.
     */
    private Thread audioRecordingThread;
    private Thread audioDataWritingThread;
    private Thread audioDataProcessingThread;
    private Thread audioWaveDataGettingThread;

    private Handler handler;

    // 录音控制
    private AudioManager mAudioManager;
    private int mLastVolume = 0; // 记录上一次录音时设备音量
    /**
     * True from startWriteWave until stopRun; while set, a second writer thread is refused.
     */
    private boolean isWriteWave = false;

    public HrmeasureAudioThread(Context ctx, Handler handler) {
        this.handler = handler;
        // 初始化录音管理器
        mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // 记录上一次录音时设备音量
        mLastVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public int init(String udiDevice, int unSpecify) {
        // init builds a new HrmeasureAudio each time, replacing any object from an earlier init.
        mHrmeasureAudio = new HrmeasureAudio(handler);
        onOpened();
        return 0;
    }

    @Override
    public int uninit() {
        stopRun();
        mHrmeasureAudio = null;
        return 0;
    }

    @Override
    public int sendRelayTo(int nServiceId, HashMap<?, ?> args) {
        // Relayed commands are not handled; every service id gets 0.
        return 0;
    }

    @Override
    public int sendTo(int cmd, HashMap<?, ?> args) {
        int result = 0;
        // Commands 2, 3 and 7 are handled and any other value does nothing. The method returns 0
        // in every case, so callers learn outcomes only from the replies.
        switch (cmd) {
            case 2:
                // This runs on the caller's thread and blocks it for 400 ms before any thread
                // starts.
                setAudioNormal();
                // startRun's 1 (already running) or 0 becomes the reply status.
                result = startRun();
                reply(cmd, result, null);
                break;
            case 3:
                result = stopRun();
                reply(cmd, result, null);
                break;
            case 7:
                // No reply is sent here, because startWriteWave sends its own, with the file path
                // on success.
                result = startWriteWave();
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * 设置模式为话筒
     */
    private void setAudioNormal() {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(false);
        try {
            // An interrupt during the pause only prints its trace, and the method returns
            // normally.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置为耳机模式
     */
    @SuppressWarnings("unused")
    private void setAudioHeadset() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        // The mode changes only while a wired headset is plugged in: MODE_IN_COMMUNICATION above
        // API level 11, MODE_IN_CALL otherwise. The 400 ms pause happens either way.
        if (mAudioManager.isWiredHeadsetOn()) {// 如果有耳机设备,且耳机设备插上，则为耳机
            if (currentapiVersion > 11) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            mAudioManager.setSpeakerphoneOn(false);
        }
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置模式为扬声器
     */
    @SuppressWarnings("unused")
    private void setAudioSpeaker() {
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Uses the same mode choice as setAudioHeadset but turns the speakerphone on, again only
        // while a wired headset is plugged in.
        if (mAudioManager.isWiredHeadsetOn()) {// 如果耳机设备插上，切换到扬声器
            if (currentapiVersion > 11) {
                mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            mAudioManager.setSpeakerphoneOn(true);
        }
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 回复
     * 
     * @param cmd
     * @param status
     * @param detail
     */
    private void reply(int cmd, int status, String detail) {
        // The result message is msg_reply, with arg1 the device number, arg2 the command and obj a map
        // of status and detail. It is delivered after 100 ms.
        Message message = handler.obtainMessage();
        message.what = BluetoothMessage.msg_reply;
        message.arg1 = BFactory.getDeviceNum(DeviceType.FETAL_HEART);
        message.arg2 = cmd;
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("status", status);
        map.put("detail", detail);
        message.obj = map;
        handler.sendMessageDelayed(message, 100);
    }

    /**
     * 在设备打开后，底层回调，通知上层代码(没有请求)，上层主动发起。
     */
    private void onOpened() {
        Message message = handler.obtainMessage();
        // Posts msg_socket_connected for the fetal heart device 100 ms later; init sends it
        // without any request.
        message.what = BluetoothMessage.msg_socket_connected;
        message.arg1 = BFactory.getDeviceNum(DeviceType.FETAL_HEART);
        message.arg2 = 0;
        handler.sendMessageDelayed(message, 100);
    }

    /**
     * 在设备关闭前，底层回调，通知上层代码(没有请求)，上层主动发起。(可能不需要这个消息)
     */
    private void onClosed() {
        Message message = handler.obtainMessage();
        // Counterpart of onOpened, posting msg_socket_disconnected with the same device number and
        // delay.
        message.what = BluetoothMessage.msg_socket_disconnected;
        message.arg1 = BFactory.getDeviceNum(DeviceType.FETAL_HEART);
        message.arg2 = 0;
        handler.sendMessageDelayed(message, 100);
    }

    public int startRun() {
        // Returns 1 if any of the three threads still exists, so a second start without stopRun is
        // refused; the writer thread is not part of this check.
        if (audioRecordingThread != null) {
            return 1;
        }
        if (audioDataProcessingThread != null) {
            return 1;
        }
        if (audioWaveDataGettingThread != null) {
            return 1;
        }
        // 开启录音线程
        Runnable audioRecordingRun = new Runnable() {
            @Override
            public void run() {
                mHrmeasureAudio.startRecord();
            }
        };
        audioRecordingThread = new Thread(audioRecordingRun, "audioRecordingThread");
        // Only the recording thread gets the highest priority; the processing and waveform threads
        // keep the default.
        audioRecordingThread.setPriority(Thread.MAX_PRIORITY);
        audioRecordingThread.start();
        // 开启音频数据处理线程
        Runnable audioDataProcessingRun = new Runnable() {
            @Override
            public void run() {
                mHrmeasureAudio.startAudioProcessingToGetFreq();
            }
        };
        audioDataProcessingThread = new Thread(audioDataProcessingRun, "audioDataProcessingThread");
        audioDataProcessingThread.start();
        // 开启获取音频波形数据线程
        Runnable audioWaveDataGettingRun = new Runnable() {
            @Override
            public void run() {
                mHrmeasureAudio.startAudioWaveDataGetting();
            }
        };
        audioWaveDataGettingThread = new Thread(audioWaveDataGettingRun, "audioWaveDataGettingThread");
        audioWaveDataGettingThread.start();
        // Returns as soon as the three threads are started, without waiting for any of them.
        return 0;
    }

    public int startWriteWave() {
        // A second request while writing is answered with status 1 and starts nothing.
        if (isWriteWave) {
            reply(7, 1, null);
            return 1;
        } else {
            isWriteWave = true;
        }
        // The path is made on the calling thread, so the success reply can carry it while writing
        // proceeds on its own thread.
        final String path = mHrmeasureAudio.generateFilePath();
        // 开启音频文件写线程
        Runnable audioDataWritingRun = new Runnable() {
            @Override
            public void run() {
                mHrmeasureAudio.startWriting(path);
            }
        };
        audioDataWritingThread = new Thread(audioDataWritingRun, "audioDataWritingThread");
        audioDataWritingThread.start();
        // The reply has status 0 and the file path as detail.
        reply(7, 0, path);
        return 0;
    }

    public int stopRun() {
        // 停止录音
        if (audioRecordingThread != null) {
            mHrmeasureAudio.stopRecording();
            audioRecordingThread = null;
        }
        // 停止写入音频文件
        if (isWriteWave) {
            // Guarded by isWriteWave rather than the thread field; clearing the flag lets command
            // 7 start a new file.
            mHrmeasureAudio.stopWritingPcmAndSaveToWav();
            audioDataWritingThread.interrupt();
            audioDataWritingThread = null;
            isWriteWave = false;
        }
        // 停止音频处理以得到频率
        if (audioDataProcessingThread != null) {
            mHrmeasureAudio.stopAudioProcessingToGetFreq();
            audioDataProcessingThread.interrupt();
            audioDataProcessingThread = null;
        }
        // 停止获取波形数据
        if (audioWaveDataGettingThread != null) {
            mHrmeasureAudio.stopAudioWaveDataGetting();
            audioWaveDataGettingThread.interrupt();
            audioWaveDataGettingThread = null;
        }
        Log.d("Thread", "停止测量");
        // Returns 0 even when nothing was running.
        return 0;
    }

    @Override
    public int cancelRelay(int nServiceId) {
        return 0;
    }
}
