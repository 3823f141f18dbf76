/*
 * Packs millisecond time gaps into one int made of half-minute segments, seconds and 4 ms steps,
 * unpacks them again, and formats them or wall-clock times as text. Each instance also keeps a
 * table of covered ranges in mSegments, keyed by start with duration as value. addSegment asks
 * segmentCross how a new range meets the table, then merges it or inserts it. contains tests one
 * point against the stored ranges, and clone copies the table so the copies can grow
 * independently.
 */
package com.sellarel.mcloud.background.util;

import android.util.SparseIntArray;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyTimeStamp implements Cloneable {
    public static final int SEGMENT_STEP = 30 * 1000;// 数值段的步长,目前半分钟为一格
    public static final int SECOND_STEP = 1000;// 数值段的子步长，1秒
    public static final int MILLI_SEC_STEP = 4;// 数值段的最小步长，目前设置为4毫秒为步长
    /**
     * A SparseIntArray keeps its keys sorted ascending, and segmentCross relies on that when it
     * walks them in order.
     */
    public SparseIntArray mSegments = new SparseIntArray();

    public static final int INCLUDE = 0;// 包含
    public static final int CROSS_1 = 1;// 之间相交
    public static final int CROSS_2 = 2;// 被包含
    public static final int CROSS_3 = 3;// 之间相交
    public static final int EXCLUDE = 4;// 被排除在外了

    /**
     * Example: a gap of 75123 ms gives 2 segments, 15 seconds and 123/4 = 30 steps, so the last 3
     * ms are dropped and decoding yields 75120. Only the low 16 bits of the segment count are
     * kept.
     */
    public static int getTimeStampByGap(long gap) {
        int sect = (int) (gap / SEGMENT_STEP);

        int sec = (int) ((gap % SEGMENT_STEP) / SECOND_STEP);
        int ss = (int) ((gap % SECOND_STEP)) / MILLI_SEC_STEP;
        // 高16位为段数，中8位为秒，低8位为4毫秒步数
        return ((sect & 0xFFFF) << 16) | ((sec & 0xFF) << 8) | (ss & 0xFF);
    }

    public static long getGapByTimeStamp(int timeStamp) {
        // 计算对应的时间间隔（毫秒）
        int sect = (timeStamp >> 16) & 0xFFFF;
        int sec = (timeStamp >> 8) & 0xFF;// 拿出秒
        int ss = (timeStamp) & 0xFF;// 拿出毫秒
        // Even the highest packed value, 65535 segments of 30000 ms plus the seconds and steps,
        // stays below the int limit, so this sum does not overflow before it is widened.
        return sect * SEGMENT_STEP + sec * SECOND_STEP + ss * MILLI_SEC_STEP;
    }

    public static String toString(int timeStamp){
        int sect = (timeStamp >> 16) & 0xFFFF;
        int sec = (timeStamp >> 8) & 0xFF;
        // An hour holds 120 half-minute segments, so segment 2 with 15 seconds prints as 0:1:15.
        // The 4 ms part is ignored, and the fields are not zero-padded.
        int hour = sect / 120;
        int minute = (sect % 120)/2;
        int halfMinute = sect % 2;
        int second = halfMinute * 30;
        second += sec;
        String result = hour + ":" +minute + ":" + second;
        return result;
    }

    public static String getTimeString(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
        return format.format(new Date(time));
    }

    public static String getTimeString2(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yy_MM_dd_HH_mm_ss");
        return format.format(new Date(time));
    }

    public static String getTimeStringShort(long timeGap) {
        // Truncates to whole seconds, and hours do not wrap at 24; for example, 3725000 ms prints
        // as 01:02:05.
        timeGap = timeGap / 1000;
        int hours = (int) (timeGap / 3600);
        int minute = (int) (timeGap % 3600) / 60;
        int second = (int) (timeGap % 60);
        String result = String.format("%02d:%02d:%02d", hours, minute, second);
        return result;
    }

    /**
     * 返回相交类型,0包含(start,duration), 1之间相交且其右边处于范围内,2之间被包含,3之间相交且其左边处于范围内,4之间被排除在外了,
     */

    public int segmentCross(int start, int duration, int Outkey[]) {
        // Keys are visited in ascending order. Outkey[0] holds the last key checked, which is the
        // matched segment when a crossing is returned. A range that starts at a segment's start or
        // ends at its end counts as crossing it.
        for (int i = 0; i < mSegments.size(); i++) {
            int key = mSegments.keyAt(i);
            int value = mSegments.valueAt(i);
            Outkey[0] = key;
            // The range ends before this segment starts, so the loop tries the next one.
            if ((start < key) && (start + duration < key))
                continue;
            else if ((start < key) && (start + duration >= key + value))
                return INCLUDE;// (key, key+value)包含
            else if ((start < key) && (start + duration > key)
                    && (start + duration < key + value))
                return CROSS_1;// (key, start+duration)进入子范围(key,key+value)内
            else if ((start >= key) && (start + duration <= key + value))
                return CROSS_2;// (start+duration,key)子范围被包含在(key,key+value)
            else if ((start >= key) && (start <= key + value)
                    && (start + duration > key + value))
                return CROSS_3;// (key + value, start+duration)进入子范围(key,key+value)内
            else if (start > key + value)
                continue;
        }
        return EXCLUDE;// 被排除在外了
    }

    public boolean contains(int timeStamp) {
        for (int i = 0; i < mSegments.size(); i++) {
            int key = mSegments.keyAt(i);
            int value = mSegments.valueAt(i);
            // Bounds are exclusive: for a segment at 100 lasting 50, stamps 100 and 150 return
            // false while 101 returns true.
            if (timeStamp > key && timeStamp < key + value)
                return true;
        }
        return false;
    }

    /**
     * 扩充范围
     */
    public void addSegment(int start, int duration) {
        int[] currentKey = new int[1];
        int type = segmentCross(start, duration, currentKey);
        // Only the one segment that segmentCross returned is merged.
        switch (type) {
            case INCLUDE:
                mSegments.delete(currentKey[0]);
                mSegments.put(start, duration);
                break;
            case CROSS_1:
                // The new range starts earlier and ends inside: for a stored (100, 50) and a new
                // (80, 40), the duration becomes 100 − 80 + 50 = 70, giving (80, 70), which still
                // reaches 150.
                duration = currentKey[0] - start
                        + mSegments.get(currentKey[0]);
                mSegments.delete(currentKey[0]);
                mSegments.put(start, duration);
                break;
            case CROSS_3:
                // The stored segment is stretched to the new end: a stored (100, 50) plus a new
                // (130, 40) gives a duration of 130 + 40 − 100 = 70, and put overwrites the old
                // value at key 100.
                duration = start + duration - currentKey[0];
                mSegments.put(currentKey[0], duration);
                break;
            case CROSS_2:
                // The range already lies inside a stored segment, so nothing changes.
                break;
            case EXCLUDE:
                mSegments.put(start, duration);
                break;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MyTimeStamp o = null;
        try {
            o = (MyTimeStamp) super.clone();
            o.mSegments = mSegments.clone();// 分段表需深拷贝，否则两个对象共享同一实例
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Returns null if super.clone fails.
        return o;
    }
}
