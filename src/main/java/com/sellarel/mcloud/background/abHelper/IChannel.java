package com.sellarel.mcloud.background.abHelper;

import com.sellarel.mcloud.background.DeviceType;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Byte transport to a device; streams are fetched only after open returns 0.
 */
public interface IChannel {

    /**
     * 设备操作
     * @param devType 设备类型
     * @param sn 操作设备序列码
     * @return 0 成功，否则 error
     */
    int open(DeviceType devType, String sn);

    InputStream getInputStream();

    OutputStream getOutputStream();

    int close();

}
