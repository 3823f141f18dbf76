package com.sellarel.mcloud.background.abHelper;

public interface IProtocal {

    /**
     * 命令表示为一次测量的开始
     */
    int MSG_START_MEASURE = 0x4000;
    /**
     * 命令表示为一次测量的结束
     */
    int MSG_END_MEASURE = 0x4001;

    /**
     * 根据当前命令，将参数打包成设备可识别的字节码
     *
     * @param rq 执行的命令，
     * @return 转换后的字节码
     */
    byte[] pack(Request rq);

    /**
     * 将设备返回的字节码反解释为协议能识别的格式
     */
    Reply[] unpack(int cmd, byte[] buf);

    /**
     * Milliseconds the sender waits for a reply before retrying; BTCommunicator makes at most
     * three attempts.
     */
    int getExpiration(int cmd);

    /**
     * 根据设备返回命令是否与发送命令匹配
     *
     * @param cmd      发送的命令
     * @param recvdCmd 接收到的命令
     * @return true 匹配，false，不匹配
     */
    boolean isValid(int cmd, int recvdCmd);

}
