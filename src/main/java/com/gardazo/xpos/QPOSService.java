/*
 * Exposes a card terminal to an app: each public call either queues one device operation on a
 * single worker thread or, for the sync... calls, runs on the caller's thread and returns the
 * result. A busy guard refuses a second queued operation with DEVICE_BUSY until the first is done.
 * The guard is the name of the listener method expected to answer plus the identity of the queued
 * task, and it is freed by that onXxx method, by onError or by the end of the task. The helper
 * workers read trade state (PIN, chosen app, keep-run answer, time-out, abort flag) through
 * package methods and report back through the onXxx methods, which free the guard before passing
 * on to the listener. Replies are judged by their type byte in checkResponse or checkSyncResponse,
 * which map it to an Error and end the trade on a refusal.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Front end of the card terminal. It owns the channel given to it and the listener, and builds the
 * workers (QposCommandProcessor, EmvHandler, ApduCommandSender, NfcResponseHandler,
 * TradeResultHandler) that talk to the device and report through its onXxx methods, which go on to
 * the listener.
 * <p>
 * Device operations run one at a time on a worker thread and answer through the listener on that
 * thread; a second one asked while the first still runs gets onError(DEVICE_BUSY). The calls that
 * answer a question of the device during a trade (selectEmvApp, sendPin, sendOnlineProcessResult,
 * setKeepRunStu, cancelTrade) act at once, and the sync... calls block the caller and return the
 * result (they are not to be made while an operation runs).
 */
public class QPOSService {
    /**
     * Passed to SdkUtils.init by the public constructor and returned unchanged by getSdkVersion.
     */
    private static final String SDK_VERSION = "1.0.0";

    public enum BTCONNTYPE {AUTO}

    public enum CHECKVALUE_KEYTYPE {DUKPT_MKSK_ALLTYPE}

    public enum Display {PIN_OK, PLEASE_WAIT, PROCESSING, REMOVE_CARD, TRANSACTION_TERMINATED}

    /**
     * Answer of doTrade: MCR (swiped), ICC (inserted: go on with doEmvApp), NFC_ONLINE /
     * NFC_OFFLINE (tapped), NOT_ICC, BAD_SWIPE, NO_RESPONSE (no card in time).
     */
    public enum DoTradeResult {MCR, ICC, NFC_ONLINE, NFC_OFFLINE, NOT_ICC, BAD_SWIPE, NO_RESPONSE}

    public enum DoTransactionType {Clear, GetAll, GetOne, ClearOne, ClearLast, ClearOneByBatchID, GetOneByBatchID}

    public enum EmvOption {START, START_WITH_FORCE_ONLINE}

    /**
     * Within this class TIMEOUT, DEVICE_RESET, CMD_TIMEOUT, MAC_ERROR, CMD_NOT_AVAILABLE,
     * EMV_APP_CFG_ERROR, EMV_CAPK_CFG_ERROR, WR_DATA_ERROR and UNKNOWN come from replyError,
     * DEVICE_BUSY comes from the busy guard, and UNKNOWN also comes from an exception thrown by a
     * queued task.
     */
    public enum Error {
        TIMEOUT, MAC_ERROR, CMD_TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_RESET, UNKNOWN, DEVICE_BUSY,
        INPUT_INVALID_FORMAT, WR_DATA_ERROR, EMV_APP_CFG_ERROR, EMV_CAPK_CFG_ERROR, APDU_ERROR,
        ICC_ONLINE_TIMEOUT, APP_SELECT_TIMEOUT
    }

    public enum TransactionResult {
        APPROVED, DECLINED, TERMINATED, CANCEL, CAPK_FAIL, CARD_BLOCKED_OR_NO_EMV_APPS, DEVICE_ERROR,
        SELECT_APP_FAIL, TRADE_LOG_FULL
    }

    public enum TransactionType {
        GOODS, SERVICES, CASH, CASHBACK, INQUIRY, TRANSFER, ADMIN, CASHDEPOSIT, PAYMENT, PBOCLOG, SALE,
        PREAUTH, ECQ_DESIGNATED_LOAD, ECQ_UNDESIGNATED_LOAD, ECQ_CASH_LOAD, ECQ_CASH_LOAD_VOID,
        ECQ_INQUIRE_LOG, REFUND, UPDATE_PIN
    }

    /**
     * Handed to UsbOtgChannel.setDriver by openUsb.
     */
    public enum UsbOTGDriver {CDCACM, CH340, CH34XU, CP21XX, FTDI, PROLIFIC}

    protected DeviceCommunicator communicator;
    /**
     * A console terminal's own card reader; when set, the EMV flow runs on the host kernel over it.
     */
    public ConsoleHandler console;
    /**
     * The error of the last sync... call that failed.
     */
    public Error lastError;

    /**
     * May stay null; every pass-on to it is then skipped, the DEVICE_BUSY refusal included.
     */
    private QPOSServiceListener listener;
    private final QposCommandProcessor processor;
    private final EmvHandler emvHandler;
    private final ApduCommandSender apduSender;
    private final NfcResponseHandler nfcHandler;
    private final TradeResultHandler tradeHandler;
    /**
     * One thread, so queued operations and the stop task of cancelTrade run strictly in submit
     * order; an operation started from inside a callback of a running task begins only after that
     * task returns.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Name of the onXxx method expected to answer the running operation, null when idle; it is
     * volatile for the readers, while every write to it is made holding this object's lock.
     */
    private volatile String pendingCallback;
    /**
     * The task that set pendingCallback, compared by identity in run's finally, so a finished task
     * never frees the guard of a later operation that claimed it after an early
     * clearPendingCallback.
     */
    private Runnable pendingOp;
    /**
     * Set by doTrade and doCardRead; cleared by cancelTrade, cancelSelectEmvApp, a refused reply
     * and onRequestTransactionResult; the workers read it through isTradeActive.
     */
    private volatile boolean tradeActive = false;
    /**
     * True from cancelTrade until its stop task has run; while set, checkResponse does not report
     * the TIMEOUT of a missing reply, and workers read it through isReceiveAborted.
     */
    private volatile boolean receiveAborted = false;
    /**
     * True between onRequestSetPin and sendPin or finishSync.
     */
    private volatile boolean pinPadBusy = false;
    private volatile boolean pinPadQuery = false;
    /**
     * Flipped by each pass of generateSessionKeys: true while the PIN key pass runs, false for the
     * data key pass.
     */
    private volatile boolean generatingPinKey = false;
    /**
     * 0 until setKeepRunStu answers; finishSync puts it back to 0.
     */
    private volatile int keepRunStu = 0;
    /**
     * Written on the caller's thread by selectEmvApp or syncSelectEmvApp and read on the worker,
     * hence volatile.
     */
    private volatile int selectedAppIndex = 0;
    /**
     * The PIN answer from sendPin or syncSendPin; clearPin empties it again.
     */
    private volatile String pin = "";
    /**
     * Set by doEmvApp or syncDoEmvApp and read by the EMV handler through getEmvOption.
     */
    private EmvOption emvOption = EmvOption.START;
    /**
     * These trade fields are saved by doTrade and reused by doEmvApp and syncDoEmvApp; before any
     * doTrade they are an empty amount and currency, type "01" and a 60 second time-out.
     */
    private int tradeTimeout = 60;
    private String amount = "";
    private String currencyCode = "";
    private String transactionType = "01";
    /**
     * The five arguments of the public generateSessionKeys, kept for both passes in the order
     * modulus, exponent, PIN key length, data key length, KCV length.
     */
    private String[] sessionKeyArgs;

    QPOSService(DeviceCommunicator communicator) {
        this.communicator = communicator;
        // The channel gets this service before any worker is built; each worker is then handed
        // this service.
        communicator.setPosService(this);
        processor = new QposCommandProcessor(this);
        emvHandler = new EmvHandler(this);
        apduSender = new ApduCommandSender(this);
        nfcHandler = new NfcResponseHandler(this);
        tradeHandler = new TradeResultHandler(this);
    }

    /**
     * @param communicator the channel to the terminal: UartChannel, SerialChannel, UsbOtgChannel or
     *                     BluetoothPosChannel (each has getInstance())
     */
    public QPOSService(Context context, DeviceCommunicator communicator) {
        this(communicator);
        // The context reaches the channel only after the shared constructor has linked the channel
        // to this service.
        communicator.initContext(context);
        SdkUtils.init(context, SDK_VERSION);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public void initListener(QPOSServiceListener listener) {
        this.listener = listener;
    }

    // ==================== connection ====================

    /**
     * Opens the channel at address (a Bluetooth address, a serial device path); answers
     * onRequestQposConnected or onRequestNoQposDetected, and returns whether it opened.
     */
    public boolean connect(String address) {
        // Not guarded: connect runs on the caller's thread even while an operation is queued, and
        // only the result of openDevice decides which of the two callbacks fires.
        communicator.connect(address);
        boolean open = communicator.openDevice();
        if (open) {
            onRequestQposConnected();
        } else {
            onRequestNoQposDetected();
        }
        return open;
    }

    /**
     * For a service over UsbOtgChannel: opens it on device with the given USB-serial driver (a
     * channel still open is closed first, with its own driver).
     */
    public boolean openUsb(UsbDevice device, UsbOTGDriver driver) {
        // The cast throws ClassCastException for any other channel type; connect then runs with an
        // empty address.
        UsbOtgChannel usb = (UsbOtgChannel) communicator;
        usb.setUsbDevice(device);
        usb.setDriver(driver);
        return connect("");
    }

    public void disconnect() {
        // The disconnected callback fires after close in every case, with no check of what close
        // did.
        communicator.close();
        onRequestQposDisconnected();
    }

    // ==================== terminal management ====================

    public void getQposId(final int timeout) {
        // Like every asynchronous call below, the task only starts the worker method; the answer
        // arrives when that method calls onQposIdResult, which frees the guard before the listener
        // sees it.
        run("onQposIdResult", new Runnable() {
            public void run() {
                processor.queryPosId(communicator, timeout);
            }
        });
    }

    /**
     * Bypasses the busy guard and the worker: it runs on the caller's thread and shares the
     * channel with any queued operation.
     */
    public Hashtable<String, String> syncGetQposId(int timeout) {
        return processor.queryPosIdTable(communicator, timeout);
    }

    public void getQposInfo() {
        run("onQposInfoResult", new Runnable() {
            public void run() {
                processor.queryDeviceInfo(communicator);
            }
        });
    }

    public void getKsn() {
        run("onQposKsnResult", new Runnable() {
            public void run() {
                processor.queryKsn(communicator);
            }
        });
    }

    /**
     * Has the device make the PIN key, then the data/card key, under the RSA public key given; the
     * two go to onQposGenerateSessionKeysResult. Empty key lengths let the device choose.
     */
    public void generateSessionKeys(String modulus, String exponent, String pinKeyLen, String dataKeyLen,
                                    String kcvPinLen) {
        // Resets the flag to false, so the flip in the next call makes the first pass the PIN key
        // pass.
        sessionKeyArgs = new String[]{modulus, exponent, pinKeyLen, dataKeyLen, kcvPinLen};
        generatingPinKey = false;
        generateSessionKeys();
    }

    // the next pass of the key generation: the PIN key first, then (asked by the first pass) the data key
    void generateSessionKeys() {
        // Flips before queueing: true for the first pass, false for the second. The second pass
        // also goes through run, so the guard must already be free (clearPendingCallback) when it
        // is asked for, or it is refused with DEVICE_BUSY; the first task's finally then leaves
        // the new guard alone because pendingOp no longer matches.
        generatingPinKey = !generatingPinKey;
        run("onQposGenerateSessionKeysResult", new Runnable() {
            public void run() {
                try {
                    processor.processSessionKeys(communicator, sessionKeyArgs[0], sessionKeyArgs[1],
                            sessionKeyArgs[2], sessionKeyArgs[3], sessionKeyArgs[4]);
                } catch (Exception e) {
                    // A failure in either pass reaches the listener as a null key table, not as
                    // onError; that callback also frees the guard.
                    AppLog.error("session keys: " + e);
                    onQposGenerateSessionKeysResult(null);
                }
            }
        });
    }

    public void checkRsaKey(final String keyLen, final String keyType, final String modulus, final String exponent,
                            final String rsaCaIndex) {
        run("onRsaKeyCheckResult", new Runnable() {
            public void run() {
                processor.checkRsaKey(communicator, keyLen, keyType, modulus, exponent, rsaCaIndex);
            }
        });
    }

    public void setBuzzer(final int timeInMillis) {
        run("onSetBuzzerResult", new Runnable() {
            public void run() {
                processor.setBuzzer(communicator, timeInMillis);
            }
        });
    }

    public void setBuzzerTime(final int time) {
        run("onSetBuzzerTimeResult", new Runnable() {
            public void run() {
                processor.setBuzzerTime(communicator, time);
            }
        });
    }

    public void setBuzzerStatus(final int status) {
        run("onSetBuzzerStatusResult", new Runnable() {
            public void run() {
                processor.setBuzzerStatus(communicator, status);
            }
        });
    }

    public void getBuzzerStatus() {
        run("onGetBuzzerStatusResult", new Runnable() {
            public void run() {
                processor.getBuzzerStatus(communicator);
            }
        });
    }

    public void setSleepTime(final int seconds) {
        run("onReturnSetSleepTimeResult", new Runnable() {
            public void run() {
                processor.setSleepTime(communicator, seconds);
            }
        });
    }

    public void setSleepModeTime(final int seconds) {
        run("onSetSleepModeTime", new Runnable() {
            public void run() {
                processor.setSleepModeTime(communicator, seconds);
            }
        });
    }

    public void getSleepModeTime() {
        run("onGetSleepModeTime", new Runnable() {
            public void run() {
                processor.getSleepModeTime(communicator);
            }
        });
    }

    public void getShutDownTime() {
        run("onGetShutDownTime", new Runnable() {
            public void run() {
                processor.getShutDownTime(communicator);
            }
        });
    }

    public void setManagementKey(final String newKey) {
        run("onSetManagementKey", new Runnable() {
            public void run() {
                processor.setManagementKey(communicator, newKey);
            }
        });
    }

    // no answer beyond onError: the device only acknowledges
    public void setManagementRsaPublicKey(final String keyData) {
        // The guard name matches no onXxx method, so only onError or the task's return frees it.
        run("setManagementRsaPublicKey", new Runnable() {
            public void run() {
                processor.setManagementRsaPublicKey(communicator, keyData);
            }
        });
    }

    public void addKey(final String keyPacket) {
        run("onAddKey", new Runnable() {
            public void run() {
                processor.addKey(communicator, keyPacket);
            }
        });
    }

    public void encryptData(final String data, final String checkSum, final String keyIndex, final int timeout) {
        run("onEncryptData", new Runnable() {
            public void run() {
                processor.encryptData(communicator, data, checkSum, keyIndex, timeout);
            }
        });
    }

    public void getKeyCheckValue(final int keyIndex, final CHECKVALUE_KEYTYPE type, final int timeout,
                                 final int checkValueLength) {
        run("onGetKeyCheckValue", new Runnable() {
            public void run() {
                processor.getKeyCheckValue(communicator, keyIndex, type, timeout, checkValueLength);
            }
        });
    }

    public void getDevicePubKey(final int timeout) {
        run("onGetDevicePubKey", new Runnable() {
            public void run() {
                processor.getDevicePubKey(communicator, timeout);
            }
        });
    }

    // blocks; the hex of the device's answer, or null
    public String syncSendDeviceConfig(String type, String length, int timeout) {
        // Runs on the caller's thread, outside the busy guard.
        return processor.sendDeviceConfig(communicator, type, length, timeout);
    }

    public void setPosBlePinCode(final String blePinCode, final int timeout) {
        run("onSetPosBlePinCode", new Runnable() {
            public void run() {
                processor.setPosBlePinCode(communicator, blePinCode, timeout);
            }
        });
    }

    public void getSignature(final String prompt) {
        run("onReturnSignature", new Runnable() {
            public void run() {
                processor.getSignature(communicator, prompt);
            }
        });
    }

    public void sendMPPESLMessage(final byte[] message) {
        run("onMPPESLMessageResult", new Runnable() {
            public void run() {
                processor.handleMppeslResult(communicator, message);
            }
        });
    }

    // encryptBlock: the parts separated by "//"; the first and last are hex, the others text
    public void convertEncryptedBlockFormat(final int dataType, final String encryptBlock) {
        run("onReturnConverEncryptedBlockFormat", new Runnable() {
            public void run() {
                processor.convertEncryptedBlockFormat(communicator, dataType, encryptBlock);
            }
        });
    }

    public void isCardExist(final int timeout) {
        run("onQposIsCardExist", new Runnable() {
            public void run() {
                processor.isCardExist(communicator, timeout);
            }
        });
    }

    public void isCardExistInOnlineProcess(final int timeout) {
        run("onQposIsCardExistInOnlineProcess", new Runnable() {
            public void run() {
                processor.isCardExistInOnlineProcess(communicator, timeout);
            }
        });
    }

    // GetAll, GetOne (index), ClearOne (index), ClearLast, Clear
    public void doTradeLogOperation(final DoTransactionType type, final int index) {
        // The guard name depends on the log type, so that the callback which answers (see
        // tradeLogCallback) is the one that frees it.
        run(tradeLogCallback(type), new Runnable() {
            public void run() {
                processor.handleTradeLog(communicator, type, index);
            }
        });
    }

    // GetOneByBatchID, ClearOneByBatchID
    public void doTradeLogOperation(final DoTransactionType type, final String batchNumber) {
        run(tradeLogCallback(type), new Runnable() {
            public void run() {
                processor.handleTradeLogByBatch(communicator, type, batchNumber);
            }
        });
    }

    /**
     * Example: ClearOneByBatchID fails both tests and maps to onQposDoTradeLog, while
     * GetOneByBatchID shares onQposDoGetTradeLog with GetOne.
     */
    private static String tradeLogCallback(DoTransactionType type) {
        if (type == DoTransactionType.GetAll) return "onQposDoGetTradeLogNum";
        if (type == DoTransactionType.GetOne || type == DoTransactionType.GetOneByBatchID) return "onQposDoGetTradeLog";
        return "onQposDoTradeLog";
    }

    /**
     * Sends the upgrade file (32-byte header, then type-length-value records) and answers
     * onUpdatePosFirmwareResult with SUCCESS, FAIL, LOWPOWER, PACKED_ERROR, AGAIN or USBRECONNECT.
     */
    public void updatePosFirmware(final byte[] file, final String address) {
        run("onUpdatePosFirmwareResult", new Runnable() {
            public void run() {
                // The file is handed to the channel before upgrade sends it, and upgrade is told
                // whether the link is USB OTG; its enum result is passed on by name.
                communicator.setUpgradeData(file);
                onUpdatePosFirmwareResult(communicator.upgrade(address, communicator instanceof UsbOtgChannel).name());
            }
        });
    }

    // percent of the upgrade file sent
    public int getUpdateProgress() {
        // Reads the channel's counter directly, not through the worker, so it can be polled while
        // updatePosFirmware runs.
        return communicator.getUpgradeProgress();
    }

    // ==================== trade and EMV ====================

    /**
     * Waits for a card and answers onDoTradeResult.
     *
     * @param amount          digits in minor units, e.g. "1000"
     * @param currencyCode    ISO 4217 number, e.g. "643"
     * @param transactionType the type code as two hex digits: "01" goods, "02" services, "03" cash,
     *                        "04" cashback, "05" inquiry, "14" refund...
     * @param timeout         seconds to wait for the card, also the EMV online wait
     */
    public void doTrade(final String amount, final String currencyCode, final String transactionType, final int timeout) {
        // Checks the guard itself, so the trade fields and flags are written only when the trade
        // will be accepted; run then re-enters the same lock on this thread and its own check
        // passes.
        synchronized (this) {
            if (pendingCallback != null) {
                AppLog.warn("busy with " + pendingCallback + ", refused onDoTradeResult");
                if (listener != null) listener.onError(Error.DEVICE_BUSY);
                return;
            }
            this.amount = amount;
            this.currencyCode = currencyCode;
            this.transactionType = transactionType;
            this.tradeTimeout = timeout;
            // Clears any abort left by an earlier cancelTrade whose stop task may not have reset
            // it yet, so the new trade's waits run and its errors are reported.
            receiveAborted = false;
            communicator.setCancelWait(false);
            setTradeActive(true);
            run("onDoTradeResult", new Runnable() {
                public void run() {
                    // Only the amount, time-out, type and currency vary; the other arguments are
                    // always empty strings, 0 and SWIPE_TAP_INSERT_CARD.
                    tradeHandler.doTrade(communicator, amount, timeout, "", "", "", "", 0,
                            DspFingerPrint.DspCardTradeMode.SWIPE_TAP_INSERT_CARD, transactionType, currencyCode, "");
                }
            });
        }
    }

    /**
     * After onDoTradeResult(ICC): runs the EMV flow of the card. The device asks through
     * onRequestSelectEmvApp, onRequestSetPin and onRequestOnlineProcess, and ends with
     * onRequestTransactionResult (and onRequestBatchData or onReturnReversalData).
     */
    public void doEmvApp(EmvOption option) {
        // Reuses the amount, type and currency saved by the last doTrade, with the time taken now.
        // The guard name is onRequestTransactionResult, so the app, PIN and online requests leave
        // it held until the result or an error, and the answering calls (selectEmvApp, sendPin...)
        // bypass it.
        this.emvOption = option;
        run("onRequestTransactionResult", new Runnable() {
            public void run() {
                emvHandler.startEmvTransaction(amount, transactionType, transactionTime(), currencyCode, communicator, "");
            }
        });
    }

    /**
     * The EMV start on the caller's thread. The table has "code"; with "emvAppType" 2 the caller
     * picks from "content" and calls syncSelectEmvApp, with 10 it calls syncSendPin, with 0 the
     * card wants to go online with "iccData" and the caller ends with syncSendOnlineProcessResult.
     */
    public Hashtable<String, Object> syncDoEmvApp(EmvOption option) {
        // Runs on the caller's thread with no busy guard, using the same saved trade fields.
        this.emvOption = option;
        return emvHandler.startEmvTransactionForResult(amount, transactionType, transactionTime(), currencyCode,
                communicator, "");
    }

    public Hashtable<String, Object> syncSelectEmvApp(int index) {
        // The index is stored first, so it is in place when the handler resumes.
        selectedAppIndex = index;
        return emvHandler.resumeEmvAppSelect(communicator, new Hashtable<String, Object>());
    }

    public Hashtable<String, Object> syncSendPin(String pin) {
        // Stores the PIN and marks the state SET before resuming, as sendPin does; unlike sendPin
        // it leaves pinPadBusy unchanged.
        this.pin = pin;
        emvHandler.setTradeState(EmvHandler.TradeState.SET);
        return emvHandler.resumeEmvPin(communicator, new Hashtable<String, Object>());
    }

    public Hashtable<String, Object> syncSendOnlineProcessResult(String tlv) {
        // The host answer is stored first; syncGoOnline then carries on with the saved transaction
        // type.
        emvHandler.setOnlineData(tlv);
        return emvHandler.syncGoOnline(transactionType, communicator, new Hashtable<String, Object>());
    }

    /**
     * Reads a card without a trade: type "01" answers onGetCardNoResult, "02" onReturniccCashBack,
     * others onRequestBatchData.
     */
    public void doCardRead(final String type, final String extra) {
        // Marks the trade active only when nothing is pending; run then refuses with DEVICE_BUSY
        // if something is. The guard is named onGetCardNoResult for every type, so when the answer
        // is onReturniccCashBack or onRequestBatchData, which do not clear it, it is freed when
        // the task returns.
        synchronized (this) {
            if (pendingCallback == null) setTradeActive(true);
            run("onGetCardNoResult", new Runnable() {
                public void run() {
                    emvHandler.processCardRead(communicator, type, transactionTime(), extra);
                }
            });
        }
    }

    // the EMV result packet of the device, as hex, to its fields
    public Hashtable<String, String> parseEmvResult(String hex) {
        // The hex is turned into bytes here; the handler reads the fields from those bytes.
        return emvHandler.parseEmvResponse(ByteUtils.hex2Byte(hex));
    }

    // the card data of a trade answer, read by the reply type of the last EMV result
    public Hashtable<String, String> parseCardData(String hex) {
        return emvHandler.parseData(hex);
    }

    public Hashtable<String, String> parseCardDataNoPos(String hex) {
        return emvHandler.parseDataNoPos(hex);
    }

    public void selectEmvApp(int index) {
        // Takes effect at once on the caller's thread: the index is stored first, then the state
        // is set to SET for the waiting EMV flow.
        selectedAppIndex = index;
        emvHandler.setTradeState(EmvHandler.TradeState.SET);
    }

    public void cancelSelectEmvApp() {
        // The trade flag drops at once and the flow is told to cancel; the guard stays held until
        // the EMV task answers, reports an error or returns.
        setTradeActive(false);
        emvHandler.setTradeState(EmvHandler.TradeState.CANCEL);
    }

    // the PIN block as the device wants it, or "EMPTYPIN" to go on without a PIN
    public void sendPin(String pin) {
        this.pin = pin;
        // Clears the flag that onRequestSetPin set before the state becomes SET.
        pinPadBusy = false;
        emvHandler.setTradeState(EmvHandler.TradeState.SET);
    }

    // the host's answer (TLV hex, e.g. "8A023030") to onRequestOnlineProcess
    public void sendOnlineProcessResult(String tlv) {
        // The answer is stored before the state becomes SET, so it is in place when the flow goes
        // on.
        emvHandler.setOnlineData(tlv);
        emvHandler.setTradeState(EmvHandler.TradeState.SET);
    }

    // answer to onGetCardNoResult during the EMV flow: 1 go on, 2 stop
    public void setKeepRunStu(int state) {
        keepRunStu = state;
    }

    /**
     * Stops the trade: every wait ends, and the device is told to stop once the worker is free.
     */
    public void cancelTrade() {
        // The flags are set on the caller's thread so the running operation's waits end now. The
        // stop task is submitted straight to the worker, not through run, so the busy guard cannot
        // refuse it, and it runs only after the current task returns.
        receiveAborted = true;
        setTradeActive(false);
        communicator.setCancelWait(true);
        communicator.setTimedOut(true);
        emvHandler.setTradeState(EmvHandler.TradeState.CANCEL);
        worker.submit(new Runnable() {
            public void run() {
                // After the stop frame and its 5 second wait the abort flags are cleared, so the
                // next operation's waits run normally.
                cancelTrade(communicator);
                receiveAborted = false;
                communicator.setCancelWait(false);
            }
        });
    }

    // ==================== ICC and NFC ====================

    public void powerOnIcc() {
        run("onReturnPowerOnIccResult", new Runnable() {
            public void run() {
                apduSender.powerOnIcc(communicator);
            }
        });
    }

    public void powerOffIcc() {
        run("onReturnPowerOffIccResult", new Runnable() {
            public void run() {
                apduSender.powerOffIcc(communicator);
            }
        });
    }

    public void sendApdu(final String apdu) {
        run("onReturnApduResult", new Runnable() {
            public void run() {
                apduSender.transmitApduForResult(communicator, apdu);
            }
        });
    }

    // blocks; the card's answer as hex, or null
    public String syncSendApdu(String apdu, int timeout) {
        // Caller's thread, no busy guard, like the other sync calls.
        return apduSender.sendApduForData(communicator, apdu, timeout);
    }

    // values {type, 7-byte APDU header, data} by key
    public void sendBatchApdu(final LinkedHashMap<Integer, String[]> apdus) {
        run("onReturnBatchSendAPDUResult", new Runnable() {
            public void run() {
                apduSender.sendBatchApdu(communicator, apdus);
            }
        });
    }

    public LinkedHashMap<Integer, String> syncSendBatchApdu(LinkedHashMap<Integer, String[]> apdus) {
        return apduSender.sendBatchApduForResult(communicator, apdus);
    }

    public void powerOnNFC(final int timeout) {
        run("onReturnPowerOnNFCResult", new Runnable() {
            public void run() {
                nfcHandler.handlePowerOnNfc(communicator, timeout);
            }
        });
    }

    public void powerOffNFC(final int timeout) {
        run("onReturnPowerOffNFCResult", new Runnable() {
            public void run() {
                nfcHandler.handlePowerOffNfc(communicator, timeout);
            }
        });
    }

    public void sendNFCApdu(final String apdu, final int timeout) {
        run("onReturnNFCApduResult", new Runnable() {
            public void run() {
                nfcHandler.handleNfcApdu(communicator, apdu, timeout);
            }
        });
    }

    // ==================== state the workers read ====================

    // runs op on the worker unless another operation still runs
    private void run(final String callback, final Runnable op) {
        // The check and the claim happen under one lock, so of two racing callers only one gets
        // the guard; the other is refused with DEVICE_BUSY and its task is dropped, not queued.
        synchronized (this) {
            if (pendingCallback != null) {
                AppLog.warn("busy with " + pendingCallback + ", refused " + callback);
                if (listener != null) listener.onError(Error.DEVICE_BUSY);
                return;
            }
            pendingCallback = callback;
            pendingOp = op;
        }
        // Submitted outside the lock; the single worker thread runs it after any task already
        // queued, such as cancelTrade's stop task.
        worker.submit(new Runnable() {
            public void run() {
                try {
                    op.run();
                } catch (Exception e) {
                    AppLog.error(callback + ": " + e);
                    onError(Error.UNKNOWN);
                } finally {
                    synchronized (QPOSService.this) {
                        // Frees the guard only while it still belongs to this task. Example:
                        // getQposId's answer calls onQposIdResult, which clears the guard, and the
                        // listener calls getKsn there; getKsn now holds the guard, so this finally
                        // sees another pendingOp and leaves it.
                        if (pendingOp == op) {
                            pendingCallback = null;
                            pendingOp = null;
                        }
                    }
                }
            }
        });
    }

    // frees the busy guard of the named operation (its answer is being given, or it will be asked again)
    synchronized void clearPendingCallback(String callback) {
        // Matched by name, so an answer whose name differs from the operation now pending does
        // nothing.
        if (callback.equals(pendingCallback)) {
            pendingCallback = null;
            pendingOp = null;
        }
    }

    private static String transactionTime() {
        // A new SimpleDateFormat on each call, since that class is not thread-safe and this runs
        // on both worker and caller threads; the result is 14 digits in the default time zone,
        // with Locale.US keeping the digits ASCII.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    boolean isConsoleMode() {
        // Nothing in this class sets console, so this is true only after a caller assigns the
        // public field.
        return console != null;
    }

    // 0: the device runs EMV; 1 and 2 (host kernel) are not used by this front end
    int getKernelMode() {
        return 0;
    }

    boolean isTradeActive() {
        return tradeActive;
    }

    void setTradeActive(boolean active) {
        tradeActive = active;
    }

    EmvOption getEmvOption() {
        return emvOption;
    }

    String getPin() {
        return pin;
    }

    void clearPin() {
        pin = "";
    }

    int getSelectedAppIndex() {
        return selectedAppIndex;
    }

    int getTradeTimeout() {
        return tradeTimeout;
    }

    int getKeepRunStu() {
        return keepRunStu;
    }

    boolean isQuickEmv() {
        return false;
    }

    // the EMV result keeps the batch log apart from the ICC data
    boolean getIsSaveLog() {
        return true;
    }

    boolean isGeneratingPinKey() {
        return generatingPinKey;
    }

    boolean isPinPadBusy() {
        return pinPadBusy;
    }

    /**
     * Only a change of value is logged; repeated calls with the same value are quiet.
     */
    void setPinPadQuery(boolean query) {
        if (query != pinPadQuery) {
            AppLog.debug("pin pad query " + query);
        }
        pinPadQuery = query;
    }

    boolean isReceiveAborted() {
        return receiveAborted;
    }

    // the error a reply stands for; null for an accepted reply and for 0x26 (failed, nothing to say)
    private static Error replyError(PosResponse uc) {
        // A missing reply counts as a time-out.
        if (uc == null) {
            return Error.TIMEOUT;
        }
        switch (uc.getCommandId()) {
            // Ids 0x24, 0x88, 0x89, 0x41, 0x42, 0x43, 0x49 and 0x52 are the accepted replies, so
            // they carry no error. 0x26 gives none either, but isAccepted rejects it, so the trade
            // ends with nothing reported.
            case 0x24: case 0x88: case 0x89: case 0x41: case 0x42: case 0x43: case 0x49: case 0x52: case 0x26:
                return null;
            case 0x20:
                return Error.DEVICE_RESET;
            case 0x25:
                return Error.CMD_TIMEOUT;
            case 0x29:
                return Error.MAC_ERROR;
            // 0x00 shares CMD_NOT_AVAILABLE with 0x35; any id not listed, such as 0x30, is
            // UNKNOWN.
            case 0x35: case 0x00:
                return Error.CMD_NOT_AVAILABLE;
            case 0x37:
                return Error.EMV_APP_CFG_ERROR;
            case 0x38:
                return Error.EMV_CAPK_CFG_ERROR;
            case 0x39:
                return Error.WR_DATA_ERROR;
            default:
                return Error.UNKNOWN;
        }
    }

    // 0x20 (the device was reset) is reported and still accepted
    private static boolean isAccepted(PosResponse uc) {
        if (uc == null) {
            return false;
        }
        int id = uc.getCommandId();
        // The accepted set is replyError's error-free set minus 0x26, plus 0x20; so 0x20 gives
        // DEVICE_RESET in replyError yet true here.
        return id == 0x24 || id == 0x88 || id == 0x89 || id == 0x41 || id == 0x42 || id == 0x43 || id == 0x49
                || id == 0x52 || id == 0x20;
    }

    /**
     * Checks the reply type, reports a failure through onError (none after cancelTrade) and ends
     * the trade on one.
     */
    boolean checkResponse(PosResponse uc) {
        Error error = replyError(uc);
        // A null reply while receiveAborted is set is not reported; an error reply is still
        // reported then. onError also frees the busy guard.
        if (error != null && !(uc == null && receiveAborted)) {
            onError(error);
        }
        // Worked case: reply 0x25 reports CMD_TIMEOUT, is not accepted, ends the trade and returns
        // false; reply 0x20 reports DEVICE_RESET yet returns true and keeps the trade going.
        boolean ok = isAccepted(uc);
        if (!ok) {
            setTradeActive(false);
        }
        return ok;
    }

    boolean isResponseValid(PosResponse uc) {
        return checkResponse(uc);
    }

    // as checkResponse for the sync... calls: the failure goes to lastError and result "code" false
    boolean checkSyncResponse(PosResponse uc, Hashtable<String, Object> result) {
        // No onError here, so the busy guard and the listener are untouched; lastError is only
        // written on failure, so it keeps an older error through later successes.
        Error error = replyError(uc);
        if (error != null) {
            lastError = error;
        }
        boolean ok = isAccepted(uc);
        if (!ok) {
            // On success this method leaves "code" unset in the result.
            result.put("code", false);
            setTradeActive(false);
        }
        return ok;
    }

    // after an 0x41 (PIN entry running) reply: polls once and waits for the next reply
    PosResponse readNextResponse(DeviceCommunicator dc) {
        // A type 0x22 control frame with parameter 15 and no class, code or data; the wait uses
        // the trade time-out, 60 seconds unless doTrade set another.
        dc.sendCommand(new PosCommand(0x22, 0, 0, 15));
        return dc.receiveCommandWaitResult2(tradeTimeout);
    }

    // after an 0x43 (card number) reply: 1 lets the device go on, 0 stops it
    PosResponse sendTransactionExecutionStatus(DeviceCommunicator dc, int goOn) {
        // Class 0x16, code 0x34, time-out 60 and one data byte, the goOn value cast to a byte.
        dc.sendCommand(new PosCommand(0x16, 0x34, 60, new byte[]{(byte) goOn}));
        return dc.receiveCommandWaitResult2(60);
    }

    // the status frame ends whatever the device is doing
    void cancelTrade(DeviceCommunicator dc) {
        setTradeActive(false);
        // A type 0x20 control frame with parameter 5 and a 5 second wait; the reply is read and
        // dropped without any check.
        dc.sendCommand(new PosCommand(0x20, 0, 0, 5));
        dc.receiveCommandWaitResult2(5);
    }

    // end of a sync... EMV step
    void finishSync(String step) {
        AppLog.debug("finishSync " + step);
        // Resets the per-step answers so the next sync step starts without a stale PIN-pad flag or
        // keep-run answer.
        pinPadBusy = false;
        keepRunStu = 0;
    }

    // ==================== callbacks, passed on to the listener ====================

    void onRequestQposConnected() {
        if (listener != null) listener.onRequestQposConnected();
    }

    void onRequestQposDisconnected() {
        if (listener != null) listener.onRequestQposDisconnected();
    }

    void onRequestNoQposDetected() {
        if (listener != null) listener.onRequestNoQposDetected();
    }

    void onError(Error error) {
        // Frees the guard whatever is pending, unlike clearPendingCallback, which matches the
        // name, so any error ends the running operation's claim.
        synchronized (this) {
            pendingCallback = null;
            pendingOp = null;
        }
        if (listener != null) listener.onError(error);
    }

    void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData) {
        // The trade stays active after this answer so doEmvApp can follow; because the guard is
        // freed first, a doEmvApp called from inside the listener is accepted.
        clearPendingCallback("onDoTradeResult");
        if (listener != null) listener.onDoTradeResult(result, decodeData);
    }

    /**
     * Notices such as this one pass on without touching the guard: they are not the answer of an
     * operation.
     */
    void onRequestDisplay(Display display) {
        if (listener != null) listener.onRequestDisplay(display);
    }

    void onRequestTransactionResult(TransactionResult result) {
        // Ends the trade and frees the EMV guard before the listener sees the result.
        setTradeActive(false);
        clearPendingCallback("onRequestTransactionResult");
        if (listener != null) listener.onRequestTransactionResult(result);
    }

    void onRequestBatchData(String tlv) {
        if (listener != null) listener.onRequestBatchData(tlv);
    }

    void onReturnReversalData(String tlv) {
        if (listener != null) listener.onReturnReversalData(tlv);
    }

    void onRequestOnlineProcess(String tlv) {
        if (listener != null) listener.onRequestOnlineProcess(tlv);
    }

    void onRequestSelectEmvApp(ArrayList<String> appList) {
        if (listener != null) listener.onRequestSelectEmvApp(appList);
    }

    void onRequestSetPin() {
        // Set before the listener runs, so a sendPin made from inside the callback clears it
        // afterwards, in order.
        pinPadBusy = true;
        if (listener != null) listener.onRequestSetPin();
    }

    void onGetCardNoResult(String cardNo) {
        // Shares its guard name with doCardRead, so this answer frees that operation's guard.
        clearPendingCallback("onGetCardNoResult");
        if (listener != null) listener.onGetCardNoResult(cardNo);
    }

    void onRequestWaitingUser() {
        if (listener != null) listener.onRequestWaitingUser();
    }

    void onEmvICCExceptionData(String tlv) {
        if (listener != null) listener.onEmvICCExceptionData(tlv);
    }

    void onReturniccCashBack(Hashtable<String, String> result) {
        if (listener != null) listener.onReturniccCashBack(result);
    }

    void onQposIdResult(Hashtable<String, String> posId) {
        // This callback and each answer below free the guard of the same name first, so the
        // listener can start the next operation from inside the callback; that operation runs once
        // the current task returns.
        clearPendingCallback("onQposIdResult");
        if (listener != null) listener.onQposIdResult(posId);
    }

    void onQposKsnResult(Hashtable<String, String> ksn) {
        clearPendingCallback("onQposKsnResult");
        if (listener != null) listener.onQposKsnResult(ksn);
    }

    void onQposInfoResult(Hashtable<String, String> info) {
        clearPendingCallback("onQposInfoResult");
        if (listener != null) listener.onQposInfoResult(info);
    }

    void onQposGenerateSessionKeysResult(Hashtable<String, String> keys) {
        clearPendingCallback("onQposGenerateSessionKeysResult");
        if (listener != null) listener.onQposGenerateSessionKeysResult(keys);
    }

    void onRsaKeyCheckResult(boolean ok) {
        clearPendingCallback("onRsaKeyCheckResult");
        if (listener != null) listener.onRsaKeyCheckResult(ok);
    }

    void onSetBuzzerResult(boolean ok) {
        clearPendingCallback("onSetBuzzerResult");
        if (listener != null) listener.onSetBuzzerResult(ok);
    }

    void onSetBuzzerTimeResult(boolean ok) {
        clearPendingCallback("onSetBuzzerTimeResult");
        if (listener != null) listener.onSetBuzzerTimeResult(ok);
    }

    void onSetBuzzerStatusResult(boolean ok) {
        clearPendingCallback("onSetBuzzerStatusResult");
        if (listener != null) listener.onSetBuzzerStatusResult(ok);
    }

    void onGetBuzzerStatusResult(String status) {
        clearPendingCallback("onGetBuzzerStatusResult");
        if (listener != null) listener.onGetBuzzerStatusResult(status);
    }

    void onReturnSetSleepTimeResult(boolean ok) {
        clearPendingCallback("onReturnSetSleepTimeResult");
        if (listener != null) listener.onReturnSetSleepTimeResult(ok);
    }

    void onSetSleepModeTime(boolean ok) {
        clearPendingCallback("onSetSleepModeTime");
        if (listener != null) listener.onSetSleepModeTime(ok);
    }

    void onGetSleepModeTime(String time) {
        clearPendingCallback("onGetSleepModeTime");
        if (listener != null) listener.onGetSleepModeTime(time);
    }

    void onGetShutDownTime(String time) {
        clearPendingCallback("onGetShutDownTime");
        if (listener != null) listener.onGetShutDownTime(time);
    }

    void onSetManagementKey(boolean ok) {
        clearPendingCallback("onSetManagementKey");
        if (listener != null) listener.onSetManagementKey(ok);
    }

    void onAddKey(boolean ok) {
        clearPendingCallback("onAddKey");
        if (listener != null) listener.onAddKey(ok);
    }

    void onEncryptData(String data) {
        clearPendingCallback("onEncryptData");
        if (listener != null) listener.onEncryptData(data);
    }

    void onGetKeyCheckValue(List<String> values) {
        clearPendingCallback("onGetKeyCheckValue");
        if (listener != null) listener.onGetKeyCheckValue(values);
    }

    void onGetDevicePubKey(String key) {
        clearPendingCallback("onGetDevicePubKey");
        if (listener != null) listener.onGetDevicePubKey(key);
    }

    void onSetPosBlePinCode(boolean ok) {
        clearPendingCallback("onSetPosBlePinCode");
        if (listener != null) listener.onSetPosBlePinCode(ok);
    }

    void onReturnSignature(boolean ok, String signature) {
        clearPendingCallback("onReturnSignature");
        if (listener != null) listener.onReturnSignature(ok, signature);
    }

    void onMPPESLMessageResult(byte resultCode, byte[] data) {
        clearPendingCallback("onMPPESLMessageResult");
        if (listener != null) listener.onMPPESLMessageResult(resultCode, data);
    }

    void onReturnConverEncryptedBlockFormat(String block) {
        clearPendingCallback("onReturnConverEncryptedBlockFormat");
        if (listener != null) listener.onReturnConverEncryptedBlockFormat(block);
    }

    void onQposIsCardExist(boolean exists) {
        clearPendingCallback("onQposIsCardExist");
        if (listener != null) listener.onQposIsCardExist(exists);
    }

    void onQposIsCardExistInOnlineProcess(boolean exists) {
        clearPendingCallback("onQposIsCardExistInOnlineProcess");
        if (listener != null) listener.onQposIsCardExistInOnlineProcess(exists);
    }

    void onQposDoTradeLog(boolean ok) {
        clearPendingCallback("onQposDoTradeLog");
        if (listener != null) listener.onQposDoTradeLog(ok);
    }

    void onQposDoGetTradeLogNum(String count) {
        clearPendingCallback("onQposDoGetTradeLogNum");
        if (listener != null) listener.onQposDoGetTradeLogNum(count);
    }

    void onQposDoGetTradeLog(String iccData, String tag) {
        clearPendingCallback("onQposDoGetTradeLog");
        if (listener != null) listener.onQposDoGetTradeLog(iccData, tag);
    }

    void onUpdatePosFirmwareResult(String result) {
        // One of the enum names listed for updatePosFirmware, as text.
        clearPendingCallback("onUpdatePosFirmwareResult");
        if (listener != null) listener.onUpdatePosFirmwareResult(result);
    }

    void onNeedPermissionDevice() {
        if (listener != null) listener.onNeedPermissionDevice();
    }

    void onGetPosComm(int mod, String command, String data) {
        if (listener != null) listener.onGetPosComm(mod, command, data);
    }

    void onReturnPowerOnIccResult(boolean ok, String ksn, String atr, int atrLength) {
        clearPendingCallback("onReturnPowerOnIccResult");
        if (listener != null) listener.onReturnPowerOnIccResult(ok, ksn, atr, atrLength);
    }

    void onReturnPowerOffIccResult(boolean ok) {
        clearPendingCallback("onReturnPowerOffIccResult");
        if (listener != null) listener.onReturnPowerOffIccResult(ok);
    }

    void onReturnApduResult(boolean ok, String apdu, int apduLength) {
        clearPendingCallback("onReturnApduResult");
        if (listener != null) listener.onReturnApduResult(ok, apdu, apduLength);
    }

    void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> results) {
        clearPendingCallback("onReturnBatchSendAPDUResult");
        if (listener != null) listener.onReturnBatchSendAPDUResult(results);
    }

    void onReturnPowerOnNFCResult(boolean ok, String atr, String uid, int cardType) {
        clearPendingCallback("onReturnPowerOnNFCResult");
        if (listener != null) listener.onReturnPowerOnNFCResult(ok, atr, uid, cardType);
    }

    void onReturnPowerOffNFCResult(boolean ok) {
        clearPendingCallback("onReturnPowerOffNFCResult");
        if (listener != null) listener.onReturnPowerOffNFCResult(ok);
    }

    void onReturnNFCApduResult(boolean ok, String apdu, int apduLength) {
        clearPendingCallback("onReturnNFCApduResult");
        if (listener != null) listener.onReturnNFCApduResult(ok, apdu, apduLength);
    }

    /**
     * The terminal's answers. They come on the worker thread, not the caller's.
     */
    public interface QPOSServiceListener {
        void onRequestQposConnected();

        void onRequestQposDisconnected();

        void onRequestNoQposDetected();

        /**
         * Also gets DEVICE_BUSY for a refused call, on the caller's thread, because the refusal
         * happens before anything is queued.
         */
        void onError(Error error);

        /**
         * After ICC, answer with doEmvApp; the guard is already free when this is called.
         */
        void onDoTradeResult(DoTradeResult result, Hashtable<String, String> decodeData);

        void onRequestDisplay(Display display);

        void onRequestTransactionResult(TransactionResult result);

        void onRequestBatchData(String tlv);

        void onReturnReversalData(String tlv);

        /**
         * Answer with sendOnlineProcessResult; the EMV operation's guard stays held meanwhile.
         */
        void onRequestOnlineProcess(String tlv);

        /**
         * Answer with selectEmvApp, or with cancelSelectEmvApp to stop.
         */
        void onRequestSelectEmvApp(ArrayList<String> appList);

        /**
         * Answer with sendPin; isPinPadBusy is true until then.
         */
        void onRequestSetPin();

        void onGetCardNoResult(String cardNo);

        void onRequestWaitingUser();

        void onEmvICCExceptionData(String tlv);

        void onReturniccCashBack(Hashtable<String, String> result);

        void onQposIdResult(Hashtable<String, String> posId);

        void onQposKsnResult(Hashtable<String, String> ksn);

        void onQposInfoResult(Hashtable<String, String> info);

        void onQposGenerateSessionKeysResult(Hashtable<String, String> keys);

        void onRsaKeyCheckResult(boolean ok);

        void onSetBuzzerResult(boolean ok);

        void onSetBuzzerTimeResult(boolean ok);

        void onSetBuzzerStatusResult(boolean ok);

        void onGetBuzzerStatusResult(String status);

        void onReturnSetSleepTimeResult(boolean ok);

        void onSetSleepModeTime(boolean ok);

        void onGetSleepModeTime(String time);

        void onGetShutDownTime(String time);

        void onSetManagementKey(boolean ok);

        void onAddKey(boolean ok);

        void onEncryptData(String data);

        void onGetKeyCheckValue(List<String> values);

        void onGetDevicePubKey(String key);

        void onSetPosBlePinCode(boolean ok);

        void onReturnSignature(boolean ok, String signature);

        void onMPPESLMessageResult(byte resultCode, byte[] data);

        void onReturnConverEncryptedBlockFormat(String block);

        void onQposIsCardExist(boolean exists);

        void onQposIsCardExistInOnlineProcess(boolean exists);

        void onQposDoTradeLog(boolean ok);

        void onQposDoGetTradeLogNum(String count);

        void onQposDoGetTradeLog(String iccData, String tag);

        void onUpdatePosFirmwareResult(String result);

        void onNeedPermissionDevice();

        void onGetPosComm(int mod, String command, String data);

        void onReturnPowerOnIccResult(boolean ok, String ksn, String atr, int atrLength);

        void onReturnPowerOffIccResult(boolean ok);

        void onReturnApduResult(boolean ok, String apdu, int apduLength);

        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> results);

        void onReturnPowerOnNFCResult(boolean ok, String atr, String uid, int cardType);

        void onReturnPowerOffNFCResult(boolean ok);

        void onReturnNFCApduResult(boolean ok, String apdu, int apduLength);
    }
}
