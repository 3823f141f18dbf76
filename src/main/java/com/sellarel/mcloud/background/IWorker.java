/*
 * Worker lifecycle: init with address and timeout, send or relay commands, cancel relays, then
 * uninit.
 */
package com.sellarel.mcloud.background;

import java.util.HashMap;

/**
 * 为服务提供的子线程内部接口
 * 
 */
public interface IWorker {

	int init(String address, int timeout);

	int sendTo(int cmd, HashMap<?, ?> map);

	int sendRelayTo(int cmd, HashMap<?, ?> map);

	int cancelRelay(int cmd);

	int uninit();
}
