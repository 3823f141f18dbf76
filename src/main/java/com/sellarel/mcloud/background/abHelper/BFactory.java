/*
 * Maps device numbers to DeviceType values and back, and builds and caches one discovery helper
 * and one worker per DeviceType. setCallback has to run first, because every helper and worker is
 * built with the Context and Handler it stores. specifyBT2 has to run before blood pressure or
 * holter helpers are first created. getWorker calls getDiscovery first, then hands that discovery
 * to Bluetooth-based workers as their IChannel, while audio workers get the Context instead.
 * getChannel does not use the per-type cache: it hands out one shared Bluetooth 2.0 instance and
 * one shared BLE instance across all types.
 */
package com.sellarel.mcloud.background.abHelper;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.audio.AudioDiscovery;
import com.sellarel.mcloud.background.ble.BluetoothBLEHelper;
import com.sellarel.mcloud.background.bloodoxygen.BOWorker;
import com.sellarel.mcloud.background.bloodpressure.BPWorker;
import com.sellarel.mcloud.background.bloodsugar.BloodSugarCommunicater;
import com.sellarel.mcloud.background.bt.Bluetooth2Helper;
import com.sellarel.mcloud.background.eartemperature.AudioWorker;
import com.sellarel.mcloud.background.ecg.EcgWorker;
import com.sellarel.mcloud.background.fetalheart.HrmeasureAudioThread;
import com.sellarel.mcloud.background.idcard.IDCardWorker;
import com.sellarel.mcloud.background.urine.UrineWorker;
import com.sellarel.mcloud.background.welfarecard.WelfareWorker;

import java.util.HashMap;

public class BFactory {

    private static final String TAG = null;

    /**
     * Null until setCallback runs; it is passed to the audio workers when getWorker creates them.
     */
    private static Context mContext;

    /**
     * Null until setCallback runs; it is captured by every helper and worker at creation, so a
     * later setCallback does not reach instances that are already cached.
     */
    private static Handler mCallback;

    /**
     * Only specifyBT2 sets this, and nothing resets it to false. It is read at creation time by
     * getChannelType and createDiscovery, for both BLOOD_PRESSURE and HOLTER.
     */
    private static boolean mUseBT2 = false;

    public static void setCallback(Context context, Handler callback) {
        BFactory.mContext = context;
        BFactory.mCallback = callback;
    }

    /**
     * Only device number 1 (BLOOD_PRESSURE in getDeviceEnum) turns the flag on; any other number
     * leaves it unchanged. The flag also switches HOLTER to Bluetooth 2.0.
     */
    public static void specifyBT2(int deviceNum) {
        /*
         * 血压使用蓝牙2.0
         */
        if (deviceNum == 1) {
            BFactory.mUseBT2 = true;
        }
    }

    /**
     * Inverse of getDeviceNum; any number without a case, such as 0 or 8, yields null. For
     * example, 101 gives WELFARE_CARD.
     */
    public static DeviceType getDeviceEnum(int number) {
        DeviceType type = null;
        switch (number) {
            case 1:
                type = DeviceType.BLOOD_PRESSURE;
                break;
            case 2:
                type = DeviceType.BLOOD_OXYGEN;
                break;
            case 3:
                type = DeviceType.TEMPERATURE;
                break;
            case 4:
                type = DeviceType.BLOOD_SUGURE;
                break;
            case 5:
                type = DeviceType.FETAL_HEART;
                break;
            case 6:
                type = DeviceType.HOLTER;
                break;
            case 7:
                type = DeviceType.URINE_ANALYSIS;
                break;
            case 100:
                type = DeviceType.ID_CARD;
                break;
            case 101:
                type = DeviceType.WELFARE_CARD;
                break;
        }

        return type;
    }

    /**
     * A null type, or one without a case, gives 0, and getDeviceEnum maps 0 back to null, so the
     * round trip stays consistent.
     */
    public static int getDeviceNum(DeviceType type) {
        int result = 0;

        if (type == null) {
            return result;
        }

        switch (type) {
            case BLOOD_PRESSURE:
                result = 1;
                break;
            case BLOOD_OXYGEN:
                result = 2;
                break;
            case TEMPERATURE:
                result = 3;
                break;
            case BLOOD_SUGURE:
                result = 4;
                break;
            case FETAL_HEART:
                result = 5;
                break;
            case HOLTER:
                result = 6;
                break;
            case URINE_ANALYSIS:
                result = 7;
                break;
            case ID_CARD:
                result = 100;
                break;
            case WELFARE_CARD:
                result = 101;
                break;
        }

        return result;
    }

    /**
     * Only HOLTER returns false. A null type throws NullPointerException at the switch.
     */
    public static boolean isAutoOpen(DeviceType type) {
        boolean result = true;
        switch (type) {
            case HOLTER:
                result = false;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Entries stay until closeWorker removes them, so repeated getWorker calls return the same
     * instance.
     */
    private static HashMap<DeviceType, IWorker> mWorkers = new HashMap<DeviceType, IWorker>();

    private static HashMap<DeviceType, IDiscovery> mDiscoverys = new HashMap<DeviceType, IDiscovery>();

    /**
     * Reads the cache only and never creates; it returns null if nothing is cached for the type.
     */
    public static IDiscovery fetchDiscovery(DeviceType type) {
        return mDiscoverys.get(type);
    }

    /**
     * 获取设备对应的Discovery，优先使用缓存池中的实例。
     */
    public static IDiscovery getDiscovery(DeviceType type) {
        // 尝试返回缓存池中已经存在的Discovery类。
        IDiscovery discovery = fetchDiscovery(type);
        // createDiscovery can return null, and that null is stored too, but it cannot be told
        // apart from a missing entry, so creation is retried on each call.
        if (discovery != null) {
            return discovery;
        }

        // 没有则进行创建并存入缓存池。
        discovery = createDiscovery(type, mCallback);
        mDiscoverys.put(type, discovery);

        return discovery;
    }

    /**
     * Audio types map to ChannelType.AUDIO and get null. The result can be a different object from
     * the type's cached discovery.
     */
    public static IChannel getChannel(DeviceType type) {
        ChannelType channelType = getChannelType(type);
        return createChannel(channelType, mCallback);
    }

    public static IWorker fetchWorker(DeviceType type) {
        return mWorkers.get(type);
    }

    /**
     * getDiscovery runs before the worker cache is checked. After closeDiscovery, a call here
     * caches a fresh discovery even when the old worker is returned, and that worker still holds
     * the previous one.
     */
    public static IWorker getWorker(DeviceType type) {
        IDiscovery discovery = getDiscovery(type);

        IWorker worker = fetchWorker(type);
        if (worker != null) {
            return worker;
        }

        switch (type) {
            case BLOOD_PRESSURE:
                // The discovery object itself serves as the worker's channel; createDiscovery
                // builds Bluetooth2Helper or BluetoothBLEHelper for this type.
                worker = new BPWorker(mCallback, (IChannel) discovery);
                break;
            case BLOOD_OXYGEN:
                worker = new BOWorker(mCallback, (IChannel) discovery);
                break;
            case TEMPERATURE:
                // Audio-based workers ignore the discovery and build on the Context from
                // setCallback.
                worker = new AudioWorker(mContext, mCallback);
                break;
            case BLOOD_SUGURE:
                worker = new BloodSugarCommunicater(mContext, mCallback);
                break;
            case FETAL_HEART:
                worker = new HrmeasureAudioThread(mContext, mCallback);
                break;
            case HOLTER:
                worker = new EcgWorker(mCallback,
                        (IChannel) discovery);
                break;
            case URINE_ANALYSIS:
                worker = new UrineWorker(mCallback, (IChannel) discovery);
                break;
            case WELFARE_CARD:
                worker = new WelfareWorker(mCallback,
                        (IChannel) discovery);
                break;
            case ID_CARD:
                worker = new IDCardWorker(mCallback, (IChannel) discovery);
                break;
            default:
                break;
        }

        // Only non-null workers are cached; a type without a worker is retried on every call.
        if (worker != null) {
            mWorkers.put(type, worker);
        }
        return worker;
    }

    /**
     * Only drops the cache entry; no method on the removed worker is called here. Both logged
     * values are the same entry, read before and during removal.
     */
    public static void closeWorker(DeviceType type) {
        IWorker current = mWorkers.get(type);
        IWorker closeWorker = mWorkers.remove(type);
        Log.v(TAG, "type = " + type + "current =" + current + "closeWorker : "
                + closeWorker);
    }

    /**
     * Types without a case fall back to BT_2. The choice for blood pressure and holter follows
     * mUseBT2 at the moment of the call.
     */
    private static ChannelType getChannelType(DeviceType type) {
        ChannelType result = ChannelType.BT_2;
        switch (type) {
            case BLOOD_PRESSURE:
                result = mUseBT2 ? ChannelType.BT_2 : ChannelType.BLE;
                break;
            case BLOOD_OXYGEN:
                result = ChannelType.BT_2;
                break;
            case TEMPERATURE:
                result = ChannelType.AUDIO;
                break;
            case BLOOD_SUGURE:
                result = ChannelType.AUDIO;
                break;
            case FETAL_HEART:
                result = ChannelType.AUDIO;
                break;
            case HOLTER:
                result = mUseBT2 ? ChannelType.BT_2 : ChannelType.BLE;
                break;
            case URINE_ANALYSIS:
                result = ChannelType.BLE;
                break;
            case ID_CARD:
                result = ChannelType.BT_2;
                break;
            case WELFARE_CARD:
                result = ChannelType.BT_2;
                break;
        }

        return result;
    }

    /**
     * 创建设备对应的Discovery。<br>
     * <ul>
     * <li>蓝牙设备返回蓝牙2.0或BLE的处理类对象。
     * <li>音频设备返回音频的处理类对象。
     * <li>其他设备返回null。
     * </ul>
     */
    private static IDiscovery createDiscovery(DeviceType type,
                                              Handler callback) {
        IDiscovery discovery = null;
        switch (type) {
            case BLOOD_PRESSURE:
                // mUseBT2 is read only here at creation; a cached helper keeps its Bluetooth kind
                // even if the flag is set later.
                discovery = mUseBT2 ? new Bluetooth2Helper(callback)
                        : new BluetoothBLEHelper(callback);
                break;
            case BLOOD_OXYGEN:
                discovery = new Bluetooth2Helper(callback);
                break;
            case TEMPERATURE:
                discovery = new AudioDiscovery(callback);
                break;
            case BLOOD_SUGURE:
                discovery = new AudioDiscovery(callback);
                break;
            case FETAL_HEART:
                discovery = new AudioDiscovery(callback);
                break;
            case HOLTER:
                discovery = mUseBT2 ? new Bluetooth2Helper(callback)
                        : new BluetoothBLEHelper(callback);
                break;
            case URINE_ANALYSIS:
                discovery = new BluetoothBLEHelper(callback);
                break;
            case WELFARE_CARD:
                discovery = new Bluetooth2Helper(callback);
                break;
            case ID_CARD:
                discovery = new Bluetooth2Helper(callback);
                break;
            default:
                break;
        }
        return discovery;
    }

    public static void closeDiscovery(DeviceType type) {
        // The next getDiscovery or getWorker for this type builds a new helper; a cached worker
        // keeps the old one.
        mDiscoverys.remove(type);
    }

    /**
     * Created lazily on the first BT_2 request and shared by every type that maps to BT_2; it
     * keeps the Handler from that first request.
     */
    private static IDiscovery mBt2Discovery;

    /**
     * Created lazily on the first BLE request and shared by every type that maps to BLE; it keeps
     * the Handler from that first request.
     */
    private static IDiscovery mBleDiscovery;

    /**
     * 创建不同连接方式的实例。<br>
     * <ul>
     * <li>蓝牙2.0使用同一个创建的实例。</li>
     * <li>蓝牙4.0使用同一个创建的实例。</li>
     * <li>音频接口没有创建实例。</li>
     * </ul>
     */
    private static IChannel createChannel(ChannelType channelType,
                                          Handler callback) {
        // For example, URINE_ANALYSIS, and BLOOD_PRESSURE without Bluetooth 2.0, both receive the
        // same mBleDiscovery instance. These shared instances are separate from those in
        // mDiscoverys.
        switch (channelType) {
            case BT_2:
                if (mBt2Discovery == null) {
                    mBt2Discovery = new Bluetooth2Helper(callback);

                }
                return (IChannel) mBt2Discovery;
            case BLE:
                if (mBleDiscovery == null) {
                    mBleDiscovery = new BluetoothBLEHelper(callback);
                }
                return (IChannel) mBleDiscovery;
            case AUDIO:
                return null;

        }
        return null;
    }

    public static enum ChannelType {
        BT_2, BLE, AUDIO
    }

}
