/*
 * Outgoing command with its parameter bytes and a flag marking whether it may overlap.
 */
package com.sellarel.mcloud.background;

/**
 * 为服务发送的消息指令规划
 * 
 */
public class Request {
	public int command;
	public byte[] params;
	public boolean overlap; //是否 overlap

	/**
	 * Two-argument form leaves overlap false.
	 */
	public Request(int cmd, byte[] param) {
		this.command = cmd;
		this.params = param;
		this.overlap = false;
	}
	
	public Request(int cmd, byte[] param, boolean overlap) {
		this.command = cmd;
		this.params = param;
		this.overlap = overlap;
	}
}
