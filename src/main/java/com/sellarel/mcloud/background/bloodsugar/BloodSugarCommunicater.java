/*
 * Connects a blood sugar meter over the phone's audio path. The constructor passes a static packet
 * callback to the AudioCommunicater base, pushes a settings map into AudioConfigurations and
 * publishes itself as the shared instance. The IWorker methods init and uninit only call start and
 * stop. start first switches the AudioManager to normal mode with the speaker off and a high
 * volume; stop returns it to in-call speaker mode at the volume saved in configure. The callback
 * turns each decoded packet into a message code plus a status/detail map and posts it to the most
 * recently supplied Handler.
 */
package com.sellarel.mcloud.background.bloodsugar;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.audio.common.AudioConfigurations;
import com.audio.common.AudioDataPacketInfo;
import com.audio.common.AudioUtils;
import com.audio.common.StatusTable;
import com.audio.communicate.AudioCommunicater;
import com.audio.communicate.CommunicateManager;
import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;
import com.sellarel.mcloud.background.abHelper.IWorker;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Description:管理血糖仪设备. </p>
 */
public class BloodSugarCommunicater extends AudioCommunicater implements IWorker {

    /**
     * getHeadsetPlugState returns this field as is; this class assigns it only in its initializer.
     */
    public boolean mbReceived = false;
    /**
     * Static because the static callback has to reach it; the constructor and resume both
     * overwrite it, so messages go to the latest handler given.
     */
    private static Handler mHandler;
    private AudioManager mAudioManager = null;
    /**
     * Saved in configure and written back by setAudioSpeaker when stop runs.
     */
    private int mLastVolume;
    /**
     * Set at the end of the constructor and cleared by release; the callback drops every packet
     * while this is null.
     */
    private static BloodSugarCommunicater mInstance;
    private Map<String, String> map = new HashMap<String, String>();
    private final static String TAG = "BloodSugarCommunicater";

    public static BloodSugarCommunicater getInstance() {
        return mInstance;
    }

    public BloodSugarCommunicater(Context context, Handler handler) {
        // The callback must be a static field because an instance member cannot be referenced in
        // the arguments to super().
        super(context, handler, callback, TAG);
        mHandler = handler;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // configure reads mAudioManager, so it has to run after the assignment above.
        configure();
        mInstance = this;
    }

    public void configure() {
        map.put("测量类型", "BloodSugarMachine");
        map.put("录音线程优先级", String.valueOf(Process.THREAD_PRIORITY_URGENT_AUDIO));
        map.put("显示所有结果", String.valueOf(true));
        map.put("调试", String.valueOf(true));
        map.put("保存波形到文件", String.valueOf(false));
        map.put("保存结果到数据库", String.valueOf(false));
        map.put("保存结果到文件", String.valueOf(false));
        // Captured before start raises the volume, so stop can restore the earlier level; calling
        // configure again after start would capture the raised volume instead.
        mLastVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        AudioConfigurations.configure(map);
        AudioUtils.printInfo(TAG, "configure() execute");
    }

    @Override
    public void resume(Context context, Handler handler) {
        mHandler = handler;
        // The handler is replaced first so the static callback posts to the new one.
        super.resume(context, handler);
    }

    @Override
    public void release() {
        super.release();
        // Cleared after the base release so any later callback returns at once.
        mInstance = null;
    }

    @Override
    public void start() {
        // Audio is rerouted before the base start begins.
        setAudioNormal();
        super.start();
    }

    @Override
    public void stop() {
        // Output goes back to speaker mode before the base stop.
        setAudioSpeaker();
        super.stop();
    }

    @Override
    public int init(String config, int timeout) {
        // config and timeout are ignored and the result is always 0.
        this.start();
        return 0;
    }

    @Override
    public int sendTo(int destDeviceType, HashMap<?, ?> sendData) {
        return 0;
    }

    @Override
    public int sendRelayTo(int destDeviceType, HashMap<?, ?> sendData) {
        return 0;
    }

    @Override
    public int cancelRelay(int destDeviceType) {
        return 0;
    }

    @Override
    public int uninit() {
        this.stop();
        return 0;
    }

    public boolean getHeadsetPlugState() {
        return mbReceived;
    }

    private void setAudioNormal() {
        Log.v(TAG, "enableAudio mode = 2");
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(false);
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // One step below the maximum, e.g. a maximum of 15 gives 14, set without the volume sound
        // or vibration.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        try {
            // Blocks the calling thread for 400 ms so the mode and volume change settles before
            // super.start runs.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void setAudioSpeaker() {
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        mAudioManager.setSpeakerphoneOn(true);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mLastVolume, AudioManager.FLAG_PLAY_SOUND);
    }

    private static final CommunicateManager.DataAnalyzeCallback callback = new CommunicateManager.DataAnalyzeCallback() {
        public void dataAnalyze(AudioDataPacketInfo pInfo) {
            if (mInstance == null) {
                return;
            }
            // Stays -1 unless a case below sets it. An unknown packetInfo, or a function nibble
            // other than 1, 2 or 5, therefore posts nothing.
            int msgWhat = -1;
            int dataType = BFactory.getDeviceNum(DeviceType.BLOOD_SUGURE);
            int dataCode = 0;
            int flag = 0;
            String rawData = null;
            Log.v(TAG, "model function=" + pInfo.packetInfo + ",status=" + pInfo.status);
            switch (pInfo.packetInfo) {
                case 1:
                    // The literal code 74 is sent with the fixed detail "rebound" and a status of
                    // 0.
                    msgWhat = 74;
                    rawData = "rebound";
                    break;
                case 2:
                    msgWhat = BluetoothMessage.msg_reply;
                    dataCode = pInfo.function;
                    flag = pInfo.status;
                    // The status is split into its low nibble and its unshifted high nibble, e.g.
                    // 0x35 gives 0x05 and 0x30.
                    rawData = StatusTable.query((short) (pInfo.status & 0x0F), (short) (pInfo.status & 0xf0));
                    break;
                case 3:
                    StringBuffer sbBuf = new StringBuffer();
                    Log.v(TAG, "model function=" + pInfo.function + ",status=" + pInfo.status);
                    // Only the low nibble of function chooses the packet kind.
                    switch (pInfo.function & 0x0F) {
                        case 1:
                            // device id packet
                            sbBuf.append(AudioUtils.translateDeviceId(pInfo.data));
                            Log.v("bloodsugar", "dev id=" + sbBuf.toString() + "device =" + (pInfo.status & 0x0F));
                            // A low status nibble of 5 reports with msg_socket_connected; every
                            // other device kind uses msg_socket_connect_failed.
                            if ((pInfo.status & 0x0F) == 5) {
                                msgWhat = BluetoothMessage.msg_socket_connected;
                                dataCode = pInfo.function;
                                flag = pInfo.status;
                                rawData = StatusTable.query((short) (pInfo.status & 0x0F), (short) (pInfo.status & 0xf0)) + sbBuf.toString();
                            } else {
                                msgWhat = BluetoothMessage.msg_socket_connect_failed;
                                dataCode = pInfo.function;
                                flag = pInfo.status;
                                rawData = StatusTable.query((short) (pInfo.status & 0x0F), (short) (pInfo.status & 0xf0)) + sbBuf.toString();
                            }
                            break;
                        case 2:
                        case 5:
                            // measurement result packet
                            Log.v("bloodsugar", "result received");
                            float val;
                            // With fewer than 2 data bytes the detail is an empty string, but a
                            // reply is still posted.
                            if (pInfo.data.length >= 2) {
                                short h = pInfo.data[0];
                                short l = pInfo.data[1];
                                // Two 0xff bytes mean the reading is too high and two zero bytes
                                // mean it is too low; only other values are converted.
                                if (h == 0xff && l == 0xff) {
                                    sbBuf.append("血糖值过高");
                                } else if (h == 0 && l == 0) {
                                    sbBuf.append("血糖值过低");
                                } else {
                                    // Big-endian hundredths, e.g. 0x02, 0x58 gives 2*256+88 = 600,
                                    // so 6.0 mmol/L.
                                    val = (float) ((float) ((h) * 256 + l) * 0.01);
                                    sbBuf.append(String.valueOf(val));
                                    sbBuf.append("mmol/L");
                                }
                                // The voltage and temperature fields are added only while show-all
                                // is enabled, which configure sets to true.
                                if (pInfo.data.length >= 4 && AudioConfigurations.isShowAllResults()) {
                                    short voltage1 = pInfo.data[2];
                                    short voltage2 = pInfo.data[3];
                                    // Tenths of a millivolt, e.g. 0x01, 0x2C gives 300, so 30.0
                                    // mV.
                                    val = (float) ((float) (voltage1 * 256 + voltage2) * 0.1);
                                    sbBuf.append("\t电压:");
                                    sbBuf.append(String.valueOf(val));
                                    sbBuf.append("mV");
                                }
                                if (pInfo.data.length >= 5 && AudioConfigurations.isShowAllResults()) {
                                    // The fifth byte is appended unchanged as degrees.
                                    short val2 = pInfo.data[4];
                                    sbBuf.append("\t温度:");
                                    sbBuf.append(String.valueOf(val2));
                                    sbBuf.append("℃");
                                }
                            }
                            msgWhat = BluetoothMessage.msg_reply;
                            // Here only the low nibble is sent as the code, unlike the device-id
                            // case, which sends the full function.
                            dataCode = pInfo.function & 0x0F;
                            flag = pInfo.status;
                            rawData = sbBuf.toString();
                            break;
                    }
                    break;
            }
            // Only a case that set a positive code posts a message; the map carries the status as
            // "status" and the text as "detail".
            if (msgWhat > 0) {
                HashMap<String, Object> outputData = new HashMap<String, Object>();
                outputData.put("status", flag);
                outputData.put("detail", rawData);
                AudioUtils.sendMessage(TAG, mHandler, msgWhat, dataType, dataCode, outputData);
            }
        }
    };
}
