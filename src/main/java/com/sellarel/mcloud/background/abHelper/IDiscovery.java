/*
 * Declares device search: set up and release with a Context, search for a device type and address,
 * cancel, and test whether a string fits the device; constants give status and result codes.
 */
package com.sellarel.mcloud.background.abHelper;

import android.content.Context;

import com.sellarel.mcloud.background.DeviceType;

public interface IDiscovery {

    int STATUS_DISCOVERY_NOT_START = 0x0000;
    int STATUS_DISCOVERYING = 0x0001;
    int STATUS_DISCOVERY_FINISHED = 0x0002;

    int RESULT_SEARCH = 0x3000;
    int RESULT_NOT_FOUND = 0x3001;
    int RESULT_FOUND = 0x3002;

    int init(Context ctx);

    /**
     * 判断是否为该设备的可行地址
     *
     * @return true 是，false 不是
     */
    boolean isProbable(String dev);

    /**
     * 搜索一个蓝牙设备
     */
    int search(DeviceType devType, String mac);

    int cancel();

    int uninit(Context ctx);

}
