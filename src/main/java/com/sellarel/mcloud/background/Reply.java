/*
 * Decoded incoming message; command stays -1 and detail null until set.
 */
package com.sellarel.mcloud.background;

/**
 * 为服务接收的消息指令规则
 * 
 */
public class Reply {
	public int command = -1;
	public int status = 0;
	public byte[] detail = null;
}
