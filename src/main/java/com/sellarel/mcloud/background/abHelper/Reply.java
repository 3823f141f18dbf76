/*
 * One message from the device; the constructor's command of -1 marks a reply that answers no sent
 * command.
 */
package com.sellarel.mcloud.background.abHelper;

/**
 * 仪器向手机发送指令封装
 */
public class Reply {

    /**
     * 发送的指令
     */
    public int command;

    /**
     * 指令返回的回执结果
     */
    public int status;

    /**
     * 返回的详细结果
     */
    public byte[] detail;

    public Reply() {
        command = -1;
        status = 0;
        detail = null;
    }
}
