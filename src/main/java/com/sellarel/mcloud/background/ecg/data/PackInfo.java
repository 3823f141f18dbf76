package com.sellarel.mcloud.background.ecg.data;

/**
 * @Description: 长包
 * 
 */
public class PackInfo {

	/**
	 * 包总个数
	 */
	public int totalFrames;

	/**
	 * 当前包个数
	 */
	public int currentFrameIndex;
	/**
	 * 命令
	 */
	public int command;

}
