package com.gardazo.xpos;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The instance fields hold the state of the transaction in progress and are shared by the calling
 * thread, the KernelPoller thread and the host code that answers prompts through setTradeState and
 * setOnlineData.
 */
public class EmvHandler{
    /**
     * Two-digit hex strings compared with the transResult and packType values that
     * parseEmvResponse makes from single bytes; for example a transResult byte 0x03 becomes "03"
     * and matches CODE_03.
     */
    static private final String CODE_01 = "01";
    static private final String CODE_02 = "02";
    static private final String CODE_03 = "03";
    static private final String CODE_04 = "04";
    static private final String CODE_05 = "05";
    static private final String CODE_06 = "06";
    static private final String CODE_07 = "07";
    static private final String CODE_08 = "08";
    static private final String CODE_22 = "22";
    static private final String CODE_21 = "21";

    /**
     * Status values the kernel posts through java_get_emv_status; KernelPoller maps each one to a
     * handler, and STATUS_DONE is written back by this side once the handler's answer is in the
     * kernel's temp buffer.
     */
    static private final byte STATUS_POWER_ON = 1;
    static private final byte STATUS_POWER_OFF = 2;
    static private final byte STATUS_ICC_TRANSMIT = 3;
    static private final byte STATUS_GET_PIN = 4;
    static private final byte STATUS_SELECT_APP = 5;
    static private final byte STATUS_GET_CARD_NO = 6;
    static private final byte STATUS_SAVE_WATER = 7;
    static private final byte STATUS_GO_ONLINE = 8;
    static private final byte STATUS_GO_ONLINE_RESULT = 9;
    static private final byte STATUS_ICC_EXCEPTION = 10;
    static private final byte STATUS_NODATA_PACKET = 11;
    static private final byte STATUS_ONLINE_ENCRYPT = 12;
    static private final byte STATUS_DONE = 13;

    static private final String ALT_CODE_01 = "01";
    static private final String ALT_CODE_02 = "02";
    static private final String ALT_CODE_03 = "03";
    static private final String ALT_CODE_04 = "04";
    static private final String ALT_CODE_05 = "05";
    static private final String ALT_CODE_06 = "06";

    /**
     * Neutral status, set before a poller starts and at the start of each handled request, so a
     * request is not run a second time while its handler is still working.
     */
    static private final byte FLAG_NONE = 0x00;

    /**
     * Answer to a blocking prompt: each wait sets WAITING, asks the host through a QPOSService
     * callback, and loops until setTradeState moves the value to SET or CANCEL.
     */
    protected enum TradeState {
        CANCEL, //取消输密
        SET,  //设置密码
        WAITING  //等待
    }

    /**
     * volatile because the host writes it through setTradeState while sleep loops on the
     * transaction or poller thread read it; every wait resets it to WAITING afterwards so the next
     * prompt starts from a clean state.
     */
    private volatile TradeState tradeState = TradeState.WAITING;

    /**
     * Sleep in milliseconds between checks in the prompt loops; static, so a change applies to
     * every instance. At 30 ms the app-selection limit in startEmvTransaction (2051 sleeps) comes
     * to about 61.5 seconds.
     */
    protected static int pollInterval = 30;
    /**
     * Hex reply of the host's online step, set through setOnlineData; startOnlineProcess and
     * syncGoOnline send it to the device, and goOnline hands it to the kernel as bytes.
     */
    private String onlineData = "";
    /**
     * Issuer-script result hex from the last parsed reply; parseEmvResponse writes it, the reply
     * handlers then overwrite it with the parsed value, which is null when the packet was too
     * short, and isIssScriptRes treats null and empty alike.
     */
    private String issScriptRes = "";
    private QPOSService service;
    /**
     * Loop condition of KernelPoller; set true just before a poller thread starts and false after
     * java_a01kernel_release, which lets that thread leave its loop. volatile so the poller sees
     * the change.
     */
    private volatile boolean kernelRunning = true;
    /**
     * Reply type byte (offset 1) of the last packet parsed by parseEmvResponse;
     * parseCardDataWithTypes picks its decoder from it and handleOnlineResponse passes it to
     * ByteUtils.parseExtraData.
     */
    private int responseType = 0;
    /**
     * Value taken from the tail of the card record when parseCardDataWithTypes runs with isqPed
     * true; startOnlineProcess clears it first, and parseData calls report whatever was stored
     * last.
     */
    private String posId = "";

    protected EmvHandler(QPOSService service){
        this.service = service;
    }

    protected String getOnlineData() {
        return onlineData;
    }

    /**
     * Must be called before setTradeState releases a waiting online step, because the waiter reads
     * onlineData right after the state changes.
     */
    protected void setOnlineData(String onlineData) {
        this.onlineData = onlineData;
    }

    protected TradeState getTradeState() {
        return tradeState;
    }

    /**
     * Releases whichever prompt loop is waiting; the waiter puts the value back to WAITING once it
     * has read it.
     */
    protected void setTradeState(TradeState tradeState) {
        this.tradeState = tradeState;
    }

    private QPOSService getService(){
        return this.service;
    }

    /**
     * Copies the first temp_len bytes, sends them as hex to emvOnlineEncrypt and returns the reply
     * bytes, or an empty array when the reply is null or empty, so the poller always has an array
     * to write back.
     */
    private byte[] emvOnlineDataEncrypt(byte[] temp, int temp_len){
        byte[]  test = new byte[temp_len];
        System.arraycopy(temp,0,test,0,temp_len);
        String res=emvOnlineEncrypt(ByteUtils.byteArray2Hex(test));
        if(res!=null&&!"".equals(res)&&res.length()!=0){
            return ByteUtils.hex2Byte(res);
        }else{
            return new byte[0];
        }

    }

    /**
     * Ignores its arguments and powers the card on with an empty payload; the reset answer comes
     * back as bytes, or as an empty array when powerOnIcc fails.
     */
    private byte[] iccPowerOn(byte[] temp, int temp_len){
        AppLog.debug("[DoEmvApp]__icc_card_power_on");
        // 给ICC上电
        String res=powerOnIcc("");
        if(res!=null&&!"".equals(res)&&res.length()!=0){
            return ByteUtils.hex2Byte(res);
        }else{
            return new byte[0];
        }
    }

    /**
     * Ignores its arguments; powerOffIcc returns a fixed two-byte hex marker on success, so the
     * kernel gets those two bytes, or an empty array after a failed reply.
     */
    public byte[] iccPowerOff(byte[] temp, int i) {
        AppLog.debug("[DoEmvApp] __icc_card_power_off");
        // 给ICC断电
        String res=powerOffIcc("");
        if(res!=null&&!"".equals(res)&&res.length()!=0){
            return ByteUtils.hex2Byte(res);
        }
        return new byte[0];
    }


    /**
     * Forwards one command APDU from the kernel as hex and returns the card's reply bytes; an
     * empty array signals a failed or empty exchange. The whole temp array is sent, whatever
     * temp_len says.
     */
    private byte[] iccTransmit(byte[] temp, int temp_len){
        AppLog.debug("[DoEmvApp] __icc_data_transmit: "+ ByteUtils.byteArray2Hex(temp));
        String res = iccTransmitHex(ByteUtils.byteArray2Hex(temp));
        if(res!=null&&!"".equals(res)&&res.length()!=0){
            return ByteUtils.hex2Byte(res);
        }else{
            return new byte[0];
        }
    }

    /**
     * Answers the kernel's PIN request with a PIN length or a negative code. Kernel mode 1 defers
     * to the device through verifyEmvPin; kernel mode 2, or console mode with a ready card reader,
     * prompts the host through getEmvL2Pin and writes the PIN into the kernel itself; any other
     * setup returns 6 without asking for a PIN.
     */
    private int getEmvPin(int amt, int pinlen_min, int pinlen_max){
        A01Kernel instance = A01Kernel.getInstance();
        QPOSService ps = getService();
        int len;
        if(ps.getKernelMode()==1){
            // Each argument is cut to one byte, so the device gets three bytes as six hex digits,
            // for example 00 04 0C for a zero amount and PIN lengths 4 to 12.
            return verifyEmvPin(ByteUtils.byteArray2Hex(new byte[]{(byte)amt, (byte)pinlen_min, (byte)pinlen_max}));
        }else if(ps.getKernelMode()==2||(ps.isConsoleMode()&&ps.console.cardReader.isReady())){
            // Kernel PIN buffer: byte 0 holds the length and the PIN characters follow, so 16
            // bytes leave room for at most 15 characters.
            byte[] pin = new byte[16];
            int i=0;
            for(;i<16;i++)
                pin[i]=0;
            len = getEmvL2Pin();
            byte[] temp;
            // Negative lengths come from getEmvL2Pin: -3 (cancelled or trade stopped) also stores
            // the two-byte marker 0xEE 0xEE in the kernel, while -2 (SET with an empty PIN) is
            // returned alone; KernelPoller then reports the negative value through the temp
            // buffer.
            if (len < 0) {
                if (len == -3) {
                    pin[0] = (byte) 0xee;
                    pin[1] = (byte) 0xee;

                    instance.java_set_emv_pin(pin, 2);

                }
                return len;
            }
            // The PIN string is taken as bytes: for "1234" the kernel PIN becomes 5 bytes
            // {4,'1','2','3','4'} and the temp buffer gets the four characters. An "EMPTYPIN"
            // answer gives len 0, so only the length byte is stored.
            temp = ps.getPin().getBytes();
            pin[0] = (byte) len;
            System.arraycopy(temp, 0, pin, 1, len);
            instance.java_set_emv_pin(pin, len + 1);
            instance.java_set_jni_temp_buf(temp, len);
            return len;
        }
        return 6;
    }

    /**
     * Decodes the kernel's app list, asks the host to choose, blocks until the host answers, then
     * gives the kernel the chosen index. The wait has no time limit and the timeout argument is
     * not read. Always returns 0, which KernelPoller passes back as the result length.
     */
    private int selectEmvApp(byte[] temp, int temp_len, int timeout){
        AppLog.debug("__get_select_emv_app_result: ");
        // Format: count, then for each app: 2 bytes, name length, name

        ArrayList<String> appList = new ArrayList<String>();
        byte appCount;
        appCount=temp[0];
        int appLen;
        int k=1;
        byte[] appName;
        byte[] val = temp;
        // Each entry is two skipped bytes, a name length and the name. With count 2 and names of 5
        // and 3 bytes, the first name is read from offset 4, k becomes 9, the second length is at
        // offset 11, its name at 12 to 14, and k ends at 15.
        for (byte iCount = 0;iCount<appCount;iCount++){
            appLen=val[k+2];
            appName=new byte[appLen];
            System.arraycopy(val,k+3,appName,0,appLen);
            appList.add(iCount,new String(appName));
            k=k+3+appLen;
        }
        QPOSService ps = getService();
        // Reset before the callback so an earlier SET or CANCEL cannot end this wait at once.
        tradeState = TradeState.WAITING;
        ps.onRequestSelectEmvApp(appList);
        while (getTradeState()== TradeState.WAITING) {
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Back to WAITING so the next prompt does not see this answer.
        tradeState = TradeState.WAITING;

        // When the trade was stopped during the wait, the kernel is not given an app index.
        if (!ps.isTradeActive())
            return 0;
        A01Kernel.getInstance().java_set_emv_app(ps.getSelectedAppIndex());//设置选择emv后的应用
        return 0;
    }

    /**
     * Turns the kernel's card-number bytes into a String with the platform default charset and
     * reports it to the host; always returns 0.
     */
    private int reportCardNo(byte[] temp, int temp_len){
        byte[] cardNoBytes;

        cardNoBytes=new byte[temp_len];
        System.arraycopy(temp,0,cardNoBytes,0,temp_len);
        String cardNo = new String(cardNoBytes);
        service.onGetCardNoResult(cardNo);

        return 0;

    }

    /**
     * Passes a copy of the kernel's final result packet to processOnlineResponse, which reports
     * the outcome; returns 0 whether or not the result matched a known code.
     */
    private int saveEmvWater(byte[] temp, int temp_len){
        byte[] tag = new byte[temp_len];
        System.arraycopy(temp, 0, tag, 0, temp_len);
        processOnlineResponse(tag);
        return 0;

    }
    //go online
    private byte[] goOnline(byte[] temp, int temp_len){
        // Runs the online step for the kernel: handleOnlineResponse parses the packet and, for an
        // online-required result, startOnlineProcess asks the host and may wait for it. The host's
        // onlineData hex is then returned as bytes for the kernel to continue with.
        byte[] tag = new byte[temp_len];
        System.arraycopy(temp, 0, tag, 0, temp_len);
        handleOnlineResponse(tag); // 处理联机结果
        return ByteUtils.hex2Byte(getOnlineData());
    }

    /**
     * Reports the kernel's post-online result through processOnlineResponse and hands the same
     * bytes back unchanged.
     */
    private byte[] goOnlineResult(byte[] temp, int temp_len){
        byte[] tag = new byte[temp_len];
        System.arraycopy(temp, 0, tag, 0, temp_len);
        processOnlineResponse(tag);
        return tag;
    }

    /**
     * Ends the trade on a card error: shows terminated, passes the data after the kernel's
     * exception byte on as hex, then reports TERMINATED. The status argument is not read; the data
     * length is returned.
     */
    private int emvIccException(int status, byte[] temp, int temp_len){
        QPOSService ps = getService();
        ps.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
        byte[] exceptionData = new byte[temp_len];
        System.arraycopy(temp, 0, exceptionData, 0, temp_len);
        ps.onEmvICCExceptionData(ByteUtils.byteArray2Hex(exceptionData));
        ps.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
        return temp_len;
    }

    /**
     * Maps a kernel error code to host callbacks and returns it unchanged: 51 terminates, 49
     * reports NOT_ICC, 69 SELECT_APP_FAIL, 68 CARD_BLOCKED_OR_NO_EMV_APPS and 40 a cancel; other
     * codes make no callback apart from 0x46 below.
     */
    private int reportErrorCode(int err_code){
        QPOSService ps= getService();
        switch (err_code) {
            case 51: {
                ps.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                ps.onRequestTransactionResult(QPOSService.TransactionResult.TERMINATED);
                break;
            }
            case 49: {
                ps.onDoTradeResult(QPOSService.DoTradeResult.NOT_ICC,null);
                break;
            }
            case 69: {
                //结束交易app选择失败
                ps.onRequestTransactionResult(QPOSService.TransactionResult.SELECT_APP_FAIL);
                break;
            }
            case 68: {
                //交易失败，卡被block或者无emv应用
                //Transaction terminated, card lock or without emv app
                ps.onRequestTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                break;
            }
            case 40: {
                //交易取消
                ps.onRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                ps.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
                break;
            }

        }

        // 0x46 is 70, which no case above matches, so this check is its only handling.
        if(err_code==0x46){
            // CAPK下载失败
            // CAPKey downlod failure
            ps.onRequestTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
        }
        return err_code;
    }

    /**
     * Runs a transaction to its end and reports only through callbacks. In console mode or kernel
     * modes 1 and 2 the native kernel does the EMV work on this thread while a KernelPoller
     * answers it; otherwise the device runs the EMV steps and this method walks its replies: app
     * selection, card-number confirmation, PIN entry, then the final result. Any exception during
     * the kernel path becomes Error.UNKNOWN.
     */
    protected void startEmvTransaction(String amount, String transactionType, String transactionTime, String currencyCode, DeviceCommunicator devCommunicator, String randomNumber) {
        if (!service.isTradeActive()) {
            service.onError(QPOSService.Error.TIMEOUT);
            return;
        }
        try {
            if (service.isConsoleMode() || service.getKernelMode() == 1 || service.getKernelMode() == 2) {

                // Console mode has no device to ask, so the encryption mode is fixed; otherwise
                // the device is asked and an empty or failed reply ends the trade with TIMEOUT.
                String encryptionMode = "0008";
                if (!service.isConsoleMode()) {
                    encryptionMode = sendAndGetHex(devCommunicator, "00");
                    if (encryptionMode == null || "".equals(encryptionMode)) {
                        service.onError(QPOSService.Error.TIMEOUT);
                        return;
                    }
                }

                A01Kernel instance = A01Kernel.getInstance();
                AppLog.debug("a01 jni init ok");

                // The mode hex is decoded and two bytes are passed, so it is expected to hold at
                // least four hex digits.
                instance.java_set_data_encryption_mode(ByteUtils.hex2Byte(encryptionMode), 2);

                // A failed kernel file or operation setup returns with no callback to the host.
                if (instance.java_initializeEMVFile() < 0) {
                    return;
                }
                if (instance.java_initializeEMVOper() < 0) {
                    return;
                }
                instance.java_initEMVSession();

                // START_WITH_FORCE_ONLINE sets 1; START and any other option set 0.
                if (service.getEmvOption() == QPOSService.EmvOption.START) {
                    instance.java_set_start_with_force_online(0);
                } else if (service.getEmvOption() == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
                    instance.java_set_start_with_force_online(1);
                } else {
                    instance.java_set_start_with_force_online(0);
                }

                // Only the first byte of the transaction type is used; the time gets an FF byte
                // appended before it goes to the kernel.
                byte[] byteTranstype = ByteUtils.hex2Byte(transactionType);
                byte transType = byteTranstype[0];
                byte[] dateByteArr = ByteUtils.hex2Byte(transactionTime + "FF");
                instance.java_set_trans_datatime(dateByteArr, dateByteArr.length);

                // The amount is left-padded with F digits to eight hex digits: "1000" becomes
                // "FFFF1000", four bytes, so it must be at most eight characters.
                String amountHex = "FFFFFFFF".substring(0, 8 - (amount != null && !"".equals(amount) ? amount.length() : 0))
                        + amount;
                byte[] amountByteArr = ByteUtils.hex2Byte(amountHex);
                instance.java_set_amount(amountByteArr, amountByteArr.length);

                // A three-digit currency code gets a leading zero so it fills two bytes: "840"
                // becomes "0840".
                byte[] currencyBytes = ByteUtils.hex2Byte(currencyCode.length() == 3 ? ("0" + currencyCode) : currencyCode);
                instance.java_set_trans_currency_code(currencyBytes, 2);
                // enter the kernel; the poller thread answers its callbacks
                AppLog.debug("a01kernel inti start： " + service);
                // The flag is raised and the status cleared before the poller starts, so the
                // poller neither exits at once nor acts on a status left from an earlier run.
                kernelRunning = true;
                instance.java_set_emv_status(FLAG_NONE);
                // The poller must be running before the kernel starts, because the kernel's card,
                // PIN and online requests are answered only from that thread.
                new Thread(new KernelPoller()).start();

                instance.java_a01kernel_init();

                AppLog.debug("java_startEmvApp start>>>>>>>>>");

                // Runs the EMV application on this thread; once it returns the kernel is released,
                // and clearing kernelRunning afterwards ends the poller loop.
                instance.java_startEmvApp(transType);

                AppLog.debug("java_startEmvApp end");

                instance.java_a01kernel_release();
                kernelRunning = false;

                AppLog.debug("java_a01kernel_release end");

                // In console mode the card is powered off here after the kernel has finished.
                if (service.isConsoleMode()) {
                    service.console.powerOffCard();
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            service.onError(QPOSService.Error.UNKNOWN);
            return;
        }
        // Device path: the issuer-script result is cleared so a value from an earlier trade cannot
        // carry over.
        issScriptRes = "";
        // A failed reply to the start packet is reported by checkResponse and ends the method
        // here.
        PosResponse uc = buildEmvStartPacket(devCommunicator, service.getEmvOption(), transactionType, transactionTime, amount, currencyCode, randomNumber);
        if (!service.checkResponse(uc)) {
            return;
        }
        AppLog.info("emv uc result==" + ByteUtils.byteArray2Hex(uc.getData(0, uc.length())));
        AppLog.info("uc.result()" + uc.getResultCode());
        // Result code 2 means the reply holds a list of apps to choose from; the loop runs again
        // if the reply after a choice carries result code 2 once more.
        while (uc.getResultCode() == 2) {
            AppLog.info("select emv app");
            AppLog.info("1630:" + ByteUtils.byteArray2Hex(uc.getData(0, uc.length())));
            ArrayList<String> appList = new ArrayList<String>();
            int allLen = uc.length();
            AppLog.info("alllen = " + allLen);
            byte appCount = uc.getByte(0);
            AppLog.info("appCount = " + appCount);
            int appLen;
            int k = 1;
            // Same entry layout as selectEmvApp: two skipped bytes, a name length and the name,
            // starting after the count byte.
            for (int i = 0; i < appCount; i++) {
                appLen = uc.getByte(k + 2);
                String aid = new String(uc.getData(k + 3, appLen));

                k = k + 3 + appLen;

                appList.add(i, aid);

            }

            setTradeState(TradeState.WAITING);
            service.onRequestSelectEmvApp(appList);
            int i = 0;
            // At most 2051 sleeps of pollInterval, about 61.5 seconds at 30 ms; past that the
            // trade is marked inactive and the loop exits.
            while (getTradeState() == TradeState.WAITING) {
                if (i <= 2050) {
                    try {
                        Thread.sleep(pollInterval);
                        i++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    service.setTradeActive(false);
                    break;
                }
            }

            // A trade that is inactive after the wait ends the method; APP_SELECT_TIMEOUT is
            // reported only when the counter ran out, and a trade stopped by other code ends with
            // no error from here.
            if (!service.isTradeActive()) {
                if (i > 2050) {
                    service.onError(QPOSService.Error.APP_SELECT_TIMEOUT);
                }
                return;
            }
            AppLog.info("select emv app getEmvTradeState()= " + getTradeState());
            tradeState = TradeState.WAITING;
            if (!service.isTradeActive()) {
                return;
            }
            // The chosen index goes to the device as one byte, and the loop condition then looks
            // at the new reply.
            uc = sendStatusByte(devCommunicator, service.getSelectedAppIndex());
            if (!service.checkResponse(uc)) {
                return;
            }
        }
        AppLog.info("doemvapp: log");
        // Status 0x43 carries the card number as text; the device then waits for the host to
        // decide whether the trade goes on.
        if ((uc.getStatusCode()) == (byte) 0x43) {
            String cardNoStr = new String(uc.getData(0, uc.length()));
            service.onGetCardNoResult(cardNoStr);

            int i = 0;
            // Polls keepRunStu up to 3000 times with 1 ms sleeps: 1 continues and takes the
            // device's next reply, 0 keeps waiting, any other value sends a stop and ends the
            // trade. Every exit resets keepRunStu to 0 so the next trade starts in the waiting
            // state.
            while (i < 3000) {
                if (service.getKeepRunStu() == 1) {
                    AppLog.info("getKeepRunStu:" + service.getKeepRunStu() + "继续运行");

                    uc = service.sendTransactionExecutionStatus(devCommunicator, 1);
                    service.setKeepRunStu(0);
                    break;
                } else if (service.getKeepRunStu() == 0) {
                    AppLog.info("getKeepRunStu:" + "等待");
                    i++;
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    service.sendTransactionExecutionStatus(devCommunicator, 0);
                    AppLog.info("getKeepRunStu:" + service.getKeepRunStu() + "退出");
                    service.setKeepRunStu(0);
                    return;
                }
            }
            // Timed out: the device is told to stop (0) and the trade ends with no result
            // callback.
            if (i >= 3000) {
                AppLog.info("getKeepRunStu:" + service.getKeepRunStu() + "超时退出");

                service.sendTransactionExecutionStatus(devCommunicator, 0);
                service.setKeepRunStu(0);
                return;
            }
            AppLog.trace("====cardNo====" + ByteUtils.byteArray2Hex(uc.getData(0, uc.length())));
            if (!service.checkResponse(uc)) {
                return;
            }

        }
        // Result code 0x0A asks for a PIN; the loop prompts again for as long as each reply asks
        // again.
        boolean setpinflag = false;
        String pinStatus;
        String pinBlock;
        while (uc.getResultCode() == 0x0A) {
            AppLog.info("<<<<<<<<<<<<excute start: doEmvApp");
            setTradeState(TradeState.WAITING);
            service.onRequestSetPin();
            while (getTradeState() == TradeState.WAITING) {
                try {
                    Thread.sleep(pollInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            AppLog.info("set emv pin getEmvTradeState()= " + getTradeState());

            // Status 01 sends the entered PIN and 00 a cancel; the host's "EMPTYPIN" answer turns
            // into status FF with no PIN block.
            pinStatus = "00";
            if (getTradeState() == TradeState.CANCEL) {
                pinStatus = "00";
            } else if (getTradeState() == TradeState.SET) {
                pinStatus = "01";
            }

            tradeState = TradeState.WAITING;
            pinBlock = service.getPin();
            service.clearPin();
            if (pinBlock != null && !"".equals(pinBlock) && pinBlock.equals("EMPTYPIN")) {
                pinStatus = "FF";
                pinBlock = "";
            }

            // sendPinPacket picks the packet format from the PIN block text.
            uc = sendPinPacket(devCommunicator, pinStatus, pinBlock);
            AppLog.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
            if (!service.checkResponse(uc)) {
                AppLog.info(">>>>>>>>>set emv pin failed");
                return;
            }
            setpinflag = true;
        }
        // PIN_OK and PROCESSING are shown only if at least one PIN packet was sent.
        if (setpinflag) {
            service.onRequestDisplay(QPOSService.Display.PIN_OK);
            service.onRequestDisplay(QPOSService.Display.PROCESSING);
        }

        // Status 0x41 marks PIN entry on the device; replies keep being read until another status
        // arrives.
        while (uc.getStatusCode() == (byte) 0x41) {//输入PIN
            AppLog.info("input pining===");
            uc = service.readNextResponse(devCommunicator);
            if (!service.checkResponse(uc)) {
                return;
            }
        }

        // Result code 0x30 ends the trade as TRADE_LOG_FULL before the result packet is parsed.
        if (uc.getResultCode() == (byte) 0x30) {
            service.onRequestTransactionResult(QPOSService.TransactionResult.TRADE_LOG_FULL);
            return;
        }

        AppLog.info("kaishi goOnline__" + ByteUtils.byteArray2Hex(new byte[]{uc.getResultCode()}));
        AppLog.info("---------" + ByteUtils.byteArray2Hex(uc.getData(0, uc.length())));
        // The reply left after these steps is the EMV result packet.
        handleOnlineResponse(uc.getData(0, uc.length())); // 处理联机结果
    }

    /**
     * Acts on an EMV result packet from the device or the kernel. An empty non-null packet cancels
     * the trade as DEVICE_ERROR; otherwise transResult 03 starts the online step, 02 with packType
     * 05 or 06 reports a decline with batch data, 02 or 01 with packType 07 a decline with
     * reversal data, and 01 with packType 03 or 04 an approval. Any other pair, including what a
     * null or too-short packet yields, cancels the trade with Error.UNKNOWN.
     */
    protected void handleOnlineResponse(byte[] msg){
        AppLog.info("jinru goOnline__");
        if (msg != null && msg.length == 0) {
            service.cancelTrade(service.communicator);
            ByteUtils.parseExtraData(responseType, new byte[0]);
            service.onRequestTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
            return;
        }

        Hashtable<String, String> goEmvHash = parseEmvResponse(msg);
        AppLog.debug("goOnline__ hashtable: " + goEmvHash);
        // 交易结果
        String transResult = goEmvHash.get("transResult");
        // 回包方式标识
        String packType = goEmvHash.get("packType");
        // 卡片脚本返回结果
        issScriptRes = goEmvHash.get("issScriptRes");
        // forceAccept
        String forceAccept = goEmvHash.get("forceAccept");
        String iccData = goEmvHash.get("iccData");
        if (CODE_03.equals(transResult)) { // 可联机交易

            service.onRequestDisplay(QPOSService.Display.PROCESSING);

            // startOnlineProcess returns false only when the device's answer to the online data
            // matches no known outcome, which also ends in UNKNOWN.
            if (!startOnlineProcess(iccData, service.communicator)) {
                service.cancelTrade(service.communicator);
                service.onError(QPOSService.Error.UNKNOWN);
            }
            return;

        } else if (CODE_02.equals(transResult)) { // 拒绝交易
            if (CODE_06.equals(packType)||CODE_05.equals(packType)) {
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onRequestBatchData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED); // 拒绝交易
                return;
            } else if (CODE_07.equals(packType)) {
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onReturnReversalData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED); // 拒绝交易
                return;
            }
        } else if (CODE_01.equals(transResult)) { // 同意交易(脱机承兑)
            if (CODE_07.equals(packType)) {
                // 存在冲正
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onReturnReversalData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED); // 拒绝交易
                return;
            } else if (CODE_03.equals(packType) || CODE_04.equals(packType)) {
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onRequestBatchData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED); // 同意交易
                return;
            }

        }
        // Reached by every transResult and packType pair not matched above.
        service.cancelTrade(service.communicator);
        service.onError(QPOSService.Error.UNKNOWN);
    }

    /**
     * Continues the EMV flow after the user has selected an app.
     *
     * @param devCommunicator support for communication.
     * @param result result table that is filled and returned.
     * @return the result table.
     */
    protected Hashtable<String, Object> resumeEmvAppSelect(DeviceCommunicator devCommunicator,
                                                           Hashtable<String, Object> result) {
        PosResponse uc;

        // Sends the app index the host chose after startEmvTransactionForResult returned
        // emvAppType 2, then finishes through handleEmvResult; a stopped trade returns the table
        // untouched.
        AppLog.info("select emv app getEmvTradeState()= " + getTradeState());
        if (!service.isTradeActive()) {
            return result;
        }
        uc = sendStatusByte(devCommunicator, service.getSelectedAppIndex());
        if (!service.checkSyncResponse(uc, result)) {
            return result;
        }
        return handleEmvResult(result, uc, devCommunicator);
    }

    /**
     * Continues the EMV flow after the user has entered the PIN.
     *
     * @param devCommunicator support for communication.
     * @param result result table that is filled and returned.
     * @return the result table.
     */
    protected Hashtable<String, Object> resumeEmvPin(DeviceCommunicator devCommunicator,
                                                          Hashtable<String, Object> result) {
        PosResponse uc;

        // Continues after emvAppType 10: the state the host left picks the PIN status, 01 for SET
        // and 00 otherwise, before it is reset to WAITING.
        String pinStatus = "00";
        if (getTradeState() == TradeState.CANCEL) {
            pinStatus = "00";
        } else if (getTradeState() == TradeState.SET) {
            pinStatus = "01";
        }

        tradeState = TradeState.WAITING;
        // The state is reset before this check, so a stopped trade still leaves it at WAITING.
        if (!service.isTradeActive()) {
            return result;
        }
        String pinBlock = service.getPin();
        service.clearPin();
        // "EMPTYPIN" is sent as status FF with an empty block, as in startEmvTransaction.
        if (pinBlock != null && !"".equals(pinBlock) && pinBlock.equals("EMPTYPIN")) {
            pinStatus = "FF";
            pinBlock = "";
        }

        uc = sendPinPacket(devCommunicator, pinStatus, pinBlock);
        AppLog.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>set emv pin end");
        // A failed reply marks the trade inactive and closes the synchronous call through
        // finishSync.
        if (!service.checkSyncResponse(uc, result)) {
            AppLog.info(">>>>>>>>>set emv pin failed");
            service.setTradeActive(false);
            service.finishSync("syncInputPin");
            return result;
        }
        return handleEmvResult(result, uc, devCommunicator);
    }

    /**
     * Start EMV transaction and return the result instead of using
     * callbacks. If an EMV app selection or PIN entry is required,
     * the method returns with code=true and emvAppType so that the caller
     * can prompt the user and then call {@link #resumeEmvAppSelect} or {@link #resumeEmvPin}.
     *
     * @return Hashtable with keys: code (boolean), emvAppType (int),
     *         content (ArrayList<String> for app list) or iccData.
     */
    protected Hashtable<String, Object> startEmvTransactionForResult(String amount,
                                                                     String pos_entry_mode, String transactionTime, String currencyCode,
                                                                     DeviceCommunicator devCommunicator, String randomNumber) {

        // code starts false and becomes true only where the caller has something to act on: an app
        // list (emvAppType 2 with content), a PIN prompt (emvAppType 10), or online data
        // (emvAppType 0 with iccData, set in handleEmvResult).
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        result.put("code", false);
        if (!service.isTradeActive()) {
            service.lastError = QPOSService.Error.TIMEOUT;
            return result;
        }
        issScriptRes = "";
        PosResponse uc = buildEmvStartPacket(devCommunicator, service.getEmvOption(),
                pos_entry_mode, transactionTime, amount, currencyCode, randomNumber);
        if (!service.checkSyncResponse(uc, result)) {
            return result;
        }

        // Only one prompt is returned per call; the caller answers it and resumes with
        // resumeEmvAppSelect.
        if (uc.getResultCode() == 2) {
            AppLog.info("select emv app");
            int allLen = uc.length();
            AppLog.info("1630:" + ByteUtils.byteArray2Hex(uc.getData(0, allLen)));
            ArrayList<String> appList = new ArrayList<String>();

            allLen = uc.length();
            AppLog.info("alllen = " + allLen);
            byte appCount = uc.getByte(0);

            AppLog.info("appCount = " + appCount);
            int appLen;
            int k = 1;
            // Same entry layout as selectEmvApp.
            for (int i = 0; i < appCount; i++) {
                appLen = uc.getByte(k + 2);
                String aid = new String(uc.getData(k + 3, appLen));

                k = k + 3 + appLen;

                appList.add(i, aid);

            }
            result.put("code", true);
            result.put("emvAppType", 2); // app list
            result.put("content", appList);
            return result;
        } else if (uc.getResultCode() == 10) {
            // Result code 10 (0x0A) is the PIN request; no list is attached.
            AppLog.info("set pin");
            result.put("code", true);
            result.put("emvAppType", 10);
            return result;
        }

        return handleEmvResult(result, uc, devCommunicator);
    }

    /**
     * Finishes a synchronous flow: on status 0x43 it reports the card number and reads on without
     * waiting for the host, skips PIN-entry replies with status 0x41, then parses the result. An
     * online-required result is returned as code true, emvAppType 0 and iccData for the caller to
     * send to its host; final outcomes are reported through callbacks, and unmatched ones cancel
     * the trade with Error.UNKNOWN.
     */
    private Hashtable<String, Object> handleEmvResult(Hashtable<String, Object> emvHash, PosResponse uc, DeviceCommunicator devCommunicator) {
        // Unlike startEmvTransaction there is no keepRunStu handshake here; the next reply is read
        // at once.
        if ((uc.getStatusCode()) == (byte) 0x43) {
            String cardNoStr = new String(uc.getData(0, uc.length()));
            service.onGetCardNoResult(cardNoStr);
            uc = service.readNextResponse(devCommunicator);
            if (!service.checkSyncResponse(uc, emvHash)) {
                return emvHash;
            }
        }
        while (uc.getStatusCode() == (byte) 0x41) {//输入PIN
            uc = service.readNextResponse(devCommunicator);
            if (!service.checkSyncResponse(uc, emvHash)) {
                return emvHash;
            }
        }
        Hashtable<String, String> goEmvHash = parseEmvResponse(uc.getData(0, uc.length()));
        String transResult = goEmvHash.get("transResult");
        String packType = goEmvHash.get("packType");
        issScriptRes = goEmvHash.get("issScriptRes");
        String forceAccept = goEmvHash.get("forceAccept");
        String iccData = goEmvHash.get("iccData");
        if (CODE_03.equals(transResult)) { // 可联机交易

            // A trade stopped in the meantime returns without the online data.
            if (!service.isTradeActive()) {
                return emvHash;
            }
            emvHash.put("code", true);
            emvHash.put("emvAppType", 0);
            emvHash.put("iccData", iccData);
            return emvHash;

        } else if (CODE_02.equals(transResult)) { // 拒绝交易
            if (CODE_06.equals(packType)||CODE_05.equals(packType)) {
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onRequestBatchData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED); // 拒绝交易
                return emvHash;
            } else if (CODE_07.equals(packType)) {
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onReturnReversalData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED); // 拒绝交易
                return emvHash;
            }
        } else if (CODE_01.equals(transResult)) { // 同意交易(脱机承兑)
            if (CODE_07.equals(packType)) {
                // 存在冲正
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onReturnReversalData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED); // 拒绝交易
                return emvHash;
            } else if (CODE_03.equals(packType)
                    || CODE_04.equals(packType)) {
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onRequestBatchData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED); // 同意交易
                return emvHash;
            }

        }
        service.cancelTrade(devCommunicator);
        service.onError(QPOSService.Error.UNKNOWN);
        return emvHash;
    }


    /**
     * Starts the online step for a result whose iccData is line. It refreshes posId from line,
     * then in quick-EMV mode asks the host once and returns; otherwise it asks the host, waits for
     * setTradeState and, in device mode, sends the host's reply and reports the outcome. Returns
     * false only when that final outcome matches no known code; timeouts and failed replies still
     * return true.
     */
    private boolean startOnlineProcess(String line, DeviceCommunicator devCommunicator) {
        setTradeState(TradeState.WAITING);
        String response;
        // Cleared so a posID from an earlier record is not reported if this one has none.
        posId = "";

        // Parsed with isqPed true only so the posId field is refreshed from the record's tail; the
        // returned table is dropped.
        parseCardDataWithTypes(true, line);// 获取pos_id

        // Quick EMV does not wait for the host's reply here.
        if (service.isQuickEmv()) {
            String TAG8A = "8A025A33";
            AppLog.info("plen" + ByteUtils.hex2Byte(TAG8A).length);

            // With the kernel in charge, only the host callback is made.
            if (service.isConsoleMode() || service.getKernelMode() == 1 || service.getKernelMode() == 2) {
                service.onRequestOnlineProcess(line);//第一个联机回调,需要收到lineData，进行联机请求
                return true;
            } else {
                PosResponse uc;
                // In device mode a fixed packet goes to the device first, and the card-removal
                // display comes before the host callback.
                uc = sendDataPacket(devCommunicator, TAG8A);
                if (!service.checkResponse(uc)) {
                    return true;
                }

                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onRequestOnlineProcess(line);//第一个联机回调,需要收到lineData，进行联机请求
                return true;
            }
        } else {
            //第一个联机回调,需要收到lineData，进行联机请求
            service.onRequestOnlineProcess(line);
        }

        // Waits up to tradeTimeout*1000 sleeps of 1 ms, so at least tradeTimeout seconds: a 60 s
        // timeout gives 60000 checks. Running out reports ICC_ONLINE_TIMEOUT but still returns
        // true.
        int i = 0;
        // 获取更新后的联机数据
        while (getTradeState() == TradeState.WAITING) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (i++ >= service.getTradeTimeout() * 1000) {
                service.onError(QPOSService.Error.ICC_ONLINE_TIMEOUT);
                return true;
            }
        }

        AppLog.info("go online getEmvTradeState() = " + getTradeState());
        tradeState = TradeState.WAITING;

        // The host's reply is upper-cased; a null or empty reply is passed on unchanged.
        response = getOnlineData();
        if (response != null && !"".equals(response)) {
            response = response.toUpperCase();
        }
        AppLog.info("onlinedata: " + response);
        AppLog.info("plen" + ByteUtils.hex2Byte(response).length);

        // In kernel modes the reply is not sent here; goOnline returns onlineData to the kernel
        // instead.
        if (service.isConsoleMode() || service.getKernelMode() == 1 || service.getKernelMode() == 2) {

            return true;
        } else {
            PosResponse uc;
            uc = sendDataPacket(devCommunicator, response);
            if (!service.checkResponse(uc)) {
                return true;
            }
            // The device's answer is the final result packet.
            return processOnlineResponse(uc.getData(0, uc.length()));
        }
    }

    /**
     * Handles the device answer to the online result; returns false if the
     * result is neither an approval nor a decline.
     */
    protected boolean processOnlineResponse(byte[] repData) {
        Hashtable<String, String> goEmvHash = parseEmvResponse(repData);
        String transResult = goEmvHash.get("transResult");
        String packType = goEmvHash.get("packType");
        issScriptRes = goEmvHash.get("issScriptRes");
        String forceAccept = goEmvHash.get("forceAccept");
        String iccData = goEmvHash.get("iccData");

        // The issuer-script result is kept only when iccData is empty or starts with DF31; any
        // other iccData clears it, after which isIssScriptRes returns false.
        if (iccData != null && !"".equals(iccData) && !(iccData.toUpperCase().startsWith("DF31"))) {
            issScriptRes = "";
        }
        // Same decision table as handleOnlineResponse, without the online-required case.
        if (CODE_01.equals(transResult)) { // 同意交易
            if (CODE_07.equals(packType)) { // 存在冲正
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onReturnReversalData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED); // 拒绝交易
                return true;
            } else if ((CODE_03.equals(packType))
                    || (CODE_04.equals(packType))) {
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onRequestBatchData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED); // 同意交易
                return true;
            }
        } else if (CODE_02.equals(transResult)) { // 拒绝交易
            if ((CODE_06.equals(packType))||(CODE_05.equals(packType))) {
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onRequestBatchData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED); // 拒绝交易
                return true;
            } else if (CODE_07.equals(packType)) {
                service.onRequestDisplay(QPOSService.Display.REMOVE_CARD); // 请拿走IC卡
                service.onReturnReversalData(iccData);
                service.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED); // 拒绝交易
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronous form of the online step: sends onlineData to the device and records the outcome
     * in result instead of calling back. "code", "iccData" and "TransactionResult" are set for
     * approvals and declines. Every path calls finishSync with its own tag, and every path after a
     * good device reply marks the trade inactive.
     */
    public Hashtable<String, Object> syncGoOnline(String transtype, DeviceCommunicator devCommunicator, Hashtable<String, Object> result) {
        PosResponse uc;
        // Set true up front, so the early exits report true with no "code" entry; only an
        // unmatched outcome sets it false.
        result.put("result",true);
        if (!service.isTradeActive()) {
            service.finishSync("sync_go_online 1");
            return result;
        }
        String response = getOnlineData();
        if (response != null && !"".equals(response)) {
            response = response.toUpperCase();
        }
        AppLog.info("onlinedata: " + response);
        AppLog.info("plen" + ByteUtils.hex2Byte(response).length);
        uc = sendDataPacket(devCommunicator, response);

        if (!service.checkSyncResponse(uc, result)) {
            service.finishSync("sync_go_online 2");
            return result;
        }

        Hashtable<String, String> goEmvHash = parseEmvResponse(uc.getData(0, uc.length()));
        String transResult = goEmvHash.get("transResult");
        String packType = goEmvHash.get("packType");
        issScriptRes = goEmvHash.get("issScriptRes");
        String forceAccept = goEmvHash.get("forceAccept");
        String iccData = goEmvHash.get("iccData");

        // Same DF31 rule as processOnlineResponse.
        if (iccData != null && !"".equals(iccData) && !(iccData.toUpperCase().startsWith("DF31"))) {
            issScriptRes = "";
        }
        if (CODE_01.equals(transResult)) { // 同意交易
            if (CODE_07.equals(packType)) { // 存在冲正
                result.put("code", true);
                result.put("iccData", iccData);
                result.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                service.setTradeActive(false);
                service.finishSync("sync_go_online 3");
                return result;
            } else if ((CODE_03.equals(packType))
                    || (CODE_04.equals(packType))) {
                result.put("code", true);
                result.put("iccData", iccData);
                result.put("TransactionResult", QPOSService.TransactionResult.APPROVED);
                service.finishSync("sync_go_online 4");
                service.setTradeActive(false);
                return result;
            }
        } else if (CODE_02.equals(transResult)) { // 拒绝交易
            if ((CODE_06.equals(packType))||(CODE_05.equals(packType))) {
                result.put("code", true);
                result.put("iccData", iccData);
                result.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                service.finishSync("sync_go_online 5");
                service.setTradeActive(false);
                return result;
            } else if (CODE_07.equals(packType)) {
                result.put("code", true);
                result.put("iccData", iccData);
                result.put("TransactionResult", QPOSService.TransactionResult.DECLINED);
                service.finishSync("sync_go_online 6");
                service.setTradeActive(false);
                return result;
            }
        }
        result.put("result", false);
        service.finishSync("sync_go_online 7");
        service.setTradeActive(false);
        return result;
    }

    /**
     * Parses the EMV result packet returned by the device.
     */
    protected Hashtable<String, String> parseEmvResponse(byte[] responsedata) {
        Hashtable<String, String> goEmvHash = new Hashtable<String, String>(); // 交易结果
        // Layout: byte 0 is skipped, then reply type, transResult, packType, script length and
        // bytes, forceAccept length and bytes, a two-byte iccData length and the data, then
        // optional trade-log bytes and an optional tagC field. Null or empty input and each failed
        // bounds check return the table empty.
        if (responsedata != null && responsedata.length != 0) {
            // Fewer than five bytes cannot hold the fixed header up to the script length.
            if (responsedata.length < 5) {
                return goEmvHash;
            }
            byte[] tmp;
            int rep_index = 1;
            // The reply type is stored before any bounds check, so even a packet rejected below
            // changes what parseCardDataWithTypes decodes next.
            byte responseType = responsedata[rep_index++];
            this.responseType = responseType;
            int transResult_index = rep_index++;//交易结果
            int packType_index = rep_index++; // 回包方式
            // Offsets follow from the lengths: with a script length of 2 and a forceAccept length
            // of 1, the script is bytes 5-6, the forceAccept length byte 7, its value byte 8, the
            // iccData length bytes 9-10, and iccData starts at 11. The script must leave at least
            // one byte after it.
            int issScriptRes_len = ByteUtils.byteArrayToInt(new byte[]{responsedata[rep_index++]});// 发卡行数据
            if (issScriptRes_len < 0 || issScriptRes_len >= responsedata.length - rep_index) {
                return goEmvHash;
            }
            tmp = new byte[issScriptRes_len];

            System.arraycopy(responsedata, rep_index, tmp, 0, tmp.length);
            // Written to the field at once, so it holds even if a later check rejects the packet.
            issScriptRes = ByteUtils.byteArray2Hex(tmp); // 脚本结果
            rep_index += issScriptRes_len;
            // Read as a signed byte, so a length of 0x80 or more is negative and rejected; two
            // bytes must remain for the iccData length.
            int forceAccept_len = responsedata[rep_index++];
            if (forceAccept_len < 0 || forceAccept_len > responsedata.length - rep_index - 2) {
                return goEmvHash;
            }
            byte[] ss = new byte[forceAccept_len];
            System.arraycopy(responsedata, rep_index, ss, 0, ss.length);
            String forceAccept = ByteUtils.byteArray2Hex(ss); // 强制接受1（01：强制接受，00：不接受）
            rep_index += ss.length;

            int data_len = ByteUtils.byteArrayToInt(new byte[]{responsedata[rep_index], responsedata[rep_index + 1]});
            rep_index += 2;
            if (data_len < 0 || data_len > responsedata.length - rep_index) {
                return goEmvHash;
            }
            ss = new byte[data_len];
            System.arraycopy(responsedata, rep_index, ss, 0, data_len);
            String iccData = ByteUtils.byteArray2Hex(ss);
            rep_index += data_len;
            // When logs are not saved, any bytes after iccData are trade-log data: iccData becomes
            // a hex length prefix, the data and the log hex, and all bytes are consumed, so no
            // tagC is read in this mode.
            if(!service.getIsSaveLog()) {
                AppLog.debug("+++++++++++no batch");
                if (rep_index < responsedata.length) {
                    AppLog.trace("index ======" + rep_index + "===" + responsedata.length);
                    // The length hex is padded to four digits when it comes out as two.
                    String len = ByteUtils.byteArray2Hex(ByteUtils.intToByteArray(data_len));
                    if (len.length() == 2) {
                        len = "00" + len;
                    }
                    iccData = len + iccData;
                    ss = new byte[responsedata.length - rep_index];
                    System.arraycopy(responsedata, rep_index, ss, 0, ss.length);
                    String log = ByteUtils.byteArray2Hex(ss);
                    iccData += log;
                    rep_index += ss.length;
                }
            }
            // tagC is one length byte plus its bytes, stored only if they fit in what remains.
            if (rep_index < responsedata.length) {
                int tagC_len = ByteUtils.byteArrayToInt(new byte[]{responsedata[rep_index++]});
                if (tagC_len <= responsedata.length - rep_index) {
                    tmp = new byte[tagC_len];
                    System.arraycopy(responsedata, rep_index, tmp, 0, tmp.length);
                    goEmvHash.put("tagC", ByteUtils.byteArray2Hex(tmp));
                    AppLog.debug("=======icc90");
                }
            }
            goEmvHash.put("transResult", ByteUtils.byteArray2Hex(new byte[]{responsedata[transResult_index]}));
            goEmvHash.put("packType", ByteUtils.byteArray2Hex(new byte[]{responsedata[packType_index]}));
            goEmvHash.put("issScriptRes", issScriptRes);
            goEmvHash.put("forceAccept", forceAccept);
            goEmvHash.put("iccData", iccData);


        }
        return goEmvHash;
    }


    // reads an EMV result (a trade log entry) for its reply type and issuer script result
    protected void decode(byte[] data) {
        parseEmvResponse(data);
    }

    // the fields of a stored EMV result: "iccData", "tagC" and the others of parseEmvResponse
    protected Hashtable<String, String> getTradeLogData(byte[] data) {
        return parseEmvResponse(data);
    }

    private String getPayloadHex(PosResponse res) {
        // Hex of the response without its first byte.
        return ByteUtils.byteArray2Hex(res.getData(1, res.length() - 1));
    }


    /**
     * Packs the start request, sends it and returns the device's reply, with 60 passed as the
     * timeout. Layout: option byte, entry-mode byte, time plus one suffix byte, amount, currency,
     * an amount length byte and the ASCII amount, a zero byte, a random length byte and the ASCII
     * random number, a zero byte, and one timeout byte.
     */
    private PosResponse buildEmvStartPacket(DeviceCommunicator devCommunicator, QPOSService.EmvOption emvOption,
                                            String pos_enterMode, String transactionTime, String amount, String currencyCode,
                                            String random) {
        AppLog.trace("EMVStart>> tradeAmount: " + amount);

        // The fixed 19 holds for a 14-digit transactionTime: option 1, entry mode 1, time 8,
        // amount and currency 8, amount length 1. Four more bytes cover the two zero bytes, the
        // random length and the timeout, so amount "1000" with an 8-character random number gives
        // 4+8+23 = 35 bytes.
        int packetLength=amount.length()+19+1+random.length()+2+1;
        byte[] packet = new byte[packetLength];
        int k=0;

        if (emvOption == QPOSService.EmvOption.START) {
            packet[k++]=(byte) 0x00;
        } else if (emvOption == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            packet[k++]=(byte) 0x01;
        }

        packet[k++]=ByteUtils.hex2Byte(pos_enterMode)[0];
        String str = transactionTime;
        byte[] timeBytes;
        // Amounts longer than 8 digits switch layout: the time suffix becomes 06, the amount takes
        // 6 bytes and the currency 2; shorter ones use suffix FF, 4 amount bytes and 0000 before
        // the currency. Both layouts give 8 bytes for amount and currency.
        if(amount.length()>8){
            timeBytes = ByteUtils.hex2Byte(str + "06");
        }else{
            timeBytes = ByteUtils.hex2Byte(str + "FF");
        }

        System.arraycopy(timeBytes,0,packet,k,timeBytes.length);
        k=k+timeBytes.length;
        String amountPadding="";
        if(amount.length()>8){
            amountPadding="FFFFFFFFFFFF";
        }else{
            amountPadding = "FFFFFFFF";
        }
        int len = "".equals(amount) ? 0 : amount.length();
        AppLog.trace("tradeamount:"+amount);
        // F-padding to the chosen width: "1000" at 8 digits gives "FFFF1000", and a 10-digit
        // amount gets two F's in front to make 12 digits.
        byte[] amountBytes = ByteUtils.hex2Byte(amountPadding.substring(0, amountPadding.length() - len)+amount);
        AppLog.trace("EMVStart>> str: " + amountPadding.substring(0, amountPadding.length() - len)+amount);
        System.arraycopy(amountBytes,0,packet,k,amountBytes.length);
        k=k+amountBytes.length;
        // A three-digit currency gets a leading zero, as in the kernel path.
        byte[] currencyBytes =ByteUtils.hex2Byte( ( amount.length()<=8 ? "0000" : "" )+( currencyCode.length() == 3 ? ("0" + currencyCode) : currencyCode));
        System.arraycopy(currencyBytes,0,packet,k,currencyBytes.length);
        k=k+currencyBytes.length;
        // The length byte is one more than the ASCII amount that follows it.
        packet[k++]=(byte)(amount.length()+1);
        System.arraycopy(amount.getBytes(),0,packet,k,amount.length());

        k=k+amount.length();
        packet[k++]=(byte)(0x00);//卡应用选择指示符长度
        // The random number follows the same pattern: a length byte one larger than its text, the
        // ASCII text, then a zero byte.
        packet[k++]=(byte)(random.length()+1);
        System.arraycopy(random.getBytes(),0,packet,k,random.length());
        k=k+random.length();
        packet[k]=(byte)(0x00);
        k=k+1;
        // timeout in tens of seconds, one byte
        byte[] timeoutBytes=ByteUtils.intToByteArray(service.getTradeTimeout() / 10);
        System.arraycopy(timeoutBytes,0,packet,k,1);

        byte[] bufData=new byte[packet.length];
        System.arraycopy(packet,0,bufData,0,packet.length);

        devCommunicator.sendCommand(new PosCommand(0x16, 0x30, 60, bufData));
        return devCommunicator.receiveCommandWaitResult2(60);
    }

    /**
     * Sends only the option byte, 0 for START and 1 for START_WITH_FORCE_ONLINE, with the same
     * command as the full start packet.
     */
    private PosResponse sendEmvOption(DeviceCommunicator devCommunicator) {
        byte bufData[] = new byte[1];
        if (service.getEmvOption() == QPOSService.EmvOption.START) {
            bufData[0] = 0x00;
        } else if (service.getEmvOption() == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
            bufData[0] = 0x01;
        }
        devCommunicator.sendCommand(new PosCommand(0x16, 0x30, 60, bufData));
        return devCommunicator.receiveCommandWaitResult2(60);
    }

    /**
     * Sends hex data such as the host's online reply and returns the device's answer, with 30
     * passed as the timeout.
     */
    private PosResponse sendDataPacket(DeviceCommunicator devCommunicator, String response) {
        devCommunicator.sendCommand(new PosCommand(0x16, 0x40, 30, ByteUtils.hex2Byte(response)));
        return devCommunicator.receiveCommandWaitResult2(30);
    }

    /**
     * Returns the whole reply as hex, or an empty string after a failed reply; startEmvTransaction
     * reads the encryption mode this way.
     */
    private String sendAndGetHex(DeviceCommunicator devCommunicator, String response) {
        devCommunicator.sendCommand(new PosCommand(0x16, 0x30, 10, ByteUtils.hex2Byte(response)));
        PosResponse uc = devCommunicator.receiveCommandWaitResult2(10);
        if (!service.checkResponse(uc)) {
            return "";
        }
        return ByteUtils.byteArray2Hex(uc.getData(0, uc.length()));
    }

    /**
     * Sends one byte, so only the low byte of statusFlag reaches the device.
     */
    private PosResponse sendStatusByte(DeviceCommunicator devCommunicator, int statusFlag) {
        devCommunicator.sendCommand(new PosCommand(0x16, 0x31, 60, new byte[]{(byte) statusFlag}));
        return devCommunicator.receiveCommandWaitResult2(60);
    }

    /**
     * Builds the PIN packet with the status from pinStatus hex as byte 0. An empty block adds a
     * zero length; a block containing "//" is a segmented form sent with another command; any
     * other block goes as a length byte plus ASCII. The 512-byte scratch buffer bounds the packet
     * size.
     */
    private PosResponse sendPinPacket(DeviceCommunicator devCommunicator, String pinStatus, String pinBlock) {
        byte[] packet = new byte[512];
        int k=0;
        packet[k++]= ByteUtils.hex2Byte(pinStatus)[0];
        PosResponse uc;
        if (TextUtils.isEmpty(pinBlock)) {
            packet[k++]=0x00;
            byte[] bufData=new byte[2];
            System.arraycopy(packet,0,bufData,0,2);
            devCommunicator.sendCommand(new PosCommand(0x16, 0x32, 60, bufData));
            uc = devCommunicator.receiveCommandWaitResult2(60);
        } else if (pinBlock.contains("//")) {
            packet[k++]=(byte)Integer.parseInt(pinBlock.substring(pinBlock.length() - 1));
            String blocks = pinBlock.substring(0, pinBlock.length() - 1);
            String[] parts = blocks.split("//");
            for(int n=0;n<parts.length;n++) {
                byte[] part;
                // A block with a single part is read as hex, since that part is both first and
                // last.
                if (n != 0 && n != parts.length - 1)
                    part = parts[n].getBytes();
                else
                    part = ByteUtils.hex2Byte(parts[n]);
                packet[k++]=(byte)part.length;
                System.arraycopy(part,0,packet,k,part.length);
                k=k+part.length;
            }
            byte[] bufData=new byte[k];
            System.arraycopy(packet,0,bufData,0,k);
            devCommunicator.sendCommand(new PosCommand(0x16, 0x33, 60, bufData));
            uc = devCommunicator.receiveCommandWaitResult2(60);
        }else{
            byte[] part;
            part = pinBlock.getBytes();
            packet[k++]=(byte)part.length;
            System.arraycopy(part,0,packet,k,part.length);
            k=k+part.length;
            byte[] bufData=new byte[k];
            System.arraycopy(packet,0,bufData,0,k);

            devCommunicator.sendCommand(new PosCommand(0x16, 0x32, 60, bufData));
            uc = devCommunicator.receiveCommandWaitResult2(60);
        }
        return uc;
    }

    /**
     * Sends the time, an FF byte and the amount F-padded to eight digits; an amount longer than
     * eight characters makes substring throw.
     */
    private PosResponse initEmvSession(DeviceCommunicator devCommunicator, String amount, String transactionTime) {
        String arg = transactionTime + "FF" + "FFFFFFFF".substring(0, 8 - amount.length()) + amount;
        AppLog.info("EMVInitSession=================arg : " + arg);
        byte[] bufData = ByteUtils.hex2Byte(arg);
        devCommunicator.sendCommand(new PosCommand(0x16, 0x00, 10, bufData));
        return devCommunicator.receiveCommandWaitResult2(10);
    }

    /**
     * Sends the trade-type hex as bytes and returns the reply, with 10 passed as the timeout.
     */
    private PosResponse sendTradeType(DeviceCommunicator devCommunicator, String types) {
        AppLog.info("tradeType : " + types);
        byte[] bufData = ByteUtils.hex2Byte(types);
        devCommunicator.sendCommand(new PosCommand(0x16, 0x10, 10, bufData));
        return devCommunicator.receiveCommandWaitResult2(10);
    }

    /**
     * Reads card data outside a full EMV trade. The request goes out with command 0xB0; status
     * 0x49 or console mode hands the read to the native kernel, otherwise the device answers,
     * possibly after app selection. types picks the output: 01 reports a card number, 02 a service
     * code and track block in the device path, and other values the raw data as batch data.
     */
    protected void processCardRead(DeviceCommunicator devCommunicator, String types, String transactionTime, String extra){

        service.onRequestWaitingUser();
        // The FF suffix is added first, so the length sent below counts the hex digits of the
        // suffixed time, not bytes.
        transactionTime+="FF";
        // Request layout: types hex, 05, the hex of that digit count, the time, and extra as the
        // hex of its bytes.
        byte[] bufData = ByteUtils.hex2Byte(types+"05"+ByteUtils.byteArray2Hex(ByteUtils.intToByteArray(transactionTime.length()))+transactionTime + ByteUtils.byteArray2Hex(extra.getBytes()));
        devCommunicator.sendCommand(new PosCommand(0x16, 0xB0, 30, bufData));

        PosResponse uc = devCommunicator.receiveCommandWaitResult2(30);
        if (!service.checkResponse(uc)) {
            return;
        }

        // Same kernel setup order as startEmvTransaction, without amount or currency; the poller
        // thread runs while the kernel reads the card.
        if ((uc.getStatusCode() == (byte) 0x49)||service.isConsoleMode()) {
            service.onRequestDisplay(QPOSService.Display.PLEASE_WAIT);
            A01Kernel a01Kernel = A01Kernel.getInstance();
            if (a01Kernel.java_initializeEMVFile()<0){
                return;
            }
            if (a01Kernel.java_initializeEMVOper()<0){
                return;
            }
            a01Kernel.java_initEMVSession();
            byte[] dateByteArr = ByteUtils.hex2Byte(transactionTime);
            a01Kernel.java_set_trans_datatime(dateByteArr,dateByteArr.length);
            kernelRunning=true;
            new Thread(new KernelPoller()).start();
            a01Kernel.java_a01kernel_init();

            byte transType =ByteUtils.hex2Byte(types)[0];
            byte[] temp = a01Kernel.java_get_icc_card_no(5,transType);
            // The card is powered off before the kernel is released, whatever the read returned.
            powerOffIcc("");

            a01Kernel.java_a01kernel_release();
            kernelRunning=false;

            // In the kernel path type 02 reports nothing.
            if (types.equals("01")){
                String cardNoStr = new String(temp);
                service.onGetCardNoResult(cardNoStr);
            }else if(!types.equals("02")){
                String str=ByteUtils.byteArray2Hex(temp);
                service.onRequestBatchData(str);
            }
        } else {
            // An empty reply is followed by one more request whose reply is used instead.
            if (uc.length() == 0) {
                service.onRequestDisplay(QPOSService.Display.PLEASE_WAIT);
                devCommunicator.sendCommand(new PosCommand(0x22, 0x00, 0, 30));
                uc = devCommunicator.receiveCommandWaitResult2(30);
                if (!service.checkResponse(uc)) {
                    return;
                }
            }
            // App selection as in startEmvTransaction, except that this wait has no time limit.
            while (uc.getResultCode() == 2) {
                int allLen;

                AppLog.info("select emv app");

                ArrayList<String> appList = new ArrayList<String>();

                allLen = uc.length();
                AppLog.info("alllen = " + allLen);
                byte appCount = uc.getByte(0);
                AppLog.info("appCount = " + appCount);
                int appLen;
                int k = 1;
                for (int i = 0; i < appCount; i++) {
                    appLen = uc.getByte(k + 2);
                    String aid = new String(uc.getData(k + 3, appLen));

                    k = k + 3 + appLen;

                    appList.add(i, aid);
                }
                setTradeState(TradeState.WAITING);
                service.onRequestSelectEmvApp(appList);
                while (getTradeState() == TradeState.WAITING) {
                    try {
                        Thread.sleep(pollInterval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                AppLog.info("select emv app getEmvTradeState()= " + getTradeState());
                tradeState = TradeState.WAITING;
                if (!service.isTradeActive()) {
                    return;
                }
                uc = sendStatusByte(devCommunicator, service.getSelectedAppIndex());
                if (!service.checkResponse(uc)) {
                    return;
                }
            }
            if (types.equals("01")) {
                String cardNoStr = new String(uc.getData(0, uc.length()));//获取到卡号信息
                AppLog.info("cardNoStr : " + cardNoStr);
                service.onGetCardNoResult(cardNoStr);
            } else if (types.equals("02")) {
                AppLog.info("ss: "+ByteUtils.byteArray2Hex(uc.getData(0,uc.length())));
                // Type 02 reply: service-code length S at byte 0, the code in bytes 1 to S, then a
                // track length byte. trackBlock includes that length byte: with S of 3 and a track
                // length of 16, 17 bytes from offset 4 become hex.
                byte serviceCodeLen = uc.getByte(0);
                String serviceCode = new String(uc.getData(1,serviceCodeLen));
                int trackOffset = serviceCodeLen + 1;
                byte[] trackLenByte = new byte[1];
                trackLenByte[0] = uc.getByte(trackOffset);
                int trackLen = ByteUtils.byteArrayToInt(trackLenByte);
                String trackBlock = ByteUtils.byteArray2Hex(uc.getData(trackOffset,trackLen+1));
                Hashtable<String, String> decodeData = new Hashtable<String, String>();
                decodeData.put("serviceCode", serviceCode);
                decodeData.put("trackblock", trackBlock);
                service.onReturniccCashBack(decodeData);
            } else {
                String str=ByteUtils.byteArray2Hex(uc.getData(0, uc.length()));//获取到ic数据
                service.onRequestBatchData(str);
            }
        }
    }




    /**
     * Decodes a card record with the reply type of the last parsed packet, leaving posId
     * untouched; the posID entry repeats the stored value.
     */
    protected Hashtable<String, String> parseData(String responsedata) {
        return parseCardDataWithTypes(false, responsedata);
    }

    /**
     * Parses card data without dispatching on the response type.
     */
    protected Hashtable<String, String> parseDataNoPos(String responsedata) {
        return parseCardData(false, responsedata);
    }

    /**
     * Decodes the positional card record (hex) whatever the reply type. It starts with a two-byte
     * length and the ICC data; when nothing follows, only "iccdata" is returned. Otherwise two
     * bytes are skipped and eleven length-prefixed fields follow in fixed order, then optional
     * fields. Lengths are signed bytes, so each field must be under 128 bytes, and a length
     * running past the end throws.
     */
    private Hashtable<String, String> parseCardData(boolean isqPed, String responsedata) {
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        AppLog.info("Hashtable-anlysData:" + responseType);
        byte[] tmp;
        byte[] ss;
        byte[] responseData = ByteUtils.hex2Byte(responsedata);
        int rep_index = 0;
        int allen = responseData.length;
        int ic_len = ByteUtils.byteArrayToInt(new byte[]{responseData[rep_index++], responseData[rep_index++]});// IC卡数据包长度

        tmp = new byte[ic_len];
        System.arraycopy(responseData, rep_index, tmp, 0, tmp.length);
        String iccdata = ByteUtils.byteArray2Hex(tmp);
        rep_index += ic_len;

        if (rep_index >= allen) {
            decodeData.put("iccdata", iccdata);
            return decodeData;
        }

        rep_index += 2;
        int data_len;
        // 一磁加密
        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String encTrack1 = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;
        // 二磁加密数据
        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String encTrack2 = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;
        // 三磁加密数据
        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String encTrack3 = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String formatID = new String(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String maskedPAN = new String(ss);
        rep_index += data_len;
        // field read but not returned
        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        new String(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String serviceCode = new String(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String cardholderName = new String(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String pinblock = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String trackksn = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String pinksn = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;

        // the following fields are optional
        String trackRandomNumber = "";
        // Each optional field is read only while bytes remain, in this order; a missing field
        // stays empty, but one that is present must be complete.
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            ss = new byte[data_len];
            System.arraycopy(responseData, rep_index, ss, 0, ss.length);
            trackRandomNumber = ByteUtils.byteArray2Hex(ss);
            rep_index += data_len;
        }

        String pinRandomNumber = "";
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            ss = new byte[data_len];
            System.arraycopy(responseData, rep_index, ss, 0, ss.length);
            pinRandomNumber = ByteUtils.byteArray2Hex(ss);
            rep_index += data_len;
        }

        // psam卡号
        String psamNo = "";
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            ss = new byte[data_len];
            System.arraycopy(responseData, rep_index, ss, 0, ss.length);
            psamNo = new String(ss);
            rep_index += data_len;
        }

        // track的各部分的长度
        String track1Length = "";
        String track2Length = "";
        String track3Length = "";
        // Three raw bytes become decimal text: 0x25 gives "37"; bytes of 0x80 and above read as
        // negative numbers.
        if (rep_index < allen) {
            track1Length += responseData[rep_index++];
            track2Length += responseData[rep_index++];
            track3Length += responseData[rep_index++];
        }

        String encPAN = "";
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            ss = new byte[data_len];
            System.arraycopy(responseData, rep_index, ss, 0, ss.length);
            encPAN = ByteUtils.byteArray2Hex(ss);
            rep_index += data_len;
        }

        // 卡片序列号CardSquNo
        String cardSquNo = "";
        // A card-sequence length of 1 reads one byte; any other length skips that many bytes and
        // reads the next length-prefixed field as the sequence number.
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            if (data_len == 0x01) {
                if (rep_index < allen) {
                    ss = new byte[data_len];
                    System.arraycopy(responseData, rep_index, ss, 0, ss.length);
                    cardSquNo = ByteUtils.byteArray2Hex(ss);
                    rep_index += data_len;
                }

            } else {
                rep_index += data_len;
                if (rep_index < allen) {
                    data_len = responseData[rep_index++];
                    ss = new byte[data_len];
                    System.arraycopy(responseData, rep_index, ss, 0, ss.length);
                    cardSquNo = ByteUtils.byteArray2Hex(ss);
                    rep_index += data_len;
                }
            }

        }

        String iccCardAppexpiryDate = "";
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            ss = new byte[data_len];
            System.arraycopy(responseData, rep_index, ss, 0, ss.length);
            iccCardAppexpiryDate = ByteUtils.byteArray2Hex(ss);
            rep_index += data_len;
        }

        // With isqPed, everything left goes to ByteUtils.parseExtraData and its posID is stored in
        // the field; without it, the stored posId is reported as it is.
        if (isqPed) {
            if (rep_index < allen) {
                data_len = allen - rep_index;
                ss = new byte[data_len];
                System.arraycopy(responseData, rep_index, ss, 0, ss.length);
                posId = ByteUtils.parseExtraData(responseType, ss).get("posID");
            } else {
                posId = "";
            }
        }
        decodeData.put("posID", posId);

        // A date of at least 12 hex digits yields digits 6 to 11, so "ABCDEF123456" gives
        // "123456"; shorter values are kept whole.
        String expiryDate = iccCardAppexpiryDate;
        if (!(iccCardAppexpiryDate == null || "".equals(iccCardAppexpiryDate))) {
            if (iccCardAppexpiryDate.length() >= 12) {
                expiryDate = iccCardAppexpiryDate.substring(6, 12);
            }
        }
        // encTracks joins tracks 2 and 3 only; track 1 is reported separately.
        String trackencData_t = encTrack2 + encTrack3;

        decodeData.put("formatID", formatID);
        decodeData.put("maskedPAN", maskedPAN);
        decodeData.put("expiryDate", expiryDate);
        decodeData.put("cardholderName", cardholderName);
        decodeData.put("serviceCode", serviceCode);
        decodeData.put("track1Length", track1Length.trim());
        decodeData.put("track2Length", track2Length.trim());
        decodeData.put("track3Length", track3Length.trim());
        decodeData.put("encTracks", trackencData_t.trim());
        decodeData.put("encTrack1", encTrack1);

        decodeData.put("encTrack2", encTrack2);
        decodeData.put("encTrack3", encTrack3);
        decodeData.put("pinBlock", pinblock);
        decodeData.put("trackRandomNumber", trackRandomNumber);
        decodeData.put("pinRandomNumber", pinRandomNumber);
        decodeData.put("psamNo", psamNo);
        decodeData.put("encPAN", encPAN);

        decodeData.put("iccdata", iccdata);
        decodeData.put("cardSquNo", cardSquNo);
        decodeData.put("iccCardAppexpiryDate", iccCardAppexpiryDate);
        decodeData.put("trackksn", trackksn);
        decodeData.put("pinKsn", pinksn);

        return decodeData;
    }

    /**
     * Chooses a decoder from responseType: 0, 16, 0x26 and 48 return the input under "tlv"; 32,
     * 0x11 and 23 go to the matching ByteUtils decoders; any other type falls through to the
     * positional layout of parseCardData plus one optional PIN block, reported as "newPinBlock".
     */
    private Hashtable<String, String> parseCardDataWithTypes(boolean isqPed, String responsedata) {
        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        AppLog.info("Hashtable-anlysData:" + responseType);

        if ((responseType != 0) && (responseType != 16) && (responseType != 0x26) && (responseType != 48)) {
            if (responseType == 32) {
                return ByteUtils.decodeType32(responsedata);
            }
            if (responseType == 0x11) {
                return ByteUtils.decodeType17(responsedata);
            }
            if (responseType == 23) {
                return ByteUtils.decodeType23(responsedata);
            }
        } else {
            decodeData.put("tlv", responsedata);
            return decodeData;
        }

        byte[] tmp;
        byte[] ss;
        byte[] responseData = ByteUtils.hex2Byte(responsedata);
        int rep_index = 0;
        int allen = responseData.length;
        int ic_len = ByteUtils.byteArrayToInt(new byte[]{responseData[rep_index++], responseData[rep_index++]});// IC卡数据包长度

        tmp = new byte[ic_len];
        System.arraycopy(responseData, rep_index, tmp, 0, tmp.length);
        String iccdata = ByteUtils.byteArray2Hex(tmp);
        rep_index += ic_len;

        if (rep_index >= allen) {
            decodeData.put("iccdata", iccdata);
            return decodeData;
        }

        rep_index += 2;
        int data_len;
        // 一磁加密
        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String encTrack1 = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;
        // 二磁加密数据
        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String encTrack2 = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;
        // 三磁加密数据
        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String encTrack3 = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String formatID = new String(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String maskedPAN = new String(ss);
        rep_index += data_len;
        // field read but not returned
        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        new String(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String serviceCode = new String(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String cardholderName = new String(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String pinblock = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String trackksn = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;

        data_len = responseData[rep_index++];
        ss = new byte[data_len];
        System.arraycopy(responseData, rep_index, ss, 0, ss.length);
        String pinksn = ByteUtils.byteArray2Hex(ss);
        rep_index += data_len;

        // the following fields are optional
        String trackRandomNumber = "";
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            ss = new byte[data_len];
            System.arraycopy(responseData, rep_index, ss, 0, ss.length);
            trackRandomNumber = ByteUtils.byteArray2Hex(ss);
            rep_index += data_len;
        }

        String pinRandomNumber = "";
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            ss = new byte[data_len];
            System.arraycopy(responseData, rep_index, ss, 0, ss.length);
            pinRandomNumber = ByteUtils.byteArray2Hex(ss);
            rep_index += data_len;
        }

        // psam卡号
        String psamNo = "";
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            ss = new byte[data_len];
            System.arraycopy(responseData, rep_index, ss, 0, ss.length);
            psamNo = new String(ss);
            rep_index += data_len;
        }

        // track的各部分的长度
        String track1Length = "";
        String track2Length = "";
        String track3Length = "";
        if (rep_index < allen) {
            track1Length += responseData[rep_index++];
            track2Length += responseData[rep_index++];
            track3Length += responseData[rep_index++];
        }

        String encPAN = "";
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            ss = new byte[data_len];
            System.arraycopy(responseData, rep_index, ss, 0, ss.length);
            encPAN = ByteUtils.byteArray2Hex(ss);
            rep_index += data_len;
        }

        // new pin block, present only when tagged with 0xC9
        String newpinblock = "";
        // The new PIN block is present only when the next byte is 0xC9; otherwise the index steps
        // back one so that byte is read as the card-sequence length.
        if (rep_index < allen) {
            if (responseData[rep_index++] == (byte) 0xC9) {
                data_len = responseData[rep_index++];
                ss = new byte[data_len];
                System.arraycopy(responseData, rep_index, ss, 0, ss.length);
                newpinblock = ByteUtils.byteArray2Hex(ss);
                rep_index = rep_index + data_len;
            } else {
                rep_index = rep_index - 1;
            }
        }

        // 卡片序列号CardSquNo
        String cardSquNo = "";
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            if (data_len == 0x01) {
                if (rep_index < allen) {
                    ss = new byte[data_len];
                    System.arraycopy(responseData, rep_index, ss, 0, ss.length);
                    cardSquNo = ByteUtils.byteArray2Hex(ss);
                    rep_index += data_len;
                }

            } else {
                rep_index += data_len;
                if (rep_index < allen) {
                    data_len = responseData[rep_index++];
                    ss = new byte[data_len];
                    System.arraycopy(responseData, rep_index, ss, 0, ss.length);
                    cardSquNo = ByteUtils.byteArray2Hex(ss);
                    rep_index += data_len;
                }

            }

        }

        String iccCardAppexpiryDate = "";
        if (rep_index < allen) {
            data_len = responseData[rep_index++];
            ss = new byte[data_len];
            System.arraycopy(responseData, rep_index, ss, 0, ss.length);
            iccCardAppexpiryDate = ByteUtils.byteArray2Hex(ss);
            rep_index += data_len;
        }

        if (isqPed) {
            if (rep_index < allen) {
                data_len = allen - rep_index;
                ss = new byte[data_len];
                System.arraycopy(responseData, rep_index, ss, 0, ss.length);
                posId = ByteUtils.parseExtraData(responseType, ss).get("posID");
            } else {
                posId = "";
            }
        }
        decodeData.put("posID", posId);

        String expiryDate = iccCardAppexpiryDate;
        if (!(iccCardAppexpiryDate == null || "".equals(iccCardAppexpiryDate))) {
            if (iccCardAppexpiryDate.length() >= 12) {
                expiryDate = iccCardAppexpiryDate.substring(6, 12);
            }
        }
        String trackencData_t = encTrack2 + encTrack3;

        decodeData.put("formatID", formatID);
        decodeData.put("maskedPAN", maskedPAN);
        decodeData.put("expiryDate", expiryDate);
        decodeData.put("cardholderName", cardholderName);
        decodeData.put("serviceCode", serviceCode);
        decodeData.put("track1Length", track1Length.trim());
        decodeData.put("track2Length", track2Length.trim());
        decodeData.put("track3Length", track3Length.trim());
        decodeData.put("encTracks", trackencData_t.trim());
        decodeData.put("encTrack1", encTrack1);

        decodeData.put("encTrack2", encTrack2);
        decodeData.put("encTrack3", encTrack3);
        decodeData.put("pinBlock", pinblock);
        decodeData.put("trackRandomNumber", trackRandomNumber);
        decodeData.put("pinRandomNumber", pinRandomNumber);
        decodeData.put("psamNo", psamNo);
        decodeData.put("encPAN", encPAN);

        decodeData.put("iccdata", iccdata);
        decodeData.put("cardSquNo", cardSquNo);
        decodeData.put("iccCardAppexpiryDate", iccCardAppexpiryDate);
        decodeData.put("trackksn", trackksn);
        decodeData.put("pinKsn", pinksn);
        decodeData.put("newPinBlock", newpinblock);
        return decodeData;
    }

    /**
     * True when the last parsed reply carried a non-empty issuer-script result that no later DF31
     * check cleared.
     */
    protected boolean isIssScriptRes() {
        AppLog.info("issScriptRes: " + issScriptRes);
        if (issScriptRes == null || "".equals(issScriptRes)) {
            return false;
        }
        return true;
    }

    /**
     * Sends a command APDU to the card and returns the reply hex, or an empty string on any
     * failure. Console mode with a ready reader talks to the reader directly; otherwise the device
     * relays it, and its reply starts with a state byte, an error byte and a length byte.
     */
    protected String iccTransmitHex(String capdu) {
        if(service.isConsoleMode()&&(service.console.cardReader.isReady())){
            int[] bytes = service.console.cardReader.transmit(ByteUtils.toIntArray(ByteUtils.hex2Byte(capdu)));
            if(bytes==null||bytes.length==0){
                return "";
            }
            return ByteUtils.byteArray2Hex(ByteUtils.toByteArray(bytes));
        }
        PosCommand command = new PosCommand(0x16, 0x70, 5, ByteUtils.hex2Byte(capdu));
        service.communicator.sendCommand(command);
        PosResponse uc = service.communicator.receiveCommandWaitResult2(5);
        if (!service.checkResponse(uc)) {
            return "";
        }

        AppLog.debug("icc_transmit read: " + ByteUtils.byteArray2Hex(uc.getData(0, uc.length())));
        // State 0 means there is no card reply.
        int state = ByteUtils.byteArrayToInt(new byte[]{uc.getByte(0)});
        if (state == 0) {
            return "";
        }
        int errorNum = ByteUtils.byteArrayToInt(new byte[]{uc.getByte(1)});
        int allLen = ByteUtils.byteArrayToInt(new byte[]{uc.getByte(2)});
        // States 17 and 18 add 0xFF to the length byte: a length byte of 16 then reads 271 bytes
        // from offset 3.
        return ByteUtils.byteArray2Hex(uc.getData(3, (state == 17 || state == 18) ? allLen + 0xFF : allLen));
    }

    /**
     * Reads one tag value from the kernel as hex.
     */
    protected String getEmvTag(byte[] tag) {
        return ByteUtils.byteArray2Hex(A01Kernel.getInstance().java_get_tag(tag));
    }

    /**
     * Returns a fixed non-empty marker on success and an empty string after a failed device reply;
     * iccPowerOff turns the marker into bytes, and processCardRead ignores the result.
     */
    protected String powerOffIcc(String data) {
        if(service.isConsoleMode()&&(service.console.cardReader.isReady())){
            service.console.powerOffCard();
            return "1122";
        }
        PosCommand command = new PosCommand(0x16, 0x80, 10, ByteUtils.hex2Byte(data));
        service.communicator.sendCommand(command);
        PosResponse uc = service.communicator.receiveCommandWaitResult2(10);
        if (!service.checkResponse(uc)) {
            return "";
        }

        return "1122";
    }

    protected String powerOnIcc(String data) {
        if(service.isConsoleMode()&&(service.console.cardReader.isReady())){
            // A reader reset that returns no bytes is tried once more.
            int[] bytes=service.console.cardReader.reset();
            if(bytes.length==0){
                AppLog.debug("reset fail ");
                bytes=service.console.cardReader.reset();
            }
            if(bytes.length==0)
                return "";
            return ByteUtils.byteArray2Hex(ByteUtils.toByteArray(bytes));
        }
        PosCommand command = new PosCommand(0x16, 0x60, 10,ByteUtils.hex2Byte(data));
        service.communicator.sendCommand(command);
        PosResponse uc = service.communicator.receiveCommandWaitResult2(10);
        if (!service.checkResponse(uc)) {
            return "";
        }
        // A first byte of zero means power-on failed.
        if ((uc.getByte(0)) == (byte) 0x00) {
            return "";
        }
        // Bytes 1 to 11 are read and discarded; the returned hex is the data from offset 13, whose
        // length is in byte 12.
        ByteUtils.byteArray2Hex(uc.getData(1, 10));
        uc.getByte(11);
        return ByteUtils.byteArray2Hex(uc.getData(13, uc.getByte(12)));
    }

    /**
     * Console mode packs the data through the kernel; otherwise the device does it, and an empty
     * or failed reply yields an empty string.
     */
    protected String emvOnlineEncrypt(String data){
        if(service.isConsoleMode()&&(service.console.cardReader.isReady())){
            AppLog.debug("emv_online_data_encrypt: "+data);
            return ByteUtils.byteArray2Hex(A01Kernel.getInstance().java_get_packet_emv_online_data(ByteUtils.hex2Byte(data)));
        }
        PosCommand command = new PosCommand(0x16, 0x33, 10,ByteUtils.hex2Byte(data));
        service.communicator.sendCommand(command);
        PosResponse uc = service.communicator.receiveCommandWaitResult2(10);
        if (!service.checkResponse(uc)) {
            return "";
        }

        if (uc.length() == 0) {
            return "";
        }
        return ByteUtils.byteArray2Hex(uc.getData(0, uc.length()));
    }

    /**
     * Asks the device to verify the PIN and turns its one-byte answer into the kernel's PIN code:
     * 0xFF and 0xEE store that byte twice as the kernel PIN and return -3, 0xFE returns -2, and
     * any other value is returned unchanged. A failed reply returns -3 without touching the
     * kernel.
     */
    protected int verifyEmvPin(String data){
        PosCommand command = new PosCommand(0x10, 0x72, 30,ByteUtils.hex2Byte(data));
        service.communicator.sendCommand(command);

        PosResponse uc = service.communicator.receiveCommandWaitResult2(30);
        if(!service.checkResponse(uc)){
            return -3;
        }

        int retCode=ByteUtils.byteArrayToInt(uc.getData(0,1));
        switch (retCode){
            case 0xFF:
            case 0xEE:
                byte[]pin=new byte[2];
                pin[0]=(byte)retCode;
                pin[1]=pin[0];
                A01Kernel.getInstance().java_set_emv_pin(pin,2);
                retCode=-3;
                break;
            case 0xFE:
                retCode=-2;
                break;
            default:
                break;
        }
        return retCode;
    }

    /**
     * Prompts the host for a PIN and returns -3 for cancel or a stopped trade, -2 for SET with no
     * PIN, 0 for "EMPTYPIN", or else the PIN's length. The PIN itself stays in the service for
     * getEmvPin to read.
     */
    protected int getEmvL2Pin(){
        AppLog.info("<<<<<<<<<<<<excute start: get_app_emv_l2_pin");

        int len = -3;
        tradeState = TradeState.WAITING;
        service.onRequestSetPin();
        // No time limit: only setTradeState from the host ends this wait.
        while (tradeState == TradeState.WAITING) {
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        String pinblock = service.getPin();
        if (tradeState == TradeState.CANCEL) {
            len = -3;
        } else if (tradeState == TradeState.SET) {
            if ((pinblock == null || "".equals(pinblock))) {
                len = -2;
            } else {
                if("EMPTYPIN".equals(pinblock)){
                    len = 0;
                }else{
                    len = pinblock.length();
                }
            }
        }
        tradeState = TradeState.WAITING;
        if (!service.isTradeActive()) {
            return -3;
        }
        // Shown for every result, -2 and -3 included, as long as the trade is still active.
        service.onRequestDisplay(QPOSService.Display.PIN_OK);
        service.onRequestDisplay(QPOSService.Display.PROCESSING);
        return len;
    }

    private int passThrough(int status, int command, byte[] buffer, int length) {
        return length;
    }

    /**
     * Background loop that serves the kernel: about every millisecond it reads the kernel status,
     * runs the matching handler, writes the answer into the kernel's temp buffer and sets
     * STATUS_DONE. Each handler clears the status to FLAG_NONE first so a slow handler is not
     * started again on the next pass. It runs while kernelRunning is true, and any exception ends
     * the thread.
     */
    private class KernelPoller implements Runnable {

        @Override
        public void run() {
            try {
                A01Kernel instance = A01Kernel.getInstance();
                byte[] temp;
                int temp_len;
                // answer the kernel's requests until it is released
                while (kernelRunning) {

                    // FLAG_NONE, STATUS_DONE and unknown values fall to default and are left for
                    // the kernel.
                    switch (instance.java_get_emv_status()) {
                        case STATUS_POWER_ON: {
                            instance.java_set_emv_status(FLAG_NONE);
                            temp = instance.java_get_jni_temp_buf();
                            //获取数据，并开始上电命令
                            temp = iccPowerOn(temp, instance.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] power on: " + ByteUtils.byteArray2Hex(temp));
                            instance.java_set_jni_temp_buf(temp, temp.length);
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        case STATUS_POWER_OFF: {
                            instance.java_set_emv_status(FLAG_NONE);
                            temp = instance.java_get_jni_temp_buf();
                            temp = iccPowerOff(temp, instance.java_get_jni_temp_buf_len());
                            instance.java_set_jni_temp_buf(temp, temp.length);
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        case STATUS_ICC_TRANSMIT: {
                            instance.java_set_emv_status(FLAG_NONE);
                            temp = instance.java_get_jni_temp_buf();
                            temp = iccTransmit(temp, instance.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] icc_transmit: " + ByteUtils.byteArray2Hex(temp));
                            instance.java_set_jni_temp_buf(temp, temp.length);
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        case STATUS_GET_PIN: {
                            instance.java_set_emv_status(FLAG_NONE);
                            temp = instance.java_get_jni_temp_buf();
                            // The kernel passes amount and PIN length limits as the first three
                            // buffer bytes. For a length of 0 or more getEmvPin has already
                            // written the buffer; only a negative code is written here, as the
                            // length of an empty buffer.
                            temp_len = getEmvPin(temp[0], temp[1], temp[2]);
                            AppLog.debug("[doEmvApp] get_emv_pin: " + temp_len);
                            if (temp_len < 0)
                                instance.java_set_jni_temp_buf(new byte[0], temp_len);
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        case STATUS_SELECT_APP: {
                            instance.java_set_emv_status(FLAG_NONE);
                            temp_len = selectEmvApp(
                                    instance.java_get_jni_temp_buf(),
                                    instance.java_get_jni_temp_buf_len(), 30);
                            AppLog.debug("[doEmvApp] __get_select_emv_app_result: " + temp_len);
                            // For select, card-number, save, exception and error requests the
                            // kernel gets an empty buffer whose length field carries the handler's
                            // return value.
                            instance.java_set_jni_temp_buf(new byte[0], temp_len);
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        case STATUS_GET_CARD_NO: {
                            instance.java_set_emv_status(FLAG_NONE);
                            temp_len = reportCardNo(
                                    instance.java_get_jni_temp_buf(),
                                    instance.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] __get_select_emv_app_result: " + temp_len);
                            instance.java_set_jni_temp_buf(new byte[0], temp_len);
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        case STATUS_SAVE_WATER: {
                            instance.java_set_emv_status(FLAG_NONE);
                            temp_len = saveEmvWater(
                                    instance.java_get_jni_temp_buf(),
                                    instance.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] __save_emv_water: " + temp_len);
                            instance.java_set_jni_temp_buf(new byte[0], temp_len);
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        case STATUS_GO_ONLINE: {
                            instance.java_set_emv_status(FLAG_NONE);
                            temp = goOnline(instance.java_get_jni_temp_buf(), instance.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] __go_online: " + ByteUtils.byteArray2Hex(temp));
                            instance.java_set_jni_temp_buf(temp, temp.length);
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        case STATUS_GO_ONLINE_RESULT: {
                            instance.java_set_emv_status(FLAG_NONE);
                            temp = goOnlineResult(instance.java_get_jni_temp_buf(), instance.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] __go_online_result: " + ByteUtils.byteArray2Hex(temp));
                            instance.java_set_jni_temp_buf(temp, temp.length);
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        case STATUS_ICC_EXCEPTION: {
                            instance.java_set_emv_status(FLAG_NONE);
                            temp = instance.java_get_jni_temp_buf();
                            temp_len = temp.length;
                            // The first byte is the exception code; the rest is passed on as data.
                            byte exception = temp[0];
                            byte[] data = new byte[temp_len - 1];
                            System.arraycopy(temp, 1,
                                    data, 0, data.length);
                            temp_len = emvIccException(exception, data, data.length);
                            AppLog.debug("[doEmvApp] __emv_icc_exception: " + temp_len);
                            instance.java_set_jni_temp_buf(new byte[0], temp_len);//emv_icc_exception
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        case STATUS_NODATA_PACKET: {
                            instance.java_set_emv_status(FLAG_NONE);
                            // Only the first buffer byte is used as the error code.
                            temp_len = reportErrorCode(
                                    instance.java_get_jni_temp_buf()[0]);
                            AppLog.debug("[doEmvApp] __host_make_nodata_packet: " + temp_len);
                            instance.java_set_jni_temp_buf(new byte[0], temp_len);
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        case STATUS_ONLINE_ENCRYPT:{
                            instance.java_set_emv_status(FLAG_NONE);
                            temp = emvOnlineDataEncrypt(instance.java_get_jni_temp_buf(), instance.java_get_jni_temp_buf_len());
                            AppLog.debug("[doEmvApp] __emv_online_data_encrypt: " + ByteUtils.byteArray2Hex(temp));
                            instance.java_set_jni_temp_buf(temp,temp.length);
                            instance.java_set_emv_status(STATUS_DONE);
                            break;
                        }
                        default:
                            break;
                    }

                    // Sleep errors are ignored so the loop keeps polling.
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                }
                AppLog.debug("[doEmvApp] thread exit()");
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.info("Vpos: receivePacket Exception");
            }
        }

    }
}
