/*
 * Runs a request/reply exchange with a device over an IChannel, leaving packing, unpacking, reply
 * matching and follow-up choice to subclasses. init opens the channel on a ConnectThread, with an
 * optional timer that closes it if no streams appear in time; once streams exist, launch starts a
 * send thread and a receive thread that loop while mActive is true. sendTo and sendRelayTo queue a
 * Request and wake the sender, which packs and writes it, then waits on the receive thread's
 * monitor for a matching reply, trying up to three times before reporting a timeout Reply. The
 * receive thread polls for bytes and passes both raw chunks and unpacked replies to onRecv, which
 * may queue a follow-up and wakes the sender. uninit stops both threads, then closes the channel.
 */
package com.sellarel.mcloud.background.abHelper;

import android.os.Handler;
import android.util.Log;

import com.sellarel.mcloud.background.BluetoothMessage;
import com.sellarel.mcloud.background.DeviceType;
import com.sellarel.mcloud.background.bt.BluetoothConfig;
import com.sellarel.mcloud.background.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BTCommunicator implements IWorker {

    private final static String TAG = "ClientWoker";

    /**
     * Size of the reusable receive buffer, so one read yields at most 2560 bytes.
     */
    private final static int MAX_PACKET_LEN = 2560;

    /**
     * Code given to onError after every attempt at a command went without a matching reply.
     */
    private static final int ERROR_TRY_TIME_OUT = 1;

    /**
     * Milliseconds the receive thread sleeps between polls of available().
     */
    private static final int WAITING_SLICE = 20;

    /**
     * Told through msg_socket_disconnected when a read fails.
     */
    private Handler mResultNotifier;

    private IChannel mChannel;

    private InputStream mInputStream;

    private OutputStream mOutputStream;

    /**
     * Regular FIFO of pending requests; its monitor also guards mOverlapCommandList.
     */
    private Queue<Request> mCommandList = new LinkedList<Request>();

    /**
     * Filled only by onRecv, which clears it first, so it holds at most one request; the sender
     * takes from it only when the regular queue is empty.
     */
    private Queue<Request> mOverlapCommandList = new LinkedList<Request>();

    /**
     * Cleared by cease; ConnectThread checks it after open so a link opened after uninit starts no
     * threads.
     */
    private volatile boolean mConnecting = false;

    private ConnectThread mConnectThread;

    /**
     * Daemon timer for the connect timeout, cancelled by ConnectThread once the channel opens.
     */
    private Timer mTimeoutTimer;

    private volatile boolean mActive = false;

    private SendThread mSendThread;

    private RecvThread mRecvThread;

    /**
     * Timeout task of the latest init that had a positive timeout.
     */
    TimerTask mConnectTimeOutTask;

    /**
     * Command of the request in flight, written by the send thread and read by unpack, onReceived
     * and onError.
     */
    private int mLastCmd;

    /**
     * Time of the last read that unpacked into replies; only logged.
     */
    private long mLastRecvTS = 0L;

    /**
     * Total bytes read since construction, reported as the status of each raw-chunk reply.
     */
    private int mReceivedLen = 0;

    public BTCommunicator(Handler handler, IChannel channel) {
        mResultNotifier = handler;
        mChannel = channel;
    }

    /**
     * Returns 0 once the connect thread is started, without waiting for the link; -1 only when the
     * channel is gone after uninit. The timer fires after nTimeoutMs plus
     * BluetoothConfig.getConnectDelay(), and a timeout of 0 or less arms no timer.
     */
    @Override
    public int init(String sn, int nTimeoutMs) {
        Log.v(TAG, "init +" + sn);

        if (mChannel == null) {
            return -1;
        }

        mConnecting = true;
        mConnectThread = new ConnectThread(sn);
        mConnectThread.start();
        if (nTimeoutMs > 0) {
            // A timeout left from an earlier init is dropped together with its timer, so one
            // timeout is armed at a time.
            if (mConnectTimeOutTask != null) {
                mConnectTimeOutTask.cancel();
                mTimeoutTimer.cancel();
            }
            mTimeoutTimer = new Timer(true);
            mConnectTimeOutTask = new ConnectTimeOutTask();
            mTimeoutTimer.schedule(mConnectTimeOutTask, nTimeoutMs + BluetoothConfig.getConnectDelay());
        }
        Log.v(TAG, "init -");
        return 0;
    }

    /**
     * Returns -1 before launch or after cease. The payload is the "data" entry and the cast fails
     * with ClassCastException if it is not a byte[]. onPrevOperation runs on the caller's thread
     * after the request is queued, so sending may already have begun.
     */
    @Override
    public int sendTo(int cmd, HashMap<?, ?> param) {
        if (!mActive) {
            return -1;
        }

        byte[] params = null;
        if (param != null) {
            params = (byte[]) param.get("data");
        }

        Request rq = new Request(cmd, params);
        synchronized (mCommandList) {
            mCommandList.add(rq);
        }
        Log.d(TAG, "send command  add" + rq.command);
        // The send thread waits on its own monitor, so the notify must hold it.
        synchronized (mSendThread) {
            mSendThread.notify();
        }

        onPrevOperation(param);
        return 0;
    }

    /**
     * Queues exactly as sendTo does.
     */
    @Override
    public int sendRelayTo(int cmd, HashMap<?, ?> param) {
        if (!mActive) {
            return -1;
        }

        byte[] params = null;
        if (param != null) {
            params = (byte[]) param.get("data");
        }

        Request rq = new Request(cmd, params);
        synchronized (mCommandList) {
            mCommandList.add(rq);
        }
        synchronized (mSendThread) {
            mSendThread.notify();
        }

        onPrevOperation(param);
        return 0;
    }

    /**
     * Queues nothing; it only hands {"cancelRelay": cmd} to onPrevOperation, and it does so even
     * when the link is not active.
     */
    @Override
    public int cancelRelay(int cmd) {
        HashMap<String, Integer> param = new HashMap<String, Integer>();
        param.put("cancelRelay", cmd);
        onPrevOperation(param);
        return 0;
    }

    /**
     * @return 获取设备类型
     */
    public abstract DeviceType getDeviceType();

    /**
     * 发送之前执行的操作，与具体项目相关
     */
    public abstract void onPrevOperation(HashMap<?, ?> param);

    /**
     * 执行完当前命令后，下一个操作是什么
     *
     * @param prev 前一个执行的命令
     */
    public abstract Request onNextOperation(Reply prev);

    /**
     * 根据当前命令，将参数打包成设备可识别的字节码
     *
     * @param rq 执行的命令，
     * @return 转换后的字节码
     */
    public abstract byte[] pack(Request rq);

    /**
     * Called on the receive thread with mLastCmd and the bytes of one read; a null result makes
     * the receive thread keep reading, otherwise each reply goes through onRecv.
     */
    public abstract Reply[] unpack(int cmd, byte[] buf);

    /**
     * Milliseconds the sender waits for a reply per attempt; by Object.wait rules 0 means no limit
     * and a negative value throws.
     */
    public abstract int getExpiration(int cmd);

    /**
     * Decides whether a received command answers the sent one; the sender retries while it returns
     * false.
     */
    public abstract boolean isValid(int cmd, int received);

    /**
     * Runs on the receive thread, or on the send thread through onError. A follow-up with overlap
     * set replaces any overlap request still waiting; others join the regular queue.
     */
    protected int onRecv(Reply rp) {
        Log.v(TAG, "on Recv +" + rp);
        Request rq = onNextOperation(rp);
        Log.v(TAG, "on Recv " + rq);
        if (rq != null) {
            synchronized (mCommandList) {
                if (rq.overlap) {
                    mOverlapCommandList.clear();
                    mOverlapCommandList.add(rq);
                } else {
                    mCommandList.add(rq);
                }
            }
            synchronized (mSendThread) {
                mSendThread.notify();
            }
        }

        // Command -1 marks a raw-chunk report, which must not count as an answer to the request in
        // flight.
        if (rp.command != -1) {
            mSendThread.onReceived(rp.command);
        }

        Log.v(TAG, "on Recv -" + mCommandList.size());
        return 0;
    }

    /**
     * Stops the threads before closing the channel; with mChannel null afterwards, a later init
     * returns -1.
     */
    @Override
    public int uninit() {
        Log.v(TAG, "uninit +");
        int status = cease();
        mChannel.close();
        mChannel = null;
        mCommandList.clear();
        mCommandList = null;
        Log.v(TAG, "uninit -");
        return status;
    }

    /**
     * Returns -1 without starting anything if either stream is missing.
     */
    private int launch() {
        if ((mInputStream == null) || (mOutputStream == null)) {
            return -1;
        }

        // The threads are made before mActive is set, so that sendTo never sees them null.
        mSendThread = new SendThread();
        mRecvThread = new RecvThread();

        // Start the thread to manage the connection and perform transmissions
        mActive = true;
        mSendThread.start();
        mRecvThread.start();

        return 0;
    }

    /**
     * Flags are cleared first so both loops exit once woken; both monitors are notified because
     * the sender may be idle on its own or waiting for a reply on mRecvThread's. Joins are bounded
     * at 3000, 1000 and 1000 ms, so threads may still run when this returns 0.
     */
    private int cease() {
        Log.v(TAG, "cease +");

        try {
            mConnecting = false;
            mActive = false;
            Log.v(TAG, "cease mRecvThread");
            Log.v(TAG, "cease mSendThread");
            if (mSendThread != null && mSendThread.isAlive()) {
                synchronized (mSendThread) {
                    mSendThread.notify();
                }

                synchronized (mRecvThread) {
                    Log.v(TAG, "cease mRecvThread send command");
                    mRecvThread.notify();
                }
                mSendThread.join(3000);
                mSendThread = null;
            }
            if (mRecvThread != null && mRecvThread.isAlive()) {
                mRecvThread.join(1000);
                mRecvThread = null;
            }
            Log.v(TAG, "cease mConnectThread");
            if (mConnectThread != null && mConnectThread.isAlive()) {
                mConnectThread.join(1000);
                mConnectThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.v(TAG, "cease -");
        return 0;
    }

    /**
     * Turns a timeout into a Reply for mLastCmd with status -1, so onNextOperation sees it like a
     * device answer and can pick the next request.
     */
    private int onError(int err) {
        switch (err) {
            case ERROR_TRY_TIME_OUT:
                Reply rp = new Reply();
                rp.command = this.mLastCmd;
                rp.status = -1;
                rp.detail = "err time out".getBytes();
                onRecv(rp);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Fires when init's timeout passes; if streams are still missing it closes the channel and
     * blocks until ConnectThread ends.
     */
    class ConnectTimeOutTask extends TimerTask {
        @Override
        public void run() {
            // The timer's thread ends once this task has run.
            mTimeoutTimer.cancel();
            // After uninit there is no channel left to close.
            if (null == mChannel) {
                return;
            }

            Log.i(TAG, "connect time out task +");
            if (mInputStream == null || mOutputStream == null) {
                mChannel.close();
                try {
                    Log.i(TAG, "connect thread close before");
                    mConnectThread.join();
                    Log.i(TAG, "connect thread close after");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "connect time out task -");
        }

    }

    /**
     * Opens the channel and launches the worker threads; on an open failure it ends without
     * launching.
     */
    private class ConnectThread extends Thread {
        private String mPath;

        ConnectThread(String path) {
            mPath = path;
        }

        @Override
        public void run() {
            Log.i(TAG, "connect thread +");
            int status = mChannel.open(BTCommunicator.this.getDeviceType(), mPath);
            if (status != 0) {
                return;
            }

            // cease ran while open was blocking, so no threads are started.
            if (!mConnecting) {
                return;
            }
            // Stops the timeout task from closing a channel that has just opened.
            if (mTimeoutTimer != null) {
                mTimeoutTimer.cancel();
            }

            mInputStream = mChannel.getInputStream();
            mOutputStream = mChannel.getOutputStream();
            launch();
            Log.i(TAG, "connect thread -");
        }
    }

    /**
     * Sends one request at a time and blocks until it is answered, retried out or the link is
     * ceased.
     */
    private class SendThread extends Thread {

        private final static int MAX_TRY_TIME = 3;

        private short resendCmdTimes = 0;

        /**
         * Command of a matching reply to the current request, or -1 while none has arrived.
         */
        private int mCmdReceived;

        /**
         * Time of the last successful write; only logged.
         */
        private long mLastSendTS = 0L;

        /**
         * Records a reply that answers the command in flight, so that a later reply of the same
         * read cannot undo it, and wakes the sender, which waits on the mRecvThread monitor.
         */
        public void onReceived(int cmd) {
            if (isValid(mLastCmd, cmd)) {
                mCmdReceived = cmd;
            }
            synchronized (mRecvThread) {
                Log.v(TAG, "onReceived send command " + cmd);
                mRecvThread.notify();
            }
        }

        public void run() {
            Log.i(TAG, "send thread +");
            while (mActive) {
                boolean bCmdListEmpty = false;
                // Checked under the monitor that sendTo, onRecv and cease notify, so that no
                // notify comes between the check and the wait.
                synchronized (mSendThread) {
                    synchronized (mCommandList) {
                        bCmdListEmpty = (mCommandList.isEmpty() && mOverlapCommandList.isEmpty());
                    }
                    Log.d(TAG, "wait mCommandList begin" + bCmdListEmpty);

                    // A non-empty queue or a started cease skips the wait.
                    if (bCmdListEmpty && mActive) {
                        try {
                            mSendThread.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.d(TAG, "wait mCommandList end");
                if (!mActive) {
                    break;
                }

                // The regular queue has priority; the overlap request goes out only when the
                // regular queue is empty.
                Request rq = null;
                synchronized (mCommandList) {
                    if (!mCommandList.isEmpty()) {
                        // send the request
                        rq = mCommandList.remove();
                    } else {
                        rq = mOverlapCommandList.remove();
                    }
                }
                // Reset before sending so a reply matched for an earlier request cannot satisfy
                // this one.
                mCmdReceived = -1;
                resendCmdTimes = 0;
                // Set before the write so unpack and onReceived judge incoming bytes against this
                // command.
                mLastCmd = rq.command;
                Log.d(TAG, "send command =  " + rq.command + ",from command list");
                byte[] buf = pack(rq);

                // try to resend the command several times
                while (resendCmdTimes++ < MAX_TRY_TIME) {
                    // Only used in the log line below.
                    long gapTS = (System.currentTimeMillis() - mLastSendTS);
                    long lastRecvTS = mLastRecvTS;
                    Log.d(TAG, "send command =  " + rq.command + ",[" + (lastRecvTS - mLastSendTS) + "," + gapTS + "], left=" + (mCommandList.size() + mOverlapCommandList.size()) + ", content =" + IOUtils.bytesToHexString(buf));
                    try {
                        mOutputStream.write(buf);
                        mLastSendTS = System.currentTimeMillis();
                    } catch (IOException e) {
                        // A failed write uses up an attempt and is retried without waiting.
                        e.printStackTrace();
                        Log.d(TAG, "send command = IOException ");
                        // pass through , try to resend the command
                        continue;
                    }
                    Log.d(TAG, "send command =  OK" + this);
                    int expiration = getExpiration(rq.command);
                    // onReceived wakes this wait on any decoded reply, matching or not, so a wrong
                    // reply after 100 ms ends attempt 1 early and the loop retries.
                    synchronized (mRecvThread) {
                        try {
                            Log.d(TAG, "send command = wait before" + expiration);
                            mRecvThread.wait(expiration);
                            Log.d(TAG, "send command = wait OK");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d(TAG, "send command wait expiration end for " + rq.command);
                    if (!mActive) {
                        Log.i(TAG, "send thread -");
                        return;
                    }

                    // Example: on the third attempt 2 < 3 lets the loop run and the counter
                    // becomes 3; if that also fails, 3 < 3 is false and the counter ends at 4.
                    boolean bValid = isValid(rq.command, mCmdReceived);
                    if (!bValid) {
                        Log.d(TAG, "send command = mProtocal isValid");
                        continue;
                    } else {
                        // validated the response
                        break;
                    }
                }
                // the counter passes MAX_TRY_TIME only when every attempt failed
                if (resendCmdTimes > MAX_TRY_TIME) {
                    Log.v(TAG, "send over time command");
                    onError(ERROR_TRY_TIME_OUT);
                }
            }
            Log.i(TAG, "send thread -");
        }

    }

    /**
     * Polls the input stream, reporting each chunk raw and then as unpacked replies.
     */
    private class RecvThread extends Thread {
        public void run() {
            Log.i(TAG, "receive thread +");
            // One buffer is reused, so each read is copied into a fresh array before use.
            byte[] buffer = new byte[MAX_PACKET_LEN];
            readLoop:
            while (mActive) {
                try {
                    int available = 0;
                    // On the first pass available is 0, so it only polls; reading starts on the
                    // pass after available() reports bytes.
                    do {
                        if (available != 0) {
                            Log.i(TAG, "available len = " + available);
                            int cBytes = mInputStream.read(buffer);
                            Log.i(TAG, "read len = " + cBytes);
                            byte[] recv = new byte[cBytes];
                            System.arraycopy(buffer, 0, recv, 0, cBytes);
                            mReceivedLen += cBytes;
                            Reply rp = new Reply();
                            rp.command = -1;
                            rp.status = mReceivedLen;
                            // The raw chunk travels as hex text in detail.
                            rp.detail = IOUtils.bytesToHexString(recv).getBytes();
                            onRecv(rp);

                            Reply[] replys = unpack(mLastCmd, recv);
                            if (replys == null) {
                                // Restarts polling with available reset to 0; mLastRecvTS is left
                                // alone.
                                continue readLoop;
                            }

                            mLastRecvTS = System.currentTimeMillis();
                            for (Reply reply : replys) {
                                onRecv(reply);
                            }

                            // Leaves the polling loop after one decoded read; the outer loop
                            // starts polling again.
                            break;
                        }
                        available = mInputStream.available();
                        sleep(WAITING_SLICE);
                    } while (mActive);

                    if (!mActive) {
                        Log.i(TAG, "receive thread -");
                        return;
                    }
                } catch (IOException e) {
                    // A broken stream throws on every call: the link is reported dropped, as the
                    // channel reports it, and the thread ends.
                    Log.e(TAG, "recv exception occured " + e);
                    mResultNotifier.obtainMessage(BluetoothMessage.msg_socket_disconnected,
                            BFactory.getDeviceNum(getDeviceType()), 0, mConnectThread.mPath).sendToTarget();
                    return;
                } catch (Exception e) {
                    // Any other failure, such as one thrown by unpack or onRecv, is logged and
                    // reading goes on.
                    e.printStackTrace();
                    Log.e(TAG, "recv exception occured " + e);
                }
            }
            Log.i(TAG, "receive thread -");
        }
    }
}
