/*
 * Captures mono 16-bit PCM at 44100 Hz from the microphone and cuts it into 0.5 s fragments, for a
 * fetal-heart frequency estimate and a coarse waveform. startRecord runs the read loop on the
 * calling thread. Each completed fragment is thinned into waveRawData and queued in list, and
 * waiting threads are woken through waveDataGettingLock and processingLock. Two further threads
 * must call startAudioProcessingToGetFreq and startAudioWaveDataGetting; they block until
 * signalled and post results to the handler. While writing is on, every raw read also goes into a
 * ring buffer that an MP3 encoder thread drains into the file chosen by startWriting.
 */
package com.sellarel.mcloud.background.fetalheart;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.buihha.audiorecorder.DataEncodeThread;
import com.buihha.audiorecorder.RingBuffer;
import com.buihha.audiorecorder.SimpleLame;
import com.buihha.audiorecorder.StorageUtils;
import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.abHelper.BFactory;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class HrmeasureAudio {

	/**
	 * With oneFragmentTime 0.5 this gives 22050 samples per fragment, the unit every buffer and
	 * window below is sized in.
	 */
	private static int FREQUENCE = 44100; // 音频频率
	private static int CHANNELCONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static int AUDIOENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static String TAG = "MedAudio";

	public static int GETWAVEDATA = 6;
	public static int GETFREQ = 2;

	/**
	 * Only every 401st sample of a fragment is kept for the waveform: 22050 / 401 truncates to 54
	 * points.
	 */
	private static int MULTIPLE = 401;

	// 音频录制对象
	private AudioRecord audioRecord;

	private byte listNums = 20; // 列表大小
	/**
	 * Holds at most listNums fragments, shared by the recording loop and the frequency thread
	 * under its own monitor.
	 */
	private ArrayList<short[]> list = new ArrayList<short[]>(listNums); // 音频数据列表

	private double oneFragmentTime = 0.5; // 一帧数据的时间 S
	/*************************************** 时间参数换算 ********/
	private byte fragmentNums = 8; // 需要计算的帧数
	private byte fragmentRemoveNums = 4; // 溢出的帧数

	/*******************************************/
	private int bufferReadResult = 0; // 记录读到的音频数据长度
	private short[] waveRawData;
	private short[][] audioRawCacheData = new short[20][];// 音频数据数组
	private short[] audioDataCopy; // 音频数据拷贝

	/**
	 * Static, so it is shared by every instance of this class.
	 */
	private static volatile boolean isRecording = false; // 正在录音
	private volatile boolean isWriting = false; // 正在将音频写入文件
	private Object writingLock = new Object(); // 写音频文件的锁

	private volatile boolean isProcessing = false; // 音频处理中
	/**
	 * Set by the recording loop once list holds at least fragmentNums fragments, and cleared by
	 * the frequency thread when it takes a window.
	 */
	private boolean okToProcessing = false; // 音频数据处理就绪
	private Object processingLock = new Object(); // 音频处理锁

	private volatile boolean isWaveDataGetting = false; // 提取波形中
	/**
	 * Set by the recording loop after each waveform refresh, and cleared by the waveform thread
	 * after it posts a result.
	 */
	private boolean okToWaveDataGetting = false; // 波形提取就绪
	private Object waveDataGettingLock = new Object(); // 波形提取锁

	private String pcmFileName;
	private FileOutputStream mFileOutputStream;
	private DataOutputStream mDataOutputStream;
	private DataEncodeThread encodeThread;

	private RingBuffer ringBuffer; // 环形缓冲区

	private HrmeasurePcmToWav mHrmeasurePcmToWav = new HrmeasurePcmToWav();
	private String waveFileName; // mp3文件名
	private ArrayList<short[]> waveBuffer = new ArrayList<short[]>(10);

	private HrmeasureGetSmoothFreq mHrmeasureGetSmoothFreq; // 平滑滤波和计算FFT类

	private Handler handler = null;
	private int mWritingTimes = 0;
	private DataInputStream dis = null;
	private int count = 0;
	private short[] tempbuffer;

	/**
	 * Results are posted through handler.obtainMessage, so the handler must be non-null for the
	 * processing threads.
	 */
	public HrmeasureAudio(Handler handler) {

		this.handler = handler;
		mHrmeasureGetSmoothFreq = HrmeasureGetSmoothFreq.getInstance();
	}

	/**
	 * 开始录音
	 */
	public boolean startRecord() {

		if (isRecording) {
			return false;
		}

		if (audioRecord == null) {
			createAudioRecord();
		}
		// A recorder that failed to initialise, e.g. without the microphone permission, is
		// released, and nothing is recorded.
		if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			audioRecord.release();
			audioRecord = null;
		}
		if (audioRecord == null) {
			return false;
		}
		// Dropping fragments left from an earlier session keeps them out of the first frequency
		// window.
		list.clear();
		isRecording = true;
		audioRecording();

		return true;
	}

	/**
	 * 从麦克风读取数据至缓存器中
	 */
	private void audioRecording() {

		int bufferSize = AudioRecord.getMinBufferSize(FREQUENCE, CHANNELCONFIG,
				AUDIOENCODING);

		short[] audiodata = new short[bufferSize];
		// One fragment is assembled here across several reads; rCount counts how many samples it
		// holds so far.
		short[] audioRawData = new short[(int) (oneFragmentTime * FREQUENCE)];
		waveRawData = new short[(int) (oneFragmentTime * FREQUENCE/ MULTIPLE)];
		int rCount = 0;
		int rOneFragment = 22;// 每帧数据的数量

		int fragmentsCount = 0;

		int sendCount = 0;

		long startTS = System.currentTimeMillis();
		long lastTS = System.currentTimeMillis();
		int times = 0;
		long total = 0;
		long cost1 = 0, cost2 = 0, cost3 = 0, cost4 = 0, cost5 = 0;

		long cost10 = 0, cost11 = 0, cost12 = 0, cost13 = 0, cost14 = 0, cost15 = 0, cost16 = 0;

		int cacheIndex = 0;

		for (int k = 0; k < 20; k++) {
			audioRawCacheData[k] = new short[(int) (oneFragmentTime * FREQUENCE)];
		}
		// Samples from a read that run past the end of a fragment wait here and start the next
		// fragment.
		short[] leftRawData = new short[bufferSize];
		int leftRawDataSize = 0;
		while (isRecording) {

			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {

				// Recording is started once, and the loop goes round again before reading.
				if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
					audioRecord.startRecording();
					continue;
				}

				bufferReadResult = audioRecord.read(audiodata, 0,
						audiodata.length);

				if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
					continue;
				}

				// These timings only feed the log while writing is on.
				long gap = System.currentTimeMillis() - lastTS;
				lastTS = System.currentTimeMillis();
				if (isWriting) {
					total += gap;
					times++;

					if (cost1 > 10 || cost2 > 10 || cost3 > 10 || cost4 > 10
							|| cost5 > 10) {
						Log.i(TAG, "record buffer = " + bufferReadResult
								+ " bytes" + ", gap =" + gap + "ms , avg="
								+ (total * 1f / times) + "ms" + "lock cost="
								+ cost1 + ",save=" + cost2 + "," + cost3 + ","
								+ cost4 + "," + cost5);
					}
				}

				// The markers are reset to -1 on each pass so the log shows which steps were not
				// reached.
				cost1 = -1;
				cost2 = -1;
				cost3 = -1;
				cost4 = -1;
				cost5 = -1;

				cost10 = -1;
				cost11 = -1;
				cost12 = -1;
				cost13 = -1;
				cost14 = -1;
				cost15 = -1;
				cost16 = -1;

				// 如果上一轮有遗留数据

				if (rCount == 0) {
					cost10 = System.currentTimeMillis() - lastTS;
					Arrays.fill(audioRawData, (short) 0);
					// 处理上一轮的遗漏数据
					if (leftRawDataSize > 0) {
						cost11 = System.currentTimeMillis() - lastTS;
						System.arraycopy(leftRawData, 0, audioRawData, 0,
								leftRawDataSize);
						cost12 = System.currentTimeMillis() - lastTS;
						rCount += leftRawDataSize;
					}
				}

				// The overflow branch splits one read across two fragments, e.g. rCount 21504 plus
				// a read of 3584 gives leftRawDataSize 25088 − 22050 = 3038. 546 samples complete
				// the fragment and 3038 are kept for the next.
				if (rCount + bufferReadResult < (oneFragmentTime * FREQUENCE)) {
					// 一轮读取还不够，继续一轮
					cost13 = System.currentTimeMillis() - lastTS;
					System.arraycopy(audiodata, 0, audioRawData, rCount,
							bufferReadResult);
					cost14 = System.currentTimeMillis() - lastTS;
					rCount += bufferReadResult;
					// Any leftover was already consumed above, so nothing is carried forward.
					leftRawDataSize = 0;
				} else {
					// 如果读取的数据的音频帧已经够一轮了,计算是否有超出
					// 处理溢出
					leftRawDataSize = (int) (rCount + bufferReadResult - (oneFragmentTime * FREQUENCE));

					cost13 = System.currentTimeMillis() - lastTS;
					System.arraycopy(audiodata, 0, audioRawData, rCount,
							bufferReadResult - leftRawDataSize);
					cost14 = System.currentTimeMillis() - lastTS;

					rCount += bufferReadResult - leftRawDataSize;
					cost15 = System.currentTimeMillis() - lastTS;
					System.arraycopy(audiodata, bufferReadResult
							- leftRawDataSize, leftRawData, 0, leftRawDataSize);

					cost16 = System.currentTimeMillis() - lastTS;
				}

				cost1 = System.currentTimeMillis() - lastTS;
				if (cost1 > 10) {
					Log.d(TAG, "recorded returned = " + bufferReadResult
							+ ",r =" + cost1 + ", System.arraycopy"
							+ "copy gap cost= " + cost10 + ",new" + cost11
							+ "," + cost12 + "," + cost13 + "," + cost14
							+ ",new " + cost15 + "," + cost16);
				}

				long cost21 = -1, cost22 = -1, cost23 = -1, cost24 = -1;
				// 本地处理完
				if (isWriting) {
					// The encoder gets every raw read whole, regardless of where fragment
					// boundaries fall.
					ringBuffer.write(audiodata, bufferReadResult);
				}

				if (rCount >= (oneFragmentTime * FREQUENCE)) {
					// 已经满足一定长度
					rCount = 0;

					long ts = System.currentTimeMillis();

					// waveRawData is refreshed in place before the waveform thread is woken, so
					// that thread reads the newest 54 points.
					waveRawData = getWaveData(audioRawData);

					synchronized (waveDataGettingLock) {
						okToWaveDataGetting = true;
						waveDataGettingLock.notifyAll();
					}
					cost2 = System.currentTimeMillis() - lastTS;

					// Each fragment gets its own copy, so one still queued in list or waveBuffer is
					// never overwritten.
					audioDataCopy = new short[audioRawData.length];
					System.arraycopy(audioRawData, 0, audioDataCopy, 0,
							audioRawData.length);
					cost22 = System.currentTimeMillis() - lastTS;
					if (isWriting) {
						cost23 = System.currentTimeMillis() - lastTS;
						synchronized (writingLock) {
							waveBuffer.add(audioDataCopy);
							writingLock.notifyAll();
						}
						cost24 = System.currentTimeMillis() - lastTS;
					}

					cost3 = System.currentTimeMillis() - lastTS;
					synchronized (list) {
						try {
							// While list is full a new fragment is dropped rather than added,
							// until the frequency thread removes old ones.
							if (list.size() < listNums) { // 控制list大小
								list.add(audioDataCopy);
							}
						} catch (Exception e) {
							list.clear(); // 出现异常时自动清理list
							e.printStackTrace();
							break;
						}
						cost4 = System.currentTimeMillis() - ts;
						// The frequency thread is signalled for every fragment while at least
						// fragmentNums are queued.
						if (list.size() >= fragmentNums) {
							okToProcessing = true;
							synchronized (processingLock) {
								processingLock.notifyAll();
							}
						}
						cost5 = System.currentTimeMillis() - ts;
					}
				}
			}
		}
		// The reading thread stops and releases its recorder itself once the loop has ended.
		if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			audioRecord.stop();
		}
		audioRecord.release(); // 释放资源
		audioRecord = null;
		long endTS = System.currentTimeMillis();

		Log.i(TAG, "record total len" + (endTS - startTS) + "ms," + "times ="
				+ times + ",writing =" + mWritingTimes);

	}

	private Integer extracted() {
		return new Integer(bufferReadResult);
	}

	/**
	 * audioRecord must already exist, since the encoder is driven by its position notifications
	 * every FRAME_COUNT frames. LAME is set up for one channel, the same input and output rate,
	 * and BIT_RATE kbps. The ring buffer holds 20 × bufferSize.
	 */
	private void initMp3Recorder(int samplingRate, int bufferSize) {

		final int FRAME_COUNT = 160;
		final int BIT_RATE = 32;
		// 申请缓存区
		ringBuffer = new RingBuffer(20 * bufferSize);
		// 初始化Mp3录音
		SimpleLame.init(samplingRate, 1, samplingRate, BIT_RATE);
		// 开启写入mp3 线程

		encodeThread = new DataEncodeThread(ringBuffer, mFileOutputStream,
				bufferSize);

		encodeThread.start();
		audioRecord.setRecordPositionUpdateListener(encodeThread,
				encodeThread.getHandler());
		audioRecord.setPositionNotificationPeriod(FRAME_COUNT);
		isWriting = true;
	}

	/**
	 * Only a flag is changed here; the recording thread ends its loop on its own. Queued handler
	 * messages whose what is GETWAVEDATA or GETFREQ are also dropped.
	 */
	public void stopRecording() {

		if (audioRecord != null) {
			// Ends the read loop in audioRecording, which then stops and releases the recorder.
			isRecording = false;
		}

		if (handler != null) {
			handler.removeMessages(GETWAVEDATA);
			handler.removeMessages(GETFREQ);
		}
	}

	/**
	 * 根据时间长度删除缓存中多余的音频数据
	 */
	private short[] getAudioRawData() {

		short[] oneFragmentData = null;
		short[] totalData = null;
		synchronized (list) {
			// Joins the first fragmentNums fragments into one window (8 × 22050 = 176400 samples
			// by default). It then drops the oldest fragmentRemoveNums (4 by default), so
			// successive windows overlap by fragmentNums − fragmentRemoveNums fragments.
			if (list.size() >= fragmentNums) {

				for (int i = 0; i < fragmentNums; i++) {
					try {
						oneFragmentData = list.get(i);
						if (i == 0) {
							totalData = new short[fragmentNums
									* oneFragmentData.length];
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.e(TAG, "出列" + oneFragmentData[0] + "/"
							+ oneFragmentData[1]);
					System.arraycopy(oneFragmentData, 0, totalData, i
							* oneFragmentData.length, oneFragmentData.length);
				}
				// 删除多余的无用数据，保留有用数据

				list.subList(0, Math.min(fragmentRemoveNums, list.size())).clear();

			} else {

				totalData = null;
			}
		}

		return totalData;
	}

	/**
	 * Slides a 176400-sample window (8 fragments) left by one fragment and fills the last 22050
	 * samples from dis. tempbuffer must hold at least 176400 samples and dis must be open. list
	 * must have at least four entries, or remove throws IndexOutOfBoundsException.
	 */
	private void getAudioRawDataFromWav() {
		list.remove(0);
		list.remove(0);
		list.remove(0);
		list.remove(0);
		int cont = 0;
		Log.e(TAG, "time" + count++);
		for (int i = 0; i < 176400 - 22050; i++) {
			tempbuffer[i] = tempbuffer[i + 22050];
		}
		for (int i = 0; i < 22050; i++) {

			tempbuffer[i + 176400 - 22050] = readShort(dis);
		}
		Log.e(TAG, "原始数据:" + tempbuffer[0] + "/" + tempbuffer[1] + "/"
				+ tempbuffer[2] + "/" + tempbuffer[3]);
	}

	/**
	 * Reads one little-endian sample: bytes 0x34, 0x12 give 0x1234. A short read is logged and
	 * yields 0.
	 */
	private short readShort(DataInputStream dis) {
		byte[] buf = new byte[2];
		short res = 0;
		try {
			if (dis.read(buf) != 2) {
				throw new IOException("no more data!!!");
			}
			res = (short) (((buf[0] & 0xff) | ((short) buf[1]) << 8));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;

	}

	/**
	 * On ERROR_BAD_VALUE audioRecord stays null, and startRecord then returns false.
	 */
	private void createAudioRecord() {

		int bufferSize = AudioRecord.getMinBufferSize(FREQUENCE, CHANNELCONFIG,
				AUDIOENCODING);

		if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
			Log.i(TAG, "bufferSize:" + bufferSize);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					FREQUENCE, CHANNELCONFIG, AUDIOENCODING, bufferSize);
		} else {
			Log.w(TAG, "Incorrect buffer size. Continue sweeping Sampling Rate...");
		}
	}

	/***************************************************** 设置相关信息 ****************************************************/
	public void setRecordTimeAndIntervalTime(byte recordTime,
			byte intervalTime) {

		// Seconds become counts of 0.5 s fragments, e.g. recordTime 4 gives 8 and intervalTime 2
		// gives 4, the fragments getAudioRawData then removes.
		this.fragmentNums = (byte) (recordTime / oneFragmentTime);
		this.fragmentRemoveNums = (byte) (intervalTime / oneFragmentTime);
	}

	/***************************************************** 提取波形 ****************************************************/
	private short[] getWaveData(short[] audioWaveData) {
		// 每隔 MULTIPLE 个点取一个值
		for (int i = 0; i < audioWaveData.length / MULTIPLE; i++) {
			waveRawData[i] = audioWaveData[MULTIPLE * i];

		}

		return waveRawData;

	}

	/**
	 * Creates only the last directory level under external storage. The timestamped .mp3 name is
	 * also stored in waveFileName for getWavPath.
	 */
	public String generateFilePath() {
		String sdcard = StorageUtils.getExternalStorageDirectory();
		String path = sdcard + "/sellarel";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}
		waveFileName = path + "/心云胎心";
		SimpleDateFormat sDataFormat = new SimpleDateFormat("yyyy年MM月dd日HH-mm-ss");
		waveFileName += (sDataFormat.format(new Date()) + ".mp3");
		return waveFileName;
	}

	/**
	 * Any existing file at filePath is deleted first. Both streams sit over the same file, and the
	 * encoder is handed mFileOutputStream. The encoder's ring buffer is based on four times the
	 * minimum buffer size.
	 */
	public void startWriting(String filePath) {
		int bufferSize;
		pcmFileName = filePath;
		waveFileName = filePath;

		try {
			File pcmFile = new File(pcmFileName);
			if (pcmFile.exists()) {
				pcmFile.delete();
			}

			mFileOutputStream = new FileOutputStream(pcmFile);
			mDataOutputStream = new DataOutputStream(new BufferedOutputStream(
					mFileOutputStream));

		} catch (Exception e) {
			// Without an output file no encoder is started and nothing is flagged as writing.
			e.printStackTrace();
			return;
		}

		bufferSize = 4 * AudioRecord.getMinBufferSize(FREQUENCE, CHANNELCONFIG,
				AUDIOENCODING);
		initMp3Recorder(FREQUENCE, bufferSize);

		isWriting = true;
	}

	public void stopWritingPcmAndSaveToWav() {
		// Cleared first so the recording loop stops feeding the ring buffer before the encoder is
		// told to finish and joined. The file stream is closed only after the join. There is no
		// encoder when the output file could not be opened.
		isWriting = false;
		if (encodeThread == null) {
			return;
		}
		try {
			Message msg = Message.obtain(encodeThread.getHandler(), 1);
			msg.sendToTarget();
			Log.d(TAG, "waiting for encoding thread");
			encodeThread.join();
			Log.d(TAG, "done encoding thread");
		} catch (InterruptedException e) {
			Log.d(TAG, "Faile to join encode thread");
		} finally {
			if (null != mFileOutputStream) {
				try {
					mFileOutputStream.close();
					mFileOutputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			if (null != mDataOutputStream) {
				mDataOutputStream.close();
				mDataOutputStream = null;

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getWavPath() {
		return waveFileName;
	}

	/**
	 * Blocks while waveBuffer is empty and removes fragments oldest first. Each sample goes out as
	 * two little-endian bytes. An interrupt only logs, and the loop then rechecks isWriting.
	 */
	private void audioDataWriting() {

		while (isWriting) {
			try {
				short[] result = null;
				synchronized (writingLock) {
					while (waveBuffer.isEmpty()) {
						writingLock.wait();
					}
					result = waveBuffer.remove(0);
				}

				for (int i = 0; i < result.length; i++) {
					mDataOutputStream.write(getBytes(result[i]));
				}
				mWritingTimes++;

			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {

				Log.d(TAG, "writingstop");
			}
		}

		Log.i(TAG, "record total writing =" + mWritingTimes);

	}

	/**
	 * Little-endian split matching readShort, e.g. 0x1234 becomes {0x34, 0x12}.
	 */
	private byte[] getBytes(short s) {
		byte[] buf = new byte[2];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = (byte) (s & 0x00ff);
			s >>= 8;
		}
		return buf;

	}

	/**
	 * Blocks the calling thread and posts one GETFREQ result per window, with the frequency as
	 * Double.toString text.
	 */
	public void startAudioProcessingToGetFreq() {
		double freq = 0;
		short[] data = null;
		isProcessing = true;
		while (isProcessing) {
			synchronized (processingLock) {
				data = null;
				// An interrupt (stopRun, after clearing isProcessing) ends the thread.
				while (!okToProcessing) {
					try {
						processingLock.wait();
					} catch (InterruptedException e) {
						Log.d(TAG, "stopAudioProcessingToGetFreq");
						return;
					}
				}

				// Cleared under the lock before the result is computed, so the recorder's next
				// signal is kept for the next pass.
				okToProcessing = false;

			}
			// Taken outside processingLock: the recorder takes list's lock and then this one.
			data = getAudioRawData();
			// A signal can arrive after the window was already taken, leaving too few fragments;
			// the loop then waits for the next signal.
			if (data == null) {

				continue;
			}

			freq = mHrmeasureGetSmoothFreq.getFreq(data); // 计算FFT
			Log.d(TAG, "recorded returned = after getFreq");
			notifyResult(GETFREQ, 0/* success */, Double.toString(freq));

			Log.d(TAG, "getFreq");
			Log.d(TAG, "recorded returned =  after sendMessage");
		}

	}

	private void notifyResult(int cmd, int status, String detail) {

		// Results go out as msg_reply, with arg1 the fetal-heart device number, arg2 GETFREQ or
		// GETWAVEDATA, and obj a map holding status (0 on success) and detail.
		Message message = handler.obtainMessage();
		message.what = BluetoothMessage.msg_reply;
		message.arg1 = BFactory.getDeviceNum(DeviceType.FETAL_HEART);
		message.arg2 = cmd;
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("status", status);
		result.put("detail", detail);
		message.obj = result;
		handler.sendMessage(message);

	}

	/**
	 * Only clears the flag. A thread parked in processingLock.wait stays there until it is
	 * signalled or interrupted.
	 */
	public void stopAudioProcessingToGetFreq() {
		isProcessing = false;
	}

	// 提取音频的波形

	public void startAudioWaveDataGetting() {
		short[] waveData;
		isWaveDataGetting = true;
		while (isWaveDataGetting) {
			synchronized (waveDataGettingLock) {
				waveData = null;
				while (!okToWaveDataGetting) {
					try {
						waveDataGettingLock.wait();
					} catch (InterruptedException e) {
						Log.d(TAG, "stopAudioWaveDataGetting");
						return;
					}
				}

				waveData = audioWaveProcessing(waveRawData);

				notifyResult(GETWAVEDATA, 0, Arrays.toString(waveData));

				okToWaveDataGetting = false;
			}
		}

	}

	/**
	 * Each output point adds |x[i]| to a tenth of the summed differences |x[i+j]| − |x[i]| for j
	 * from 1 to 9. For example, x[i] = 100 followed by nine 200s gives 900 / 10 + 100 = 190. The
	 * output is offsetNum shorter than the input, 54 → 44; an input shorter than offsetNum makes
	 * the size negative and throws.
	 */
	private short[] audioWaveProcessing(short[] audioDataProcessing) {
		int offsetNum = 10;
		short[] waveData = new short[audioDataProcessing.length - offsetNum];
		int error = 0;

		for (int i = 0; i < waveData.length; i++) {
			error = 0;
			for (int j = 1; j < offsetNum; j++) {
				error += Math.abs(audioDataProcessing[i + j])
						- Math.abs(audioDataProcessing[i]);
			}
			waveData[i] = (short) (error / offsetNum + Math
					.abs(audioDataProcessing[i]));
		}

		return waveData;

	}

	/**
	 * Only clears the flag. A thread parked in waveDataGettingLock.wait stays there until it is
	 * signalled or interrupted.
	 */
	public void stopAudioWaveDataGetting() {
		isWaveDataGetting = false;
	}

}
