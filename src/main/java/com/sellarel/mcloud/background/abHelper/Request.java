/*
 * A command waiting to be sent with its optional byte payload; overlap requests from onRecv
 * replace any overlap request still queued.
 */
package com.sellarel.mcloud.background.abHelper;

public class Request {

    public int command;

    public byte[] params;

    /**
     * 表示是否清除已有的命令，重新加入一条新的命令
     */
    public boolean overlap;

    public Request(int cmd, byte[] param) {
        command = cmd;
        params = param;
        overlap = false;
    }

    public Request(int cmd, byte[] param, boolean overlap) {
        command = cmd;
        params = param;
        this.overlap = overlap;
    }

}
