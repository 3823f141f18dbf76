/*
 * Packs Requests into bytes and unpacks received bytes into Replies, with per-message expiry and
 * validity checks.
 */
package com.sellarel.mcloud.background;

/**
 * 为服务提供的分包组包内部接口
 * 
 */
public interface IProtocal {

	int MSG_START_MEASURE = 0x4000;
	int MSG_END_MEASURE = 0x4001;

	byte[] pack(Request req);

	Reply[] unpack(int bytes, byte[] data);

	int getExpiration(int msg);

	boolean isValid(int msg, int param);
}
