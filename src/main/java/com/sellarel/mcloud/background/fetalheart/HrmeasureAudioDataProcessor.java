/*
 * Turns one block of 16-bit audio samples into a normalized correlation curve over a fixed lag
 * window. audioDataProcessing removes the sample bias and decimates the block by taking the median
 * of each group of multiple samples. It then smooths the rectified values with an 80-point forward
 * average and passes the first 16384 of them, zero-padded, to the native biasedXcorr. Lags
 * startPoint to endPoint of that result are kept and stored. getBetterXcorr must be called
 * afterwards; it rescales the stored array in place by a factor derived from a previous rate. The
 * work buffers and decimation settings are static, so every instance shares them.
 */
package com.sellarel.mcloud.background.fetalheart;

import java.util.Arrays;

/**
 * 胎儿心跳音频信号处理算法类 
 * 
 */
public class HrmeasureAudioDataProcessor {
    static String TAG = "MedAudioRecord";

    public static int audioFreq = 44100;
    /**
     * audioFreq / multiple must equal sampleFreq; setSampleFreq and getSampleFreq keep the pair in
     * step, e.g. 44100 / 10 = 4410.
     */
    private static int multiple = 10; // 降低音频采样频率到原先的1/n
    private static int sampleFreq = 4410; // 降低采样频率之后的理论采样频率

    private static final int offsetNum = 80; // 滑动平均窗口长度
    /**
     * Lags count decimated samples: at 4410 Hz, lags 900 and 8820 are 0.2 s and 2 s, which 60 *
     * 4410 / lag turns into 294 and 30 per minute.
     */
    public static int startPoint = 900; // 截取Xorr的起始位置
    public static int endPoint = 8820; // 截取Xorr的结束位置
    /**
     * That is 176400 samples. With multiple = 10 the pools hold 17640 decimated values, 17560
     * after smoothing and 7920 lags; setSampleFreq sizes the first two anew for its factor.
     */
    private static final int POOL_SIZE = audioFreq * 4;// 缓冲区大小：4秒的音频采样点数
    private double[] xcorrArray;
    /**
     * Reused for inputs of exactly POOL_SIZE samples so those calls need no new arrays; being
     * static, the same arrays serve every instance.
     */
    private static double[] processingPool = new double[POOL_SIZE / multiple];
    private static double[] processedPool = new double[POOL_SIZE / multiple - offsetNum];
    private static double[] preprocessPool = new double[POOL_SIZE];
    private static double[] fftPool = new double[2 * (POOL_SIZE / multiple - offsetNum)];
    private static double[] resultPool = new double[endPoint - startPoint];

    static {
        // Runs once at class initialization, binding the native biasedXcorr before any call; if
        // the library is not found, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("fetalHeart");
    }

    // 用来控制辅助变形偏估计去除偏估计
    private double controlArg;
    /**
     * The correlation length N, set to 16384 by biasedXcorr; it stays 0 until audioDataProcessing
     * has run.
     */
    private int xcorrNum;

    // 初步处理采样数据，再进行偏估计计算
    public void audioDataProcessing(short[] data) {
        // A null block changes nothing, and xcorrArray keeps the previous result (null before any
        // data).
        if (data == null) {
            return;
        }
        double[] audioDataPre = preliminaryHanding(data);
        xcorrArray = biasedXcorr(audioDataPre);
    }

    // 根据心跳信号移动的速度，减去偏估计，输出Xorr
    public double[] getBetterXcorr(double Sr) {
        // For Sr = 0, setControlArg returns early and the previous controlArg is reused; it starts
        // at 0, which leaves the values unchanged.
        setControlArg(Sr);
        for (int i = 0; i < xcorrArray.length; i++) {
            // Lag L = i + startPoint is scaled by N / (N - c L). With N = 16384, c ≈ 0.2955 and L
            // = 900 the factor is 16384 / 16118 ≈ 1.0165. The array is changed in place, so this
            // should run once per audioDataProcessing call.
            xcorrArray[i] = (xcorrArray[i]) * xcorrNum / (xcorrNum - controlArg * (i + startPoint));
        }
        return xcorrArray;
    }

    // 设置降低采样频率
    public void setSampleFreq(int Freq) {
        // This is integer division: 44100 / 8000 gives 5, so the real rate becomes 8820, and
        // getSampleFreq then reports that. preprocessPool depends only on POOL_SIZE and keeps its
        // size.
        multiple = audioFreq / Freq;
        sampleFreq = Freq;
        processingPool = new double[POOL_SIZE / multiple];
        processedPool = new double[POOL_SIZE / multiple - offsetNum];
    }

    public int getSampleFreq() {
        sampleFreq = audioFreq / multiple;
        return sampleFreq;
    }

    public int getXcorrNum() {
        return xcorrNum;
    }

    /**************************************************************
     * 函数名：preliminaryHanding
     * 功能 ：
     *       1)　去除噪音毛刺和偏置
     *       2)　采样频率降为1/multiple，并且做滑动平均
     * 输入：short[] data 音频采样数据
     * 输出： double[] temp3 处理后的音频采样数据
     **************************************************************/
    private double[] preliminaryHanding(short[] data) {
        // 为temp2和temp3开辟缓存区
        double[] temp2 = data.length == POOL_SIZE ? processingPool : new double[data.length / multiple];
        // Inputs shorter than offsetNum * multiple samples (800 at the default factor) make this
        // size negative, which throws NegativeArraySizeException.
        double[] temp3 = data.length == POOL_SIZE ? processedPool : new double[data.length / multiple - offsetNum];
        double temp;
        double[] temp1 = data.length == POOL_SIZE ? preprocessPool : new double[data.length];

        for (int i = 0; i < data.length; i++) {
            temp1[i] = data[i];
        }
        // 均值滤波 记录偏置
        double biasNum = 0;
        // 选取40%-60%间的数据进行排序，算出偏置
        int numBegin = (int) (temp1.length * 0.40);
        // For 176400 samples numBegin is 70560 and numEnd 105840, both positions in the sorted
        // copy.
        int numEnd = (int) (temp1.length * 0.60);
        // This sorts the copy.
        Arrays.sort(temp1, 0, temp1.length);
        for (int i = numBegin; i < numEnd; i++) {
            biasNum += temp1[i];
        }
        // The middle 20 % is averaged: 176400 samples give 35280 values.
        biasNum = biasNum / (numEnd - numBegin);
        // 减去偏移
        for (int i = 0; i < data.length; i++) {
            // The caller's array is modified. The bias is subtracted and truncated to short, and
            // the block sorts below also reorder it.
            data[i] = (short) (data[i] - biasNum);
        }
        // 对音频数据做处理，采样频率降为原来的1/multiple
        for (int i = 0; i < data.length / multiple; i++) {
            // Sorting each block lets the middle positions picked below hold its median values.
            Arrays.sort(data, i * multiple, ((i + 1) * multiple));
        }
        // 采样频率降低处理
        if (multiple % 2 == 0) {
            // With multiple = 10 this averages sorted positions 4 and 5 of each block, the two
            // middle values; the int sum is halved by integer division.
            int startLoc = multiple / 2 - 1;
            int endLoc = multiple / 2;
            for (int i = 0; i < (data.length / multiple); i++) {
                temp2[i] = (data[startLoc + (i * multiple)] + data[endLoc + (i * multiple)]) / 2;
            }
        } else {
            // With an odd multiple such as 5, position 2 is the exact middle of the sorted block.
            int centerLoc = multiple / 2;
            for (int i = 0; i < (data.length / multiple); i++) {
                temp2[i] = data[centerLoc + (i * multiple)];
            }
        }
        // 高频滤波器优化
        temp = 0;
        // Each output is the mean of |temp2[i]| to |temp2[i+79]|, because the subtracted and
        // re-added |temp2[i]| cancel. Writing temp2[i] in place works because later windows start
        // at i + 1. The last 80 entries keep raw medians and are dropped by the copy below.
        for (int i = 0; i < temp2.length - offsetNum; i++) {
            temp = 0;
            for (int j = 0; j < offsetNum; j++) {
                temp = temp + (Math.abs(temp2[i + j]) - Math.abs(temp2[i]));
            }
            temp2[i] = temp / offsetNum + Math.abs(temp2[i]);
        }

        System.arraycopy(temp2, 0, temp3, 0, temp3.length);

        temp1 = null;
        return temp3;
    }

    // 对初步处理的数据用FFT进行偏估计处理
    private double[] biasedXcorr(double[] temp) {
        double[] temp1;
        double[] temp2;
        // This 16384 is also stored in xcorrNum, and getBetterXcorr and setControlArg use it as N.
        int fftNum = 16384;
        temp1 = new double[2 * fftNum];
        temp2 = endPoint - startPoint == resultPool.length ? resultPool : new double[endPoint - startPoint];
        xcorrNum = fftNum;
        // 底层FFT交换存储数据
        Arrays.fill(temp1, 0);

        // At most the first 16384 processed values are used, zero-padded to 32768.
        for (int i = 0; i < Math.min(temp.length, temp1.length / 2); i++) {
            temp1[i] = temp[i];
        }
        // The same padded buffer is passed as both inputs; the returned array must hold at least
        // endPoint entries for the copy below.
        double[] temp3 = biasedXcorr(temp1, temp1);
        // 取出有用Xorr
        System.arraycopy(temp3, startPoint, temp2, 0, temp2.length);
        // 归一化
        if (temp1[0] > 0) {
            double a = temp1[0];
            for (int i = 0; i < temp2.length; i++) {
                temp2[i] = temp2[i] / a;
            }
        } else {
            System.out.println("归一化失败");
        }
        temp3 = null;
        temp1 = null;
        return temp2;
    }

    /************************************************************** 
     * 函数名：setControlArg
     * 功能 ：
     *        根据上次的心跳频率求出系数，用于对Xorr进行修正
     * 输入：double Sr
     * 输出：controlArg 辅助变量，系数，用于获得修正的Xorr
    **************************************************************/
    private void setControlArg(double Sr) {
        double temp1 = 0;
        double temp2 = 0;
        int fs = 4410;
        int Num = xcorrNum;
        // Sr = 0 keeps the previous controlArg. Any other rate not above 60 gives the full
        // correction, 1.
        if (Sr == 0) {
            return;
        } else if (Sr > 60.0) {
            // For N = 16384, fs = 4410 and Sr = 100, temp1 = 95,895,552,000 and temp2 =
            // 324,468,396,000, so controlArg ≈ 0.2955.
            temp1 = (0.85 * Num * Sr * (Num * Sr - 60 * fs) + Num * Sr * (120 * fs - Num * Sr));
            temp2 = (42.0 * Num * fs * Sr + 1080.0000000000002 * fs * fs);
            controlArg = temp1 / temp2;
        } else {
            controlArg = 1;
        }
        // Clamping to 0..1 keeps the factor N / (N - c L) between 1 and N / (N - L).
        if (controlArg > 1.0) {
            controlArg = 1.0;
        } else if (controlArg < 0.00) {
            controlArg = 0.0;
        }
        System.out.println("控制参数： " + controlArg);
    }

    private native double[] biasedXcorr(double[] data1, double[] data2);
}
