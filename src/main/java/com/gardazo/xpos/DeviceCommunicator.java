/*
 * Defines an abstract device link that sends command bytes through a subclass's write and waits
 * for replies that a short-lived background thread reads. Each receive clears the shared flags and
 * starts a PacketReceiver, which calls read and publishes the result through receivedPacket and
 * packetReceived. Meanwhile the calling thread polls in 1 ms steps until a packet arrives, its
 * count runs out, or timedOut is set from elsewhere. receiveCommandWaitResult2 builds on this: it
 * keeps querying while the device answers with command 0x23, and it joins 0x36 multi-part replies
 * into one packet. For upgrades, setUpgradeData must run before upgrade, which walks the stored
 * type-length-value records and writes, waits, sleeps or reopens the device as each record type
 * asks.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.util.Set;

// 设备通信抽象类
// 包含命令收发机制、设备升级功能和通信回调处理
public abstract class DeviceCommunicator {

    private boolean connected;                     // 连接状态标志
    /**
     * The receiver thread writes this after receivedPacket, and the field is volatile, so a
     * waiting thread that reads true also sees the packet stored just before it.
     */
    private volatile boolean packetReceived = false;        // 数据包接收标志
    /**
     * The receive paths set this when a packet's checksum fails. A timeout leaves it false,
     * because clear() resets it before each wait, so callers can tell a corrupt reply from a
     * missing one.
     */
    private boolean crcError = false;             // CRC错误标志
    /**
     * Volatile because another thread may call setTimedOut(true) to end a wait early. The wait
     * loops also set it themselves when their counter runs out.
     */
    private volatile boolean timedOut = false;    // 超时标志
    /**
     * Only read and written through getTimeout and setTimeout; the receive methods take their wait
     * as a parameter instead.
     */
    private int timeout = 10;                     // 默认超时时间
    /**
     * Holds the packet from the latest receive. receiveCommandWaitResult2 also replaces it with
     * the packet it assembles from 0x36 parts.
     */
    private Packet receivedPacket = null;
    private boolean updating = false;             // 升级状态标志
    /**
     * setReceiver2 sets this back to true when receiveCommandWaitResult2 exits normally or after
     * an empty first reply.
     */
    private boolean receiver = true;
    private boolean autoRetry = true;
    private int retryCount = 20;
    private boolean cancelFlag = false;
    /**
     * When true, the 0x23 polling loop in receiveCommandWaitResult2 stops and the closing 0x22
     * query is not sent.
     */
    private boolean cancelWait;                   //等待取消标志
    /**
     * Added to every caller-supplied wait, so receiveCommandWaitResult2(10) first waits 15
     * seconds.
     */
    private int baseTimeout = 5;                  //接收超时的附加秒数
    protected DspFingerPrint fingerPrint;
    /**
     * Records the most recent command passed to sendCommand; sendData does not change it.
     */
    private PosCommand lastCommand = null;

    private boolean upgrading = false;            // 升级进行中标志
    private int upgradeState = 0;                 // 升级状态
    private int upgradeMode = 1;                  // 升级模式
    private boolean sendEnabled = true;           // 发送使能标志
    protected boolean audioControl = true;        // 音频控制标志

    /**
     * setUpgradeData fills the upgrade fields below. upgradeProcess advances upgradeOffset and
     * lowers remainingLength record by record, and getUpgradeProgress divides upgradeOffset by
     * upgradeDataLength.
     */
    private int upgradeDataLength;                 // 升级数据总长度
    /**
     * Raw bytes from the latest read(). receiveUpgradeData returns these instead of the parsed
     * packet.
     */
    private byte[] lastData = new byte[0];        // 最后接收的数据
    private int remainingLength = 0;               // 剩余数据长度
    private byte[] upgradeData = new byte[0];      // 升级数据缓冲区
    private int upgradeOffset = 0;                // 升级数据偏移量

    private int updateTime = 10;                  // 更新时间
    private Context mContext;                     // Android上下文
    protected QPOSService posService;             // POS服务回调接口
    protected QPOSService.BTCONNTYPE connType = QPOSService.BTCONNTYPE.AUTO;

    // 创建数据接收线程
    private class PacketReceiver implements Runnable {

        @Override
        public void run() {
            // Runs one blocking read. If it throws, packetReceived stays false, and the waiting
            // loop ends only through its counter or the timedOut flag.
            try {
                receivedPacket = receivePacket();
                packetReceived = true;
                AppLog.info("receivePacketOk====true");
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.debug("Vpos: receivePacket Exception");
            }
        }

    }

    // 升级结果枚举
    protected enum UpgradeResult {
        SUCCESS,           // 升级成功
        FAIL,              // 升级失败
        LOWPOWER,          // 电量不足
        PACKED_ERROR,      // 包校验错误
        AGAIN,             // 需要重试
        USBRECONNECT       // USB需要重新连接
    }

    protected int getUpgradeMode() {
        return upgradeMode;
    }

    // 设置升级模式
    protected void setUpgradeMode(int upgradeMode) {
        this.upgradeMode = upgradeMode;
    }

    // 设置发送使能
    protected void setSendEnabled(boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
    }

    protected boolean isSendEnabled() {
        return this.sendEnabled;
    }

    // 获取当前升级状态
    protected int getUpgradeState() {
        return this.upgradeState;
    }

    // 设置升级状态
    protected void setUpgradeState(int upgradeState) {
        this.upgradeState = upgradeState;
    }

    // 获取取消标志
    protected boolean isCancelFlag() {
        return this.cancelFlag;
    }

    // 设置取消标志
    protected void setCancelFlag(boolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    protected Context getContext() {
        return mContext;
    }

    protected boolean isUpgrading() {
        return upgrading;
    }

    protected void setUpgrading(boolean upgrading) {
        this.upgrading = upgrading;
    }

    // 初始化Android上下文
    protected boolean initContext(Context context) {
        // Only stores the context and always returns true.
        mContext = context;
        return true;
    }

    protected int getRetryCount() {
        return retryCount;
    }

    protected void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    protected boolean isAutoRetry() {
        return autoRetry;
    }

    protected void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    // 获取接收器状态
    public boolean isReceiver() {
        return this.receiver;
    }

    // 设置接收器状态
    public void setReceiver2(boolean receiver) {
        AppLog.debug("setReceiver;;;;;;;;;;;;;;;;;; " + receiver);
        this.receiver = receiver;
    }

    // 设置等待取消标志
    public void setCancelWait(boolean cancel) {
        AppLog.debug("setCancelWait;;;;;;;;;;;;;;;;;; " + cancel);
        cancelWait = cancel;
    }

    // 获取升级状态
    protected boolean isUpdate() {
        return updating;
    }

    // 设置升级状态
    protected void setUpdating(boolean updating) {
        this.updating = updating;
    }

    // 清理所有状态和缓冲区
    private void clear() {
        // Runs at the start of each receive so that flags and data from the previous exchange
        // cannot be taken for the new reply; lastData goes back to an empty array.
        setTimedOut(false);
        receivedPacket = null;
        setCrcError(false);
        packetReceived = false;
        lastData = new byte[0];
    }

    public boolean isCrcError() {
        return crcError;
    }

    public void setCrcError(boolean crcError) {
        this.crcError = crcError;
    }

    // 获取超时时间
    public int getTimeout() {
        return this.timeout;
    }

    // 设置超时时间
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    public boolean getTimedOut() {
        return isTimedOut();
    }

    // 设置音频控制
    protected void setAudioControl(boolean audioControl) {
        this.audioControl = audioControl;
    }

    // 获取音频控制状态
    protected boolean getAudioControl() {
        return audioControl;
    }

    // 接收数据包（底层方法）
    private Packet receivePacket() {
        AppLog.debug("receivePacket====");
        // read() comes from the subclass and may block. It runs on the PacketReceiver thread, not
        // on the caller's thread.
        byte[] b = read();
        // Kept raw so that receiveUpgradeData can hand back the bytes without parsing them as a
        // packet.
        lastData = b;
        if (b == null || b.length == 0) {
            AppLog.debug("receivePacket====b == null");
        }

        // An empty read still produces a Packet, which receiveCommand then rejects through its
        // zero-length check.
        return new Packet(b);
    }

    // 发送字节数据
    private void sendBytes(byte[] data) {

        // All outgoing bytes go through the subclass's write; nothing here frames them or adds a
        // checksum.
        this.write(data);
    }

    // 发送POS命令（外部调用）
    public void sendCommand(PosCommand command) {
        // Each send resets cancelFlag and updating to false before writing.
        setCancelFlag(false);
        setUpdating(false);
        lastCommand = command;

        sendBytes(command.getBytes());
    }

    // 发送数据（通用方法）
    protected void sendData(byte[] data) {
        setCancelFlag(false);
        setUpdating(false);
        sendBytes(data);
    }

    // 接收命令（带超时）- 核心接收方法
    private PosResponse receiveCommand(int timeoutSeconds) {
        // Each call starts a fresh receiver thread, and the caller's thread only polls.
        clear();
        PosResponse response = null;

        // 在新线程中接收数据
        Thread packetReceiverThread = new Thread(new PacketReceiver());
        packetReceiverThread.start();

        // The counter drops by one per 1 ms sleep, so 5 seconds gives 5000 rounds; real time runs
        // longer because each sleep can overshoot. With 0 seconds the counter starts at 0, goes
        // negative at once and never equals 0, so only a packet or setTimedOut(true) ends the
        // wait.
        int timeoutMs = timeoutSeconds * 1000;
        while (!packetReceived) {
            timeoutMs--;
            sleepMs(1);

            if (timeoutMs == 0 || isTimedOut()) {
                AppLog.debug("[Vpos] receiveCommand: timeout: " + isTimedOut() + ", tie: " + timeoutMs);
                // Marks the timeout so later callers see it, then interrupts the reader. join
                // waits until that thread has returned, so it cannot write the shared fields after
                // this method returns.
                setTimedOut(true);
                try {
                    packetReceiverThread.interrupt();
                    packetReceiverThread.join();
                } catch (Exception e) {
                    return null;
                }
                AppLog.debug("--------------receiveCommand-----------");
                return null;
            }
        }

        // A reply with no bytes counts the same as a timeout: the method returns null without
        // touching crcError.
        if (receivedPacket == null || receivedPacket.getBytes().length == 0) {
            AppLog.debug("[Vpos] receiveCommand: Packet no content");
            return null;
        }

        // A bad checksum yields null with crcError set to true, which is how callers tell it apart
        // from a timeout.
        if (receivedPacket.isChecksumValid()) {
            response = new PosResponse(receivedPacket);
            setCrcError(false);

        } else {
            AppLog.debug("Vpos: read packet crc error");
            setCrcError(true);
        }

        return response;
    }

    // 解析响应数据
    protected PosResponse parseResponse(byte[] data) {
        // Uses the same checksum handling as receiveCommand, but on bytes the caller already
        // holds, with no thread and no wait.
        Packet packet = new Packet(data);

        PosResponse response = null;
        if (packet.getBytes().length == 0) {
            return null;
        }
        if (packet.isChecksumValid()) {
            response = new PosResponse(packet);
            AppLog.debug("[READ:" + ByteUtils.byteArray2Hex(response.getPacketBytes()) + "]");
            setCrcError(false);
        } else {
            AppLog.debug("Vpos: read packet crc error");
            setCrcError(true);
        }

        return response;
    }

    // 带结果的命令接收（处理超时和重试）
    public PosResponse receiveCommandWaitResult2(int timeoutSeconds) {
        PosResponse response = null;
        try {
            // The first wait is baseTimeout plus the given seconds; for example, 5 + 30 gives 35
            // seconds.
            response = this.receiveCommand(baseTimeout + timeoutSeconds);

            if (response == null) {
                AppLog.debug("[Vpos] receiveCommandWaitResult time out");
            }

            // An empty first reply ends the call here. It still restores the receiver flag and
            // fires onReceiveFinished, in the opposite order to the normal exit below.
            if (response == null) {
                setReceiver2(true);
                onReceiveFinished();
                AppLog.warn("receiveCommandWaitResult(1)setReceiver(true);");
                return response;
            }

            // Clears the timeout flag so the polling below starts fresh; a later setTimedOut(true)
            // from another thread ends it.
            setTimedOut(false);
            // Works as a round counter. It drops once per pass, and each pass also blocks in
            // receiveCommand, so it limits passes rather than milliseconds.
            int timeoutTimes = (baseTimeout + timeoutSeconds) * 1000;

            AppLog.debug("主动取消标志 cancelTradeFlag" + cancelWait);
            // Command 0x23 is treated as a wait reply: while it keeps coming and no cancel is set,
            // the device is queried again with 0x22.
            while (response.getCommandId() == 0x23 && !cancelWait) {
                AppLog.debug("uc.commandID--查询等待等待中");


                // Copies the service's pin pad busy state into its query flag on every pass, so
                // the service must already be set.
                if (posService.isPinPadBusy()) {
                    AppLog.debug("1620执行中 ， 开始查询");
                    posService.setPinPadQuery(true);

                } else {
                    posService.setPinPadQuery(false);
                }
                timeoutTimes--;
                sleepMs(1);
                if (timeoutTimes == 0 || isTimedOut()) {
                    response = null;
                    break;
                }
                PosCommand queryCommand = new PosCommand(0x22, 0, 0, 15);
                // a send or receive that throws leaves no response to return
                response = null;
                sendCommand(queryCommand);
                // Each query reply gets baseTimeout plus the caller's seconds plus 13; for
                // example, 5 + 30 + 13 gives 48 seconds.
                int receiveTimeout = timeoutSeconds + 13;
                response = this.receiveCommand(baseTimeout + receiveTimeout);
                // An aborted receive returns at once, skipping the onReceiveFinished and
                // setReceiver2 calls at the end of this method.
                if (response == null && posService.isReceiveAborted()) {
                    return null;
                }
                // Any reply goes back to the loop test, which keeps polling only if the reply is
                // again 0x23.
                if (response != null) {
                    continue;
                }
                // With no reply and no cancel, one last 0x22 query with parameter 12 is sent, and
                // its reply, awaited for 2 seconds, becomes the result.
                if (!cancelWait) {
                    queryCommand = new PosCommand(0x22, 0, 0, 12);
                    sendCommand(queryCommand);
                    response = this.receiveCommand(2);
                    break;
                }
            }

            // Command 0x36 marks one part of a split reply. The parts are gathered into a 20 KB
            // buffer, and the class and code of the first part are kept for the joined packet.
            if (response != null && response.getCommandId() == 0x36) {
                byte cmdClass = response.getCmdClass();
                byte cmdCode = response.getCmdCode();

                byte buffer[] = new byte[20 * 1024];
                int len = response.length();
                // A first part larger than the buffer drops the whole reply, which also skips the
                // gathering loop below.
                if (len > buffer.length) {
                    AppLog.debug("Vpos: multi-packet data exceeds buffer size");
                    response = null;
                } else {
                    System.arraycopy(response.getData(0, response.length()), 0, buffer, 0, response.length());
                }
                // Caps the part requests at 15000 rounds, each pausing 10 ms before its query is
                // sent.
                int leftTime = 15 * 1000;
                // The loop stops when a reply is no longer 0x36, and that last part is appended
                // too. A missing reply ends the loop with a null result.
                while (response != null && response.getCommandId() == 0x36) {
                    leftTime--;

                    sleepMs(10);
                    if (leftTime == 0 || isTimedOut()) {
                        response = null;
                        break;
                    }
                    PosCommand queryCommand = new PosCommand(0x36, 0, 0, 15);
                    response = null;
                    sendCommand(queryCommand);
                    response = this.receiveCommand(baseTimeout + 15);
                    if (response != null) {
                        // Checks for space before copying. With 20480 bytes of room and 19000
                        // used, a 2000-byte part is refused and the result is null.
                        if (response.length() > buffer.length - len) {
                            AppLog.debug("Vpos: multi-packet data exceeds buffer size");
                            response = null;
                            break;
                        }
                        System.arraycopy(response.getData(0, response.length()), 0, buffer, len, response.length());
                        len += response.length();
                    }
                }
                // 分包数据接收完成后，拼装为一个完整的数据包
                if (response != null) {
                    // For example, parts of 4000, 4000 and 1000 bytes give len 9000 and a packet
                    // of type 0x24 with parameter 15 that carries those 9000 bytes. The checksum
                    // is recomputed to match the joined data.
                    byte[] realBuffer = new byte[len];
                    System.arraycopy(buffer, 0, realBuffer, 0, len);
                    receivedPacket = new Packet(20 * 1024);
                    receivedPacket.setType((byte) 0x24);
                    receivedPacket.setCmdClass(cmdClass);
                    receivedPacket.setCmdCode(cmdCode);
                    receivedPacket.setCmdParam((byte) 15);
                    receivedPacket.setData(realBuffer);
                    receivedPacket.updateChecksum();
                    response = new PosResponse(receivedPacket);
                }
            }
        } catch (Exception e) {
            // Falls through to the common exit, which returns whatever response was last assigned.
            e.printStackTrace();
            AppLog.debug("Vpos: receiveCommandWaitResult Exception");

        }
        // Normal exit: fires onReceiveFinished, then marks the receiver as free again.
        onReceiveFinished();
        setReceiver2(true);
        AppLog.warn("receiveCommandWaitResult(2)");
        return response;
    }

    /**
     * Passes the wait straight to receiveCommandWaitResult2.
     */
    public PosResponse receiveCommandWaitResult(int timeoutSeconds) {
        return receiveCommandWaitResult2(timeoutSeconds);
    }

    /**
     * An interrupt during the sleep is logged and swallowed. Since the thrown exception clears the
     * thread's interrupted status, polling simply continues.
     */
    private static void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            AppLog.debug("Vpos sleepMs: " + ex.toString());
            ex.printStackTrace();
        }
    }

    // 设置升级数据（跳过前32字节）
    public void setUpgradeData(byte[] data) {
        // The first 32 bytes are dropped, so a 2080-byte file leaves 2048 bytes of records. Data
        // shorter than 32 bytes makes len negative, and the allocation throws
        // NegativeArraySizeException.
        int len;
        len = data.length - 32;
        this.upgradeData = new byte[len];
        System.arraycopy(data, 32, this.upgradeData, 0, len);
        this.upgradeDataLength = len;
        this.remainingLength = len;
        AppLog.debug("data len:" + remainingLength);

        // Restarting at offset 0 makes the next upgrade replay the records from the first one.
        this.upgradeOffset = 0;
    }

    // 执行升级流程
    protected UpgradeResult upgrade(String address, boolean isUpgrading) {
        // Whatever the result, the device is then closed, connect("") is called and updating is
        // cleared.
        UpgradeResult retcode = UpgradeResult.FAIL;
        retcode = upgradeProcess(null, 0, address, isUpgrading);
        close();
        connect("");
        setUpdating(false);
        return retcode;
    }

    // 获取升级进度
    protected int getUpgradeProgress() {
        // Avoids dividing by zero before any upgrade data has been set.
        if (upgradeDataLength == 0) {
            return 0;
        }
        // Divides as floats, then truncates: 512 of 2048 bytes gives 25, and 2047 of 2048 gives
        // 99.
        return (int) ((float) upgradeOffset / upgradeDataLength * 100);
    }

    // 接收升级数据
    public byte[] receiveUpgradeData(int timeoutSeconds) {
        // Returned on timeout, so callers get an empty array rather than null.
        byte[] result = new byte[0];

        clear();

        Thread packetReceiverThread = new Thread(new PacketReceiver());
        packetReceiverThread.start();

        // Uses the same 1 ms countdown as receiveCommand; here too, a 0-second wait ends only on a
        // packet or on setTimedOut(true).
        int timeoutMs = timeoutSeconds * 1000;
        while (!packetReceived) {
            --timeoutMs;
            sleepMs(1);

            if (timeoutMs != 0 && !isTimedOut()) {
                continue;
            }
            AppLog.debug("[Vpos] receiveUpgradeData: timeout");
            LogFileConfig.getInstance().writeLog("[Vpos] receiveUpgradeData: timeout");
            setTimedOut(true);
            packetReceiverThread.interrupt();

            try {
                // An interrupt during join is ignored, and the method still returns the empty
                // result.
                packetReceiverThread.join();
            } catch (InterruptedException e) {
            }

            AppLog.debug("[Vpos] receiveUpgradeData: timeout end");
            return result;
        }

        // Returns the raw bytes without any checksum test, unlike receiveCommand.
        return lastData;
    }

    // 获取更新时间
    public int getUpdateTime() {
        return this.updateTime;
    }

    // 设置更新时间
    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    // 升级处理主流程（按TLV逐条处理升级数据）
    private UpgradeResult upgradeProcess(byte[] fileData, int cmdID, String address, boolean isUpgrading) {
        // T, L and V hold the current record's type, its two length bytes and its value bytes.
        byte T;
        byte[] L = new byte[2];
        byte[] V = null;
        boolean needWait = true;
        int len;
        // Starts as FAIL, so every early return that sets no other result reports failure.
        UpgradeResult retcode = UpgradeResult.FAIL;
        byte[] reply;
        AppLog.error("Vpos UpgradeProcess address: " + address);
        // The body runs before the length test, so a full record header must be left at
        // upgradeOffset; setUpgradeData resets the offset to the start.
        do {
            // Each record is 1 type byte, 2 length bytes, then len value bytes. The offset
            // advances by len + 3, so a 4-byte value moves it 7 bytes. The loop runs while a
            // record header still fits, and only a remainingLength of exactly 0 counts as
            // success, so the data must be a whole number of records.
            T = upgradeData[upgradeOffset];
            L[0] = upgradeData[upgradeOffset + 1];
            L[1] = upgradeData[upgradeOffset + 2];
            len = ByteUtils.bytesToInt(L);

            V = new byte[len];
            try {
                // A length that points past the end of upgradeData makes the copy throw, and the
                // method returns FAIL with the offset still before this record.
                System.arraycopy(upgradeData, upgradeOffset + 3, V, 0, len);
            } catch (Exception e) {
                if (e instanceof ArrayIndexOutOfBoundsException) {
                    needWait = false;
                }
                return retcode;
            }

            AppLog.debug("g_UpgPackDataIndex: " + upgradeOffset + "T: " + T + " ,L: " + len + " ,V: " + ByteUtils.byteArray2Hex(V));
            upgradeOffset += len + 3;
            remainingLength -= (len + 3);
            AppLog.debug("开始升级-----------");
            switch (T) {
                // Waits up to 5 seconds for a reply and ignores what comes back, even nothing.
                case 0x01:/*状态：等待设备重新连接*/
                    AppLog.debug("升级Waitting Connection ...");
                    if (isUpgrading) {
                        LogFileConfig.getInstance().writeLog("升级Waitting Connection ...");
                    }
                    try {
                        receiveUpgradeData(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogFileConfig.getInstance().writeLog("握手断开");
                        return retcode;
                    }
                    break;
                case 0x11:/*状态：开始升级*/
                    // updating is raised for this step and lowered again by the next 0x12 record.
                    setUpdating(true);
                    if (isUpgrading) {

                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The value is written about one second after this record is reached.
                    this.write(V);
                    if (isUpgrading) {
                        LogFileConfig.getInstance().writeLog("Write: " + ByteUtils.byteArray2Hex(V));
                    }
                    try {
                        reply = receiveUpgradeData(10);
                        AppLog.debug("Read: " + ByteUtils.byteArray2Hex(reply));
                        if (isUpgrading) {
                            LogFileConfig.getInstance().writeLog("Read: " + ByteUtils.byteArray2Hex(reply));
                        }
                        // Success needs at least 7 reply bytes with byte 6 equal to 0. An empty
                        // reply fails here, and a reply of 1 to 6 bytes throws on the index and
                        // fails in the catch below.
                        if (reply.length == 0 || reply[6] != 0) {
                            AppLog.error("0x11升级失败");
                            AppLog.error("data legth:" + reply.length);
                            AppLog.error("data [6]:" + reply[6]);
                            if (isUpgrading) {
                                LogFileConfig.getInstance().writeLog("0x11升级失败");
                            }
                            return retcode;
                        }
                    } catch (Exception e) {
                        if (isUpgrading) {
                            LogFileConfig.getInstance().writeLog("0x11升级失败" + e.toString());
                        }
                        AppLog.warn("Read:" + e.toString());
                        return retcode;
                    }

                    break;
                case 0x12:/*状态：处理升级数据*/
                    AppLog.debug("开始升级");
                    if (isUpgrading) {
                        LogFileConfig.getInstance().writeLog("开始升级");
                    }
                    setUpdating(false);
                    this.write(V);
                    if (isUpgrading) {
                        LogFileConfig.getInstance().writeLog("Write: " + ByteUtils.byteArray2Hex(V));
                    }
                    try {
                        reply = receiveUpgradeData(5);
                        AppLog.debug("Read: " + ByteUtils.byteArray2Hex(reply));
                        if (isUpgrading) {
                            LogFileConfig.getInstance().writeLog("Read: " + ByteUtils.byteArray2Hex(reply));
                        }
                        // An empty reply, which is what a timeout returns, does not count as
                        // failure, and the loop moves on. Otherwise byte 3 decides: 0x24
                        // continues, 0x27 is a packet check error, and any other value is reported
                        // as low power. A reply of 1 to 3 bytes throws and returns FAIL.
                        if (reply.length != 0) {
                            switch (reply[3]) {
                                case 0x24:
                                    break;
                                case 0x27:
                                    retcode = UpgradeResult.PACKED_ERROR;
                                    if (isUpgrading) {
                                        LogFileConfig.getInstance().writeLog("包验证错误");
                                    }
                                    return retcode;
                                default:
                                    AppLog.error("0x12电量低!");
                                    retcode = UpgradeResult.LOWPOWER;
                                    return retcode;
                            }
                        }
                    } catch (Exception e) {
                        AppLog.error("0x12升级失败 ...");
                        if (isUpgrading) {
                            LogFileConfig.getInstance().writeLog(e.toString());
                            LogFileConfig.getInstance().writeLog("0x12升级失败");
                        }
                        retcode = UpgradeResult.FAIL;
                        return retcode;
                    }
                    break;
                case 0x02: /*状态：同步等待*/
                    AppLog.debug("休眠Thread.sleep(" + ByteUtils.bytesToInt(V) + ")");
                    try {
                        // The number that bytesToInt gives is taken as seconds, so a value of 2
                        // sleeps 2000 ms.
                        Thread.sleep(ByteUtils.bytesToInt(V) * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    AppLog.debug("----------->升级后");
                    break;
                case 0x03: /*状态：等待设备重新打开*/
                    AppLog.debug("打开连接open ...");
                    if (isUpgrading) {
                        LogFileConfig.getInstance().writeLog("打开连接open ...");
                    }
                    // Waits 3 seconds when isUpgrading is false and 500 ms when it is true, then
                    // reconnects to the given address.
                    if (!isUpgrading) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    connect(address);
                    if (isUpgrading) {
                        posService.onNeedPermissionDevice();
                    }
                    // 最多尝试打开设备三次
                    boolean f = openDevice();
                    AppLog.debug("+++++++++++++++111111111: open f = " + f);
                    if (isUpgrading) {
                        LogFileConfig.getInstance().writeLog("+++++++++++++++111111111: open f = " + f);
                    }
                    // After each failed open, the method waits 500 ms and, when isUpgrading, asks
                    // the service for device permission again before retrying.
                    if (f == false) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (isUpgrading) {
                            posService.onNeedPermissionDevice();
                        }
                        f = openDevice();
                        AppLog.debug("+++++++++++++++222222222: open f = " + f);
                        if (isUpgrading) {
                            LogFileConfig.getInstance().writeLog("+++++++++++++++22222222222: open f = " + f);
                        }
                        if (f == false) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (isUpgrading) {
                                posService.onNeedPermissionDevice();
                            }
                            f = openDevice();
                            AppLog.debug("+++++++++++++++33333333: open f = " + f);
                            if (isUpgrading) {
                                LogFileConfig.getInstance().writeLog("+++++++++++++++33333333333: open f = " + f);
                            }
                            // After the third failure the result is USBRECONNECT when isUpgrading,
                            // otherwise FAIL.
                            if (f == false) {
                                AppLog.error("+++++++++++++++4444444: open f = " + f);
                                if (isUpgrading) {
                                    LogFileConfig.getInstance().writeLog("+++++++++++++++444444444444: open f = " + f);
                                }
                                if (isUpgrading) {
                                    LogFileConfig.getInstance().writeLog("device open error");
                                    return UpgradeResult.USBRECONNECT;
                                }
                                retcode = UpgradeResult.FAIL;
                                return retcode;
                            }
                        }
                    }
                    break;
                case 0x04: /*状态：关闭设备连接*/
                    AppLog.debug("关闭连接open ...");
                    if (isUpgrading) {
                        LogFileConfig.getInstance().writeLog("关闭连接open ...");
                    }
                    // Closes the link and calls connect with an empty address, the same steps
                    // upgrade performs at its end.
                    close();
                    connect("");
                    break;
                // Unknown record types are skipped, but their bytes still advance the offset.
                default:
                    break;
            }
        } while (remainingLength >= 3);

        // A leftover of 1 or 2 bytes ends the loop but keeps the FAIL result.
        if (remainingLength == 0) {
            retcode = UpgradeResult.SUCCESS;
            AppLog.debug("升级Success!");
            if (isUpgrading) {
                LogFileConfig.getInstance().writeLog("升级Success!");
            }
        }

        return retcode;
    }

    // 设置POS服务回调
    public void setPosService(QPOSService service) {
        // receiveCommandWaitResult2 and the upgrade steps call into this service, so it must be
        // set before a 0x23 reply or an upgrade is handled.
        this.posService = service;
    }

    // 设置指纹模块
    public void setFingerPrint(DspFingerPrint fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    // 设置连接类型
    public void setConnType(QPOSService.BTCONNTYPE connType) {
        this.connType = connType;
    }

    // 获取连接状态
    protected boolean isConnected() {
        return connected;
    }

    // 设置连接状态
    protected void setConnected(boolean connected) {
        this.connected = connected;
    }

    // ==================== 抽象方法（子类必须实现） ====================

    /**
     * 打开设备
     * @return true-成功，false-失败
     */
    public abstract boolean openDevice();

    // 连接设备
    protected abstract void connect(String address);

    // 读取数据
    public abstract byte[] read();

    // 写入数据
    public abstract void write(byte[] data);

    // 关闭设备
    public abstract void close();

    protected abstract void destroy();

    // 检查设备是否就绪
    protected abstract boolean isDeviceReady();

    // 获取设备地址
    protected abstract String getDeviceAddress();

    // ==================== 默认实现方法（可被重写） ====================

    // 设置接收打开状态
    protected void setOpenReceiver(boolean open) {
        return;
    }

    // 消息回调（默认空实现）
    protected void onMessage(String msg) {
        return;
    }

    // 接收完成回调
    protected void onReceiveFinished() {
        // Fired by the exits of receiveCommandWaitResult2 that restore the receiver flag; it does
        // nothing unless overridden.
        return;
    }

    // 获取已连接的蓝牙Socket列表
    protected Set<BluetoothSocket> getConnectedSocketList() {
        // The default returns null rather than an empty set, so callers must check for null unless
        // a subclass overrides it.
        return null;
    }
}
