/*
 * Turns one block of audio samples into a beat rate per minute and carries the last accepted rate
 * into the next block. A single instance from getInstance owns a HrmeasureAudioDataProcessor.
 * getFreq runs the processor, asks for the correlation corrected with the last rate, takes the lag
 * of the highest value and converts it with 60 * sampleFreq / lag. A peak under 0.68 or a lag
 * under 1100 gives 0, and the remembered rate resets to 100. getXcorrFreq0 with findCrest is
 * another search that collects crests rising and falling for more than 80 samples each.
 */
package com.sellarel.mcloud.background.fetalheart;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * 胎儿心跳信号处理算法类
 */
public class HrmeasureGetSmoothFreq {
    private static String TAG = "MedAudioRecord";

    /**
     * Built lazily by getInstance, whose synchronized check lets only one instance be created.
     */
    private static HrmeasureGetSmoothFreq hrmeasureGetSmoothFreq;

    /**
     * Caps the crests getXcorrFreq0 stores and sets its array length.
     */
    private byte maxCrestNum = 10; // 检测峰值的个数
    private boolean isbiased = true;// 为true时得到需要分析的峰值，为false时进行峰值选取
    /**
     * findCrest accepts a rise only if its top exceeds this normalized value.
     */
    private double threadhold = 0.3; // 定义峰值寻找的下限
    /**
     * Both the rise and the fall must last more than this many samples, about 18 ms at 4410 Hz.
     */
    private int lengthcrest = 80; // 定义峰值寻找的边界长度限制

    private HrmeasureAudioDataProcessor hrmeasureAudioDataProcessor;
    private int sampleFreq;
    private int leftBoundary;
    private int rightBoundary;

    private HrmeasureGetSmoothFreq() {
        hrmeasureAudioDataProcessor = new HrmeasureAudioDataProcessor();
        // Read once: 4410 unless setSampleFreq changed the shared static factor before; later
        // changes are not seen here.
        sampleFreq = hrmeasureAudioDataProcessor.getSampleFreq();
        // Copied at construction, 900 and 8820 unless the public static fields changed first;
        // curve index i means lag i + leftBoundary.
        leftBoundary = HrmeasureAudioDataProcessor.startPoint;
        rightBoundary = HrmeasureAudioDataProcessor.endPoint;
    };

    public static synchronized HrmeasureGetSmoothFreq getInstance() {
        if (hrmeasureGetSmoothFreq == null) {
            hrmeasureGetSmoothFreq = new HrmeasureGetSmoothFreq();
        }
        return hrmeasureGetSmoothFreq;
    }

    /** 如果上次检测到心跳，存储心跳频率 */
    private double lastXcorrFreq = 100;

    /**
     * 计算心跳频率
     * 
     * @param data
     * @return
     */
    public double getFreq(short[] data) {
        double freq = 0;
        // Locale.US fixes the decimal point, so Double.valueOf can parse the one-decimal text
        // whatever the default locale is.
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        hrmeasureAudioDataProcessor.audioDataProcessing(data);
        // /根据历史数据，选择是否对xcorr进行差分修正
        freq = getXcorrFreq(hrmeasureAudioDataProcessor.getBetterXcorr(lastXcorrFreq));
        if (freq != 0) {
            // 格式化频率
            freq = Double.valueOf(df.format(freq));
            lastXcorrFreq = freq;
        } else {
            // A miss resets the history to 100 instead of keeping the previous rate.
            lastXcorrFreq = 100;
        }

        System.out.println("经过优化的频率" + freq);
        return freq;
    }

    // 从互相关矩阵中寻找用于计算频率的峰值
    private double getXcorrFreq(double[] temp1) {
        double freqGot = 0;

        double MaxCrest = 0;
        int crestLocation = 0;

        // Strict < keeps the first of equal maxima. Because the search starts from 0, a curve with
        // no positive value leaves index 0, which the 0.68 test then rejects.
        for (int i = 0; i < temp1.length; i++) {
            if (MaxCrest < temp1[i]) {
                MaxCrest = temp1[i];
                crestLocation = i;
            }
        }
        crestLocation = crestLocation + leftBoundary;
        // Index 1746 gives lag 2646, and 60 * 4410 / 2646 = 100.0 beats per minute.
        freqGot = (60.0 * sampleFreq) / crestLocation; // 计算并返回频率
        Log.e(TAG, "峰点" + crestLocation + "/" + MaxCrest);
        // At 4410 Hz the accepted lags run from 1100 to 8819, which is about 240.5 down to 30.0
        // per minute. Any other lag, or a peak under 0.68, returns 0.
        if (MaxCrest < 0.68 || crestLocation < 1100) {
            freqGot = 0;
        }
        return freqGot;
    }

    // 从互相关矩阵中寻找用于计算频率的峰值
    @SuppressWarnings("unused")
    private double getXcorrFreq0(double[] temp1) {
        int crestLocation = 0;
        double freqGot = 0;

        byte crestNum = 0;

        int[] crestLocationArray = new int[maxCrestNum];
        double MaxCrest = 0;
        int crestLocationInArray = 0;

        int head = 0;
        // last equals the curve length, 7920 by default, so findCrest stops 10 short of the end.
        int last = rightBoundary - leftBoundary;
        System.out.println("是否是有偏估计" + isbiased);

        do {

            // Each search starts one past the previous crest. A 0 return ends the loop, and at
            // most maxCrestNum crests are kept.
            crestLocation = findCrest(temp1, head, last);
            if (crestLocation != 0) {
                System.out.println("打印找着所以的峰点:位置：" + crestLocation + "值" + temp1[crestLocation]);
                crestLocationArray[crestNum] = crestLocation;
                crestNum++;
                if (crestNum >= maxCrestNum) {
                    break;
                }

            }
            head = crestLocation;
        } while (crestLocation != 0);

        // With no crest found, freqGot stays 0; otherwise the highest stored crest is chosen.
        if (crestNum != 0) {

            MaxCrest = temp1[crestLocationArray[0]]; // 从这里记录最高峰值Xorr的位置
            crestLocation = crestLocationArray[0];
            for (int i = 1; i < crestNum; i++) {
                if (MaxCrest < temp1[crestLocationArray[i]]) {
                    MaxCrest = temp1[crestLocationArray[i]];
                    crestLocation = crestLocationArray[i];
                    crestLocationInArray = i;
                }
            }
            isbiased = true;
            if (isbiased == false) {
                int i = 0;
                double threadhold = 0.80;
                int nextCrest = 0;
                int crestLocationTemp = 0;
                boolean finded = false;
                System.out.println("最高峰：" + MaxCrest);
                while (finded == false) {
                    while ((Math.abs(MaxCrest - temp1[crestLocationArray[i]]) > threadhold * MaxCrest) & (i < crestLocationInArray)) {
                        i++;
                    }

                    crestLocationTemp = crestLocationArray[i];
                    // 根据当前的峰值找到下一个峰值，并求出一阶倒数
                    nextCrest = (crestLocation - crestLocationTemp) / (crestLocationTemp + leftBoundary);
                    if (Math.abs((crestLocationTemp + leftBoundary) * nextCrest + crestLocationTemp - crestLocation) < 30) {
                        finded = true;
                    }
                    if (finded) {
                        break;
                    }
                    if (i < crestLocationInArray) {
                        i++;
                    } else {
                        break;
                    }
                }
                if (finded) {
                    crestLocation = crestLocationTemp + leftBoundary;
                    freqGot = (60.0 * sampleFreq) / crestLocation;
                } else {
                    crestLocation = crestLocation + leftBoundary;
                    freqGot = (60.0 * sampleFreq) / crestLocation;
                }
            } else {
                // The index becomes a lag by adding leftBoundary, and then a rate as in
                // getXcorrFreq.
                crestLocation = crestLocation + leftBoundary;
                freqGot = (60.0 * sampleFreq) / crestLocation;
            }
            System.out.println("最后的峰点：" + (crestLocation - leftBoundary) + "实际位置：" + crestLocation + "估计心跳频率：" + freqGot);

        }

        return freqGot;

    }

    @SuppressWarnings("unused")
    private double[] getUnbiaseXorr(double[] temp1) {
        double[] temp2 = new double[temp1.length];
        int m = hrmeasureAudioDataProcessor.getXcorrNum();

        for (int i = 0; i < temp2.length; i++) {
            // Multiplies each value by m / (m - lag), the same as getBetterXcorr with controlArg
            // 1; it returns a new array and leaves temp1 as it was.
            temp2[i] = (temp1[i]) * m / (m - i - leftBoundary);
        }
        System.out.println("无偏估计" + Arrays.toString(temp2));
        return temp2;
    }

    // 寻找峰
    private int findCrest(double[] temp1, int locationleft, int locationright) {

        boolean finded = false; // 表示峰是否找到
        boolean turningpoint = false; // 表示上，下降阶段的分开点
        double MaxCrest = 0;
        int crestLength1 = 0; // 升段长度
        int crestLength2 = 0; // 降段长度
        int crestLocation = 0; // 寻找过程中的峰值点
        // i is incremented before each test, so scanning begins at locationleft + 1. A crest index
        // is therefore never 0, and 0 can stand for none found.
        int i = locationleft;
        while (finded == false) {
            if (turningpoint == false) {

                i++;
                if (i > locationright - 10) { // 在边界附近，不再去考虑
                    finded = false;
                    crestLocation = 0;
                    break;
                }
                // Climbs while values rise and records the top index and value. The check 10
                // before locationright keeps i + 1 inside the array when locationright is at most
                // its length.
                while (temp1[i] < temp1[i + 1]) { // 如果是上升阶段
                    MaxCrest = temp1[i + 1]; // 记录最高峰值点
                    crestLength1++; // 记录升段里程
                    i = i + 1;
                    crestLocation = i;
                    if (i > locationright - 10) { // 在边界附近，不再去考虑
                        break;
                    }
                }

                if (crestLocation != 0) {
                    // A rise counts only if its top exceeds 0.3 and it climbed more than 80 steps;
                    // otherwise every counter resets and the scan resumes from the current index.
                    if ((MaxCrest > threadhold) & (crestLength1 > lengthcrest)) { // 防止噪声带来的影响
                        turningpoint = true;
                    } else {
                        finded = false;
                        MaxCrest = 0;
                        crestLength1 = 0;
                        crestLength2 = 0;
                        crestLocation = 0;
                        turningpoint = false;
                    }
                }
            } else {
                i++;
                if (i > locationright - 10) { // 在边界附近，不再去考虑
                    finded = false;
                    break;
                }
                // Descends while values fall; more than 80 falling steps confirm the crest at the
                // top of the rise.
                while (temp1[i] > temp1[i + 1]) {
                    crestLength2++;
                    i = i + 1;
                    if (crestLength2 > lengthcrest) {
                        finded = true;
                        break;
                    }
                    if (i > locationright - 10) {// 在边界附近，不再去考虑
                        finded = false;
                        break;
                    }
                }
                if (crestLength2 > lengthcrest) {
                    finded = true;
                } else {
                    // A fall that ends too soon discards the crest, and the search for a new rise
                    // continues from the current index.
                    finded = false;
                    crestLength1 = 0;
                    crestLength2 = 0;
                    crestLocation = 0;
                    turningpoint = false;
                }
            }

        }
        return crestLocation;
    }
}
