/*
 * Opens a connection by address and exposes its byte streams until close.
 */
package com.sellarel.mcloud.background;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 测量服务的蓝牙 IO 内部接口
 * 
 */
public interface IChannel {

	int open(String address);

	InputStream getInputStream();

	OutputStream getOutputStream();

	int close();
}
