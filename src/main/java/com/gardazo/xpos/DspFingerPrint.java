package com.gardazo.xpos;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class DspFingerPrint {
    /**
     * Codes handed to DspFingerPrintListener.onError through onError. That method runs disConnect2
     * before posting every code except DEVICE_BUSY, so most errors also end the current operation
     * and clear the busy flag.
     */
    public enum Error {
        TIMEOUT, MAC_ERROR, CMD_TIMEOUT, CMD_NOT_AVAILABLE, DEVICE_RESET,
        UNKNOWN, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES, INPUT_INVALID, CASHBACK_NOT_SUPPORTED, CRC_ERROR,
        COMM_ERROR, WR_DATA_ERROR, EMV_APP_CFG_ERROR, EMV_CAPK_CFG_ERROR,
        APDU_ERROR, ICC_ONLINE_TIMEOUT, AMOUNT_OUT_OF_LIMIT, ILVERR_ERROR, INVALID_ID_PROTOCOL,
        ALREADY_ENROLLED, TRANSMISSION_ERROR, RC_DIFFERENT, RC_SAME, POWER_FAIL,
        AES_KEY_INVALID, AES_KEY_ERROR
    }

    /**
     * lcdShowCustomDisplay turns these into the first display byte: 00 for left, 20 for right and
     * 40 for center.
     */
    public enum LcdModeAlign {
        LCD_MODE_ALIGNLEFT, LCD_MODE_ALIGNRIGHT, LCD_MODE_ALIGNCENTER
    }

    /**
     * setPosMode builds a channel only for BLUETOOTH and USB_OTG_CDC_ACM. Any other value is still
     * stored as the static mode, and setPosMode returns false when it differs from the mode
     * already stored.
     */
    public enum CommunicationMode {
        BLUETOOTH, UNKNOW, USB_OTG_CDC_ACM
    }

    /**
     * setDoTradeMode stores IS_DEBIT_OR_CREDIT whenever judgeDebitCredit is set, whatever mode the
     * caller passes.
     */
    protected enum DoTradeMode {
        COMMON, IS_DEBIT_OR_CREDIT
    }

    /**
     * Passed unchanged to the trade handler by doTrade2 and doKeyboardTrade. The field default is
     * SWIPE_TAP_INSERT_CARD.
     */
    public enum DspCardTradeMode {
        ONLY_INSERT_CARD, ONLY_SWIPE_CARD, SWIPE_INSERT_CARD,
        UNALLOWED_LOW_TRADE, SWIPE_TAP_INSERT_CARD, SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE, ONLY_TAP_CARD
    }

    /**
     * doBusiness maps each value to the message id that dispatchMessage switches on, for example
     * BusinessMode_GET_POS_INFO to 30006 and Business_GetDspFingerPrint_Info to 30064.
     */
    private enum BusinessType {
        Business_DspFingerPrint_Capture, BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY,
        BusinessMode_DO_TRADE, Business_GetDspFingerPrint_Info,
        Business_DspFingerPrint_Penetrate, BusinessMode_GET_POS_INFO
    }

    /**
     * Kept in tradeState. While it is RESETING, doBusiness refuses new work with DEVICE_BUSY and
     * checkResponse suppresses the TIMEOUT report for a missing reply.
     */
    private enum ResetState {INIT, RESETING, RESETED}

    public enum BTCONNTYPE {
        AUTO, OLDAPI, NEWAPI
    }

    /**
     * Receives every callback, always through handler.post, so the listener runs on the Handler's
     * thread and not on the worker thread.
     */
    protected DspFingerPrintListener listener;
    /**
     * Current device channel, replaced whenever setPosMode switches mode. Nearly every method
     * dereferences it without a null check, so setPosMode must succeed first.
     */
    protected DeviceCommunicator posConnection = null;
    /**
     * Target of all callback posts. checkPosReady creates one bound to the calling thread's Looper
     * when none was given.
     */
    protected Handler handler;
    public ConsoleHandler console;
    private Context appContext;
    private Context context;
    private List<BluetoothDevice> deviceList;
    /**
     * Trade inputs written by setAmount on the app thread and read on the worker thread by
     * doKeyboardTrade and checkAmount. The other strings beside them are passed through to the
     * trade handler.
     */
    private String amount = "";
    private String secondaryAmount = "";
    private String extraData = "";
    private String currencyCode = "";
    private String payeeInfo = "";
    private String referenceNo = "";
    private int tradeIndex = 0;
    private String transactionType;
    /**
     * Busy flag. checkResponse sets it to its own result and disConnect2 clears it, so a request
     * that passes checkResponse stays busy until a result or error callback disconnects.
     */
    private boolean tradeInProgress = false;
    /**
     * Set by checkAmount when the amount is FFFFFFFF and cleared by both checkAmount and
     * disConnect2.
     */
    private boolean maxAmountEntered = false;

    private static final boolean debugEnabled = false;
    /**
     * The single instance created lazily by getInstance. Many methods use it in place of this.
     */
    private static DspFingerPrint instance;
    private TradeResultHandler tradeManager;
    private boolean volumeFlag = true;
    /**
     * Static so that setPosMode can compare the requested mode with the one already active.
     * setCommunicationMode also persists it through SdkUtils.
     */
    private static CommunicationMode communicationMode;
    private UsbDevice usbDevice;
    /**
     * Request data and timeout saved by the public request methods so the worker thread started by
     * postBusinessMessage can read them.
     */
    private String data = "";
    private int timeout;
    /**
     * Whether a device is believed attached. checkPosReady reopens the channel only when this is
     * false and the channel is not ready, and checkResponse reports TIMEOUT for a missing reply
     * only when it is true.
     */
    private boolean posExists = false;
    private String bluetoothAddress = "";
    private HeadsetPlugReceiver headsetReceiver = null;
    private BluetoothScanner scanner = null;
    private String customDisplayText = "";
    /**
     * Seconds the custom display stays up, which showLcdAndWait also sleeps for. doTrade reuses it
     * as the timeout passed to the trade handler.
     */
    private int displayTimeout = 60;
    private boolean resetFlag = false;
    private boolean displayAmountFlag = true;
    /**
     * Blocks the worker thread in doKeyboardTrade until setAmount calls notifyAmountSet.
     */
    private AmountInput amountInput = new AmountInput();
    private String responseData;
    private String cachedValue;
    private static BTCONNTYPE connectType = BTCONNTYPE.AUTO;
    /**
     * Static and true in this class, so doTrade2 always takes the keyboard path that asks the
     * listener for the amount.
     */
    private static boolean amountSetEnabled = true;
    /**
     * disConnect2 sets DISCONNECTING, then DISCONNECTED. checkPosReady and doBusiness wait on that
     * change, and resetPosStatus sets UNKNOW to end such a wait with an UNKNOWN error.
     */
    private ConnectState connectionState = ConnectState.UNKNOW;
    /**
     * disConnect2 closes the channel only while this is true. When it is false, the flags are
     * still reset but the channel stays open.
     */
    private boolean automaticDisconnect = true;
    /**
     * Sequence number put in front of every frame by buildFrame, which then increments it. Failure
     * paths decrement it so the next frame reuses the number, and disconnectBT and resetPosStatus
     * set it back to 0.
     */
    private int serialCounter = 0;
    /**
     * Running total of bytes escaped by buildFrame across all frames. It is only logged.
     */
    private int bufChangeCount = 0;
    /**
     * Position and index of the current 512-character piece, both reset at the start of each
     * sendSegmented call.
     */
    private int offset = 0;
    private int segmentIndex = 0;
    private int dataProgress = 0;
    /**
     * Set by doFingerTransmission and doFingerPenetrate on any failure. The blocking wait loops in
     * FingerTrasmission and FingerPenetrate end on it.
     */
    private boolean tradeFailed = false;
    private ResetState tradeState = ResetState.INIT;
    /**
     * Last business message id, set by doBusiness and postBusinessMessage. postBusinessMessage is
     * called with its value.
     */
    private int messageId = 0;
    private String pinData = "";
    private String otherInfo = "";
    /**
     * Card entry mode passed to the trade handler. No method shown here changes it from its
     * default.
     */
    private DspCardTradeMode cardTradeMode = DspCardTradeMode.SWIPE_TAP_INSERT_CARD;
    /**
     * When true, setDoTradeMode ignores its argument and stores IS_DEBIT_OR_CREDIT.
     */
    private boolean judgeDebitCredit = false;
    protected DoTradeMode doTradeMode = DoTradeMode.COMMON;

    private static final String sdkVersion = "1.1.2";

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private DspFingerPrint() {

    }

    /**
     * Switches the shared AppLog output on or off for the whole SDK.
     */
    public void openLog(boolean f) {
        AppLog.enabled = f;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return this.usbDevice;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * @param usb_device
     *            open UsbOtg device
     */
    public void openUsb(UsbDevice usb_device) {
        // A null argument falls back to the device stored by setUsbDevice. With neither present,
        // the listener hears onRequestNoQposDetected. The outcome of openDevice decides between
        // the connected and disconnected callbacks, and posExists follows it.
        AppLog.debug("openUsb begin--");
        if (posConnection != null) {
            if (usb_device == null) {
                usb_device = getUsbDevice();
                if (usb_device == null) {
                    setPosExistFlag(false);
                    onRequestNoQposDetected();
                    return;
                }
            }
            ((UsbOtgChannel) posConnection).setUsbDevice(usb_device);
            boolean f = posConnection.openDevice();
            AppLog.info("UsbSerialPort open f: " + f);
            setPosExistFlag(f);
            if (f) {
                onRequestQposConnected();
            } else {
                setPosExistFlag(f);
                onRequestQposDisconnected();
            }
        } else {
            setPosExistFlag(false);
            onRequestQposDisconnected();
        }

    }

    /**
     * Closes the channel if there is one, then always clears posExists and reports a disconnect,
     * even when nothing was open.
     */
    public void closeUsb() {
        if (posConnection != null) {
            posConnection.close();
        }
        setPosExistFlag(false);
        onRequestQposDisconnected();
    }

    /**
     * Creates the singleton on first use and applies the mode on every call. When the mode is
     * rejected the instance is kept but null is returned, so a later call with a supported mode
     * returns the same object.
     */
    public static DspFingerPrint getInstance(CommunicationMode mode) {
        if (instance == null) {
            instance = new DspFingerPrint();
        }
        boolean f = instance.setPosMode(mode);
        AppLog.debug("DspFingerPrint------:" + instance);
        if (!f) {
            return null;
        }
        return instance;
    }

    /**
     * @param context
     * @hide
     */
    public boolean setConext(Context context) {
        // SdkUtils.init runs before the null check, so it also runs for a null context. The same
        // context again returns true without touching the channel. A different context first
        // closes an audio channel, then hands the new context to the channel through initContext,
        // whose result is returned.
        this.appContext = context;
        SdkUtils.init(context, QPOSService.getSdkVersion());
        if (context == null) {
            return false;
        }
        boolean f = false;
        // Context equality is tested with equals, so passing the identical object twice is cheap
        // and keeps the existing channel state.
        if (this.context != null && this.context.equals(context)) {
            f = true;
            return f;
        }
        if (posConnection == null) {
            AppLog.trace("audio---pos null--------------");
            return false;
        }
        if (this.context != null && !this.context.equals(context)) {
            if (posConnection instanceof AudioPosChannel) {
                closeAudio();
            } else {
                AppLog.trace("setConext nnnnnnnn----------------- ");
            }
        }
        this.context = context;
        return posConnection.initContext(this.context);
    }

    /**
     * disConnect2 runs first, so the channel is closed even when no context was ever set. The
     * headset receiver is unregistered only when both a context and a receiver exist.
     */
    public void closeAudio() {
        disConnect2("closeAudio");
        if (null == this.context) {
            return;
        }
        if (headsetReceiver != null) {
            this.context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /**
     * Must follow a successful setPosMode because it dereferences posConnection. For an audio
     * channel it also needs setContext or setConext first, as it reads the AudioManager from
     * this.context.
     */
    public void initListener(Handler handler, DspFingerPrintListener listener) {
        this.listener = listener;
        this.handler = handler;
        if (posConnection instanceof AudioPosChannel) {
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isWiredHeadsetOn()) {
                setVolume(this.context);
            }
        }
        // Gives the channel a back reference to the shared instance, not to this.
        posConnection.setFingerPrint(instance);
    }

    /**
     * @hide
     */
    protected static CommunicationMode getCommunicationMode() {
        return DspFingerPrint.communicationMode;
    }

    /**
     * @param communicationMode
     * @hide
     */
    public void setCommunicationMode(CommunicationMode communicationMode) {
        // Writes the static field, so the mode is shared by every caller of the class, and saves
        // its name through SdkUtils.
        DspFingerPrint.communicationMode = communicationMode;
        SdkUtils.saveCommunicationMode(String.valueOf(communicationMode));
    }

    /**
     * Switches the communication mode with the device. Only BLUETOOTH and
     * USB_OTG_CDC_ACM are supported.
     *
     * @param communicationMode
     *            the mode to use
     * @return whether the mode is supported
     */
    public boolean setPosMode(CommunicationMode communicationMode) {
        // Asking for the mode already active returns true without rebuilding the channel. Each
        // switch replaces posConnection with the singleton channel for the new mode.
        AppLog.trace("[DspFingerPrint]->setPosMode");
        if (getCommunicationMode() == communicationMode) {
            return true;
        }
        // Uses instance rather than this; under the singleton these are the same object.
        instance.setCommunicationMode(communicationMode);
        if (CommunicationMode.BLUETOOTH == communicationMode) {
            instance.initBluetoothMode();
        } else if (CommunicationMode.USB_OTG_CDC_ACM == communicationMode) {
            instance.initUsbMode();
        } else {
            return false;
        }
        AppLog.trace("setPosMode: this.context: " + this.context);
        return true;
    }

    /**
     * Takes the shared USB OTG channel and clears posExists, so the next checkPosReady tries to
     * open it.
     */
    private void initUsbMode() {
        posConnection = UsbOtgChannel.getInstance();
        setPosExistFlag(false);
    }

    /**
     * When the current channel already reports ready, the switch keeps posExists unchanged.
     * Otherwise posExists is cleared so the Bluetooth channel is opened on demand.
     */
    private void initBluetoothMode() {
        if (posConnection != null && getBluetoothState()) {
            posConnection = null;
            posConnection = BluetoothPosChannel.getInstance();
            return;
        }

        posConnection = BluetoothPosChannel.getInstance();
        setPosExistFlag(false);
    }

    /**
     * Get qpos information.
     */
    public void getQposInfo() {
        // Asynchronous. doBusiness posts message 30006, whose worker sends the device-info command
        // and delivers onQposInfoResult or an error.
        if (!checkPosReady()) {
            return;
        }
        doBusiness(BusinessType.BusinessMode_GET_POS_INFO);

    }

    /**
     * Blocking call on the caller's thread. It sends the same request data as getFingerInfo and
     * returns the text between the labels "OEM S/N:" and "OEM P/N:", the first label included, or
     * null on failure.
     */
    public String getSerialNumber() {
        return getModuleAndSerial("0501002F", 20, 1);
    }

    /**
     * Get module number.
     */
    public String getModuleNumber() {
        // Blocking call like getSerialNumber, but it returns the text from "Product Name:" up to
        // "Board", label included.
        return getModuleAndSerial("0501002F", 20, 2);
    }

    /**
     * @hide
     */
    public boolean getBluetoothState() {
        // Reports isDeviceReady of whatever channel is active, Bluetooth or USB, and false when
        // there is no channel.
        AppLog.trace("DspFingerPrint getBluetoothState");
        if (posConnection != null) {

            boolean f = posConnection.isDeviceReady();
            AppLog.trace("getBluetoothState ======== " + f);
            return f;
        } else {
            return false;
        }
    }

    public static String getSDKVersion() {
        return sdkVersion;
    }

    /**
     * @hide
     */
    public boolean isSetVolumeFlag() {
        return volumeFlag;
    }

    /**
     * Sets whether {@link #setVolume(Context)} changes the volume.
     */
    public void setVolumeFlag(boolean volumeFlag) {
        this.volumeFlag = volumeFlag;
    }

    protected void onRequestDeviceScanFinished() {
        handler.post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    protected void onDeviceFound(final BluetoothDevice device) {
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Scan Bluetooth server through application context
     *
     * @param context
     * @param scanTime
     *            scan time
     * @return start scan or not
     */
    public boolean scanQPos2Mode(Context context, long scanTime) {
        // Stores the context, creates the scanner once and stops any scan in progress before
        // starting a new one. It returns true without checking whether the scan started.
        this.context = context;
        if ((scanner == null) && (instance != null)) {
            scanner = BluetoothScanner.getInstance(instance);
        }
        scanner.stopScan();
        scanner.startScan(context, scanTime);
        return true;
    }

    /**
     * @hide get the ongoing state of scanning
     */

    public boolean getScanStatus() {
        // Needs an earlier scanQPos2Mode call, because scanner is created only there.
        return scanner.isScanning();
    }

    /**
     * Returns false only when no scan was ever started, since the scanner is created lazily.
     */
    private boolean stopScan() {
        if (scanner != null) {
            scanner.stopScan();
            return true;
        } else {
            return false;
        }
    }

    /**
     * stop scan
     */
    public boolean stopScanQPos2Mode() {
        return stopScan();
    }

    /**
     * get device list after scan
     *
     * @return bluetoothDevice list
     */
    public List<BluetoothDevice> getDeviceList() {
        // Also caches the list in deviceList. Like getScanStatus, it needs a scanner from
        // scanQPos2Mode.
        deviceList = scanner.getDeviceList();
        return deviceList;
    }

    /**
     * Sets the volume to maximum unless disabled with
     * {@link #setVolumeFlag(boolean) setVolumeFlag(false)}.
     */
    public void setVolume(Context context) {
        // With the volume flag off this returns without change. Otherwise SdkUtils sets the
        // maximum volume.
        if (!isSetVolumeFlag()) {
            return;
        }
        SdkUtils.setMaxVolume();
    }

    /**
     * @hide
     */
    protected boolean isTradeInProgress() {
        return tradeInProgress;
    }

    /**
     * @hide
     */
    protected void setTradeInProgress(boolean f) {
        AppLog.trace("setTradeFlag;;;;;;;;;;;;;;;;;; " + f);
        this.tradeInProgress = f;
    }

    /**
     * Every code except DEVICE_BUSY first runs disConnect2, which clears the busy flag and may
     * close the channel. The handler must be non-null, which checkPosReady ensures for requests
     * that pass through it.
     */
    protected void onError(final Error errorState) {
        if (errorState != Error.DEVICE_BUSY) {
            disConnect2("onError");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(errorState);
                }
            }
        });
    }

    /**
     * set if disconnect automatically after an action finish
     *
     * @param isAuto
     *            true if disconnect automatically,false otherwise
     */
    public void setAutomaticDisconnect(boolean isAuto) {
        // Read by disConnect2 at each call, so a change takes effect at the next disconnect,
        // including the ones inside callbacks.
        automaticDisconnect = isAuto;
    }

    /**
     * close device automatically
     */
    public void closeDevice() {
        // Leaves automaticDisconnect set to true afterwards, so later operations also close the
        // channel when they finish.
        automaticDisconnect = true;
        disConnect2("closeDevice");
    }

    /**
     * @hide
     */
    public void setPosExistFlag(boolean f) {
        posExists = f;
    }

    /**
     * @hide
     */
    protected void disConnect2(String comStr) {
        // Moves connectionState through DISCONNECTING to DISCONNECTED so that waiters in
        // checkPosReady and doBusiness can proceed. An exception from close is swallowed, which
        // lets the flag resets below run in every case.
        AppLog.trace("<<<<<<<<<<<<disConnect start: " + comStr);
        connectionState = ConnectState.DISCONNECTING;
        try {
            if ((posConnection != null) && (automaticDisconnect)) {
                posConnection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Amount and busy flags are reset even when the channel stays open because
        // automaticDisconnect is off.
        maxAmountEntered = false;
        setTradeInProgress(false);

        AppLog.trace("disConnect end>>>>>>>>>>>");
        connectionState = ConnectState.DISCONNECTED;
    }

    /**
     * @hide
     */
    public boolean connectBluetoothDevice(boolean isAutoRequestSync, int intervalTime, String bluetoothAddress) {
        return connectBluetoothAddress(isAutoRequestSync, intervalTime, bluetoothAddress);
    }


    /**
     * @hide
     */
    protected void onRequestSetAmount() {
        // doKeyboardTrade calls this and then blocks its worker thread until the listener answers
        // with setAmount.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRequestSetAmount();
                }
            }
        });
    }

    /**
     * @hide
     */

    protected void onRequestQposDisconnected() {
        // A trade in progress is ended first. posExists is always cleared, and when no handler
        // exists yet the method stops there without posting.
        AppLog.trace("onRequestQposDisconnected");
        if (isTradeInProgress()) {

            disConnect2("onRequestQposDisconnected");
            setTradeInProgress(false);
        }

        setPosExistFlag(false);
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i("POS_SDK", ">>>>>>>DspFingerPrintListener is null");
                }
            }
        });
    }

    /**
     * Refuses with DEVICE_BUSY while busy. Only Bluetooth channel types are accepted, and others
     * report UNKNOWN. A null or empty address still goes to connect but returns false, which
     * disconnectBT relies on. A non-empty address is remembered, connect is skipped when the
     * channel already holds that same address, and the channel is then opened once.
     */
    private boolean connectBluetoothAddress(boolean isAutoRequestSync, int intervalTime, final String blueToothAddress) {
        AppLog.trace("DspFingerPrint connectBT blueToothAddress: " + blueToothAddress);
        if (posConnection == null) {
            return false;
        }
        if (isTradeInProgress()) {
            onError(Error.DEVICE_BUSY);
            return false;
        }


        // intervalTime is used as the channel's retry count, not as a time.
        posConnection.setAutoRetry(isAutoRequestSync);
        posConnection.setRetryCount(intervalTime);
        if (posConnection instanceof VPosBluetooth || posConnection instanceof VPosBluetoothPlus
                || posConnection instanceof BluetoothPosChannel) {
            // A new address is connected only when it differs from the channel's current one or
            // when the channel has none, so reconnecting to the same device does not reissue
            // connect.
            if (blueToothAddress != null && !"".equals(blueToothAddress)) {
                bluetoothAddress = blueToothAddress;
                if (posConnection.getDeviceAddress() != null && !posConnection.getDeviceAddress().equals("")) {
                    if (!blueToothAddress.equals(posConnection.getDeviceAddress())) {
                        AppLog.info(">>>>>>>>>>>>>two buletooth");
                        posConnection.connect(blueToothAddress);
                    }
                } else {
                    AppLog.info("++++++++++++++++++++++++++");
                    posConnection.connect(blueToothAddress);
                }
            } else {
                posConnection.connect(blueToothAddress);
                return false;
            }
        } else {
            AppLog.debug("connectBT: is not VPosBluetooth");
            onError(Error.UNKNOWN);
            setTradeInProgress(false);
            return false;

        }

        // Marks the instance busy while the channel opens so that a concurrent request is refused
        // with DEVICE_BUSY.
        setTradeInProgress(true);

        return finishBluetoothConnect();

    }


    /**
     * Tries openDevice once through ensureConnected and clears the busy flag whether or not the
     * open worked. Only success sets posExists. An exception is reported as UNKNOWN and gives
     * false.
     */
    private boolean finishBluetoothConnect() {
        {
            boolean rt = false;
            try {
                rt = ensureConnected(1);
                AppLog.trace("connect bluetooth end");
                setTradeInProgress(false);

                if (rt) {
                    setPosExistFlag(true);
                    return rt;
                }

            } catch (Exception e) {
                onError(Error.UNKNOWN);
            }

            return false;
        }

    }

    /**
     * Disconnects before posting, so the listener sees the result after the channel may already be
     * closed and the busy flag is clear.
     */
    protected void onLcdShowCustomDisplay(final boolean isSuccess) {
        disConnect2("onLcdShowCustomDisplay");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLcdShowCustomDisplay(isSuccess);
                }
            }
        });
    }

    /**
     * fingerprint is null when the reply's result code was not zero, and an empty table when the
     * reply held none of the three tags.
     */
    protected void onFingerPrintTranmis(final Hashtable<String, String> fingerprint) {
        disConnect2("onFingerPrintTranmis");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFingerPrintTranmis(fingerprint);
                }
            }
        });
    }

    protected void onFingerEnrollPrintTransmit(final String responseObject) {
        disConnect2("onFingerErollPrintTranmis");

        handler.post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    protected void onFingerPenetrate(final String outString) {
        disConnect2("onFingerPenetrate");

        handler.post(new Runnable() {

            @Override
            public void run() {
            }
        });
    }



    /**
     * Disconnects, then posts the device-info table built by parseDeviceInfo.
     */
    protected void onQposInfoResult(final Hashtable<String, String> posInfoData) {
        disConnect2("onQposInfoResult");

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onQposInfoResult(posInfoData);
                }
            }
        });
    }



    /**
     * @hide
     */
    protected void onRequestQposConnected() {

        // Marks the device present, runs disConnect2 and then sleeps 500 ms on the caller's thread
        // before posting. With no handler it returns after the sleep.
        AppLog.trace("onRequestQposConnected");
        setPosExistFlag(true);
        disConnect2("onRequestQposConnected");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
                }
            }
        });
    }

    /**
     * @hide
     */
    protected void onRequestNoQposDetected() {
        // Also calls connect with an empty address on the channel, so posConnection must be
        // non-null. A trade in progress is ended before posExists is cleared.
        AppLog.trace("onRequestNoQposDetected");
        if (instance == null) {
            return;
        }
        if (isTradeInProgress()) {
            disConnect2("onRequestNoQposDetected");
            setTradeInProgress(false);
        }
        posConnection.connect("");
        setPosExistFlag(false);
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {

                    listener.onRequestNoQposDetected();
                } else {
                    Log.i("POS_SDK", ">>>>>>>QPOSServiceListener is null");
                }
            }
        });
    }

    /**
     * Calls openDevice up to retry times and stops at the first success. A null channel ends the
     * loop at once with false, and an exception counts as failure. Every caller passes 1, so
     * openDevice runs at most once. On failure the listener hears onRequestNoQposDetected and the
     * busy flag is cleared, except in the case noted below.
     */
    private boolean ensureConnected(int retry) {
        boolean openStatus = false;
        try {
            for (int i = 0; i < retry; i++) {
                if (posConnection != null) {
                    openStatus = posConnection.openDevice();
                    if (!openStatus) {
                        continue;
                    }
                }
                break;
            }
        } catch (Exception e) {
            AppLog.trace("open exception");
            e.printStackTrace();
            openStatus = false;
        }
        if (!openStatus) {
            // a serial channel that is not open yet keeps retrying on its own
            if (!((posConnection instanceof SerialPosChannel) && !((SerialPosChannel) posConnection).isOpen()
                    && posConnection.isAutoRetry())) {
                onRequestNoQposDetected();
                AppLog.trace("bollean open false");
                setTradeInProgress(openStatus);
            }
        }
        return openStatus;
    }

    private String getCustomDisplayText() {
        return this.customDisplayText;
    }

    private void setCustomDisplayText(String customDisplayText) {
        this.customDisplayText = customDisplayText;
    }

    /**
     * Runs on the worker thread for message 30017. A failed open has already been reported by
     * ensureConnected.
     */
    private void doLcdShowCustomDisplay() {
        if (!ensureConnected(1)) {
            return;
        }

        showLcdAndWait(posConnection);
    }

    /**
     * @hide
     */
    public void clearBluetoothBuffer() {
        // Does nothing when no scan was ever started.
        if (scanner != null) {
            scanner.clearBuffer();
        }
    }


    /**
     * Asynchronous module-info request with fixed request data. The worker runs
     * parseFingerPrintInfo, and the result arrives through onFingerPrintTranmis.
     */
    public void getFingerInfo(int timeout) {
        getFingerTrasmission("0501002F", timeout);
    }


    /**
     * Turns the sequence counter into its hex byte. Values 0 to 15 are padded to two digits, and
     * 17, 19 and 27 (bytes 11, 13 and 1B) come out already escaped, matching the escape rules in
     * buildFrame. The counter is taken modulo 256, so it always gives a single byte.
     */
    private String toHexCode(int data) {
        // Masking keeps only the low byte, e.g. a counter of 300 becomes 44 and is returned as
        // "2c".
        data = data & 0xFF;
        if (data == 256) {
            return "";
        } else if ((data >= 0) && (data < 16)) {
            // Integer.toHexString gives lowercase digits, so 10 becomes "0a" and 171 becomes "ab".
            return "0" + Integer.toHexString(data);
        }
        if (data == 17) {
            return "1B12";
        } else if (data == 27) {
            return "1B1B";
        } else if (data == 19) {
            return "1B14";
        } else {
            return Integer.toHexString(data);
        }
    }


    /**
     * Undoes the frame escaping one byte pair at a time: 1B1B becomes 1B, 1B12 becomes 11 and 1B14
     * becomes 13. For example "011B1202" becomes "011102". Input must have an even length. A 1B in
     * the last pair, or a 1B before any other byte, is left as it is.
     */
    public static String getOriData(final String data) {

        String indata = data;
        int len = indata.length();
        StringBuilder str = new StringBuilder();
        str.append(indata);
        for (int i = 0; i < len; i += 2) {
            String pair = str.substring(i, i + 2);
            if (pair.equals("1B") && (i + 2 != len)) {
                if (str.substring(i + 2, i + 4).equals("1B")) {
                    // After a pair is collapsed, len shrinks by 2 and the next step lands on the
                    // byte after the escape. For example "1B1B1B12" becomes "1B1B12", then "1B11".
                    str.replace(i, i + 2, "1B");
                    str.replace(i + 2, i + 4, "");
                    len = len - 2;
                    AppLog.debug("1B1B->1B======" + i);
                } else if (str.substring(i + 2, i + 4).equals("12")) {
                    str.replace(i, i + 2, "11");
                    str.replace(i + 2, i + 4, "");
                    len = len - 2;
                    AppLog.debug("1B12->11======" + i);
                } else if (str.substring(i + 2, i + 4).equals("14")) {
                    str.replace(i, i + 2, "13");
                    str.replace(i + 2, i + 4, "");
                    len = len - 2;
                    AppLog.debug("1B14->13======" + i);
                }
            }
        }
        return str.toString();
    }

    /**
     * Builds one frame: the toHexCode sequence byte, the escaped payload, the CRC as four
     * lowercase hex digits with its bytes swapped, and 1B03. The payload must be even-length hex.
     * The CRC is taken over the unescaped bytes, and the sequence byte and CRC are not escaped by
     * the loop. For example, counter 5 and payload "0111" give "05011B12" followed by the CRC and
     * "1B03".
     */
    private String buildFrame(String payload) {
        StringBuilder frameBuilder = new StringBuilder();
        String head = toHexCode(serialCounter);
        String data = payload.toUpperCase();
        AppLog.trace("data====" + data);
        int crc = crc16(ByteUtils.hexToBytes(data), data.length() / 2);
        AppLog.trace("crc===:" + crc);
        // Swaps the two CRC bytes, e.g. 0xABCD becomes 0xCDAB and is written as "cdab".
        int swappedCrc = ((crc & 0x00FF) << 8) | (crc >> 8);
        String dataCrc = String.format("%04x", swappedCrc);
        AppLog.debug("dataC: " + dataCrc);

        frameBuilder.append(data);

        int len = frameBuilder.length();
        AppLog.debug("len==" + len);
        // escape 11, 13 and 1B bytes with a 1B prefix
        for (int i = 0; i < len; i += 2) {
            String pair = frameBuilder.substring(i, i + 2);
            if (pair.equals("11")) {
                // len grows with each inserted pair so the loop still reaches the end, and i += 2
                // below steps over the inserted byte so that, for example, the 1B added for a 1B
                // byte is not escaped again.
                len += 2;
                frameBuilder.replace(i, i + 2, "1B");
                frameBuilder.insert(i + 2, "12");
                i += 2;
                bufChangeCount++;
                AppLog.info("11->1B12===" + bufChangeCount);
            } else if (pair.equals("13")) {
                len += 2;
                frameBuilder.replace(i, i + 2, "1B");
                frameBuilder.insert(i + 2, "14");
                i += 2;
                bufChangeCount++;
                AppLog.info("13->1B14======" + bufChangeCount);
            } else if (pair.toUpperCase().equals("1B")) {
                len += 2;
                frameBuilder.replace(i, i + 2, "1B");
                frameBuilder.insert(i + 2, "1B");
                i += 2;
                bufChangeCount++;
                AppLog.info("1B->1B1B======" + bufChangeCount);
            }
        }
        AppLog.info("bufChange+++" + bufChangeCount);

        data = frameBuilder.toString();
        AppLog.debug("data s: " + data);
        // The trailer is added after escaping, so it is sent as a bare 1B03.
        data = head + data + dataCrc + "1B03";
        // Advances once per frame. A request that sends several chunks uses several numbers, while
        // the failure paths step back by one.
        serialCounter++;

        AppLog.debug("data e: " + data + " ===aSerial: " + serialCounter);
        return data;
    }

    /**
     * send finger data to pos and return the data information request
     *
     * @param data
     * @return
     */
    public synchronized String FingerTrasmission(String data, int timeout) {
        // Synchronized and blocking on the caller's thread. doFingerTransmission returns the
        // reassembled payload, or null with tradeFailed set, after reporting any error through
        // onError. The loop then ends with the payload or, on failure, with null and serialCounter
        // stepped back.
        responseData = "";
        tradeFailed = false;
        String responseStr = null;
        if (!checkPosReady()) {
            return responseStr;
        }
        if (!ensureConnected(1)) {
            return responseStr;
        }
        this.timeout = timeout;
        setDoTradeMode(DoTradeMode.COMMON);

        // Runs on the caller's thread, so the result is returned directly rather than posted.
        responseData = doFingerTransmission(data, timeout);

        while (true) {
            if (tradeFailed) {
                serialCounter--;
                break;
            }
            if (responseData != null) {
                AppLog.debug("return per====" + responseData);
                responseStr = responseData;
                // A successful transfer disconnects here, because no callback does it on this
                // path.
                disConnect2("FingerTrasmission");
                break;
            }
        }
        return responseStr;
    }

    /**
     * 触发透传
     * @param data
     * @param timeout
     * @return
     */
    public synchronized String FingerPenetrate(String data, int timeout) {
        // Same flow as FingerTrasmission but through doFingerPenetrate, and it does not store
        // timeout in the field.
        responseData = "";
        tradeFailed = false;
        AppLog.debug("触发透传");
        String responseStr = null;
        if (!checkPosReady()) {
            return responseStr;
        }
        if (!ensureConnected(1)) {
            return responseStr;
        }
        setDoTradeMode(DoTradeMode.COMMON);

        responseData = doFingerPenetrate(data, timeout);
        while (true) {
            if (tradeFailed) {
                serialCounter--;
                break;
            }
            if (responseData != null) {
                AppLog.debug("return per====" + responseData);
                responseStr = responseData;
                disConnect2("onFingerPenetrate");
                break;
            }
        }
        return responseStr;

    }

    /**
     * Skips checkPosReady, so the handler and listener must already be set. It saves the request
     * in the shared fields for the worker thread, and doBusiness then posts 30064, which runs
     * parseFingerPrintInfo.
     */
    public void getFingerTrasmission(String data, int timeout) {
        if (!ensureConnected(1)) {
            return;
        }
        this.data = data;
        AppLog.info("-----1----" + data);
        this.timeout = timeout;
        doBusiness(BusinessType.Business_GetDspFingerPrint_Info);

    }

    /**
     * 获取设备序列号或型号
     */
    public synchronized String getModuleAndSerial(String data, int timeout, int serOrMod) {
        // Unlike the other public requests this skips checkPosReady and runs on the calling
        // thread, blocking until the reply arrives or the wait ends. Synchronized, so it never
        // interleaves its frames with FingerTrasmission or FingerPenetrate.
        String ret = null;
        if (!ensureConnected(1)) {
            return ret;
        }
        this.data = data;
        this.timeout = timeout;
        // serOrMod 1 returns the serial text, 2 the module text, and any other value gives null.
        ret = getSerialAndModule(data, timeout, serOrMod);
        return ret;
    }


    /**
     * Sends one framed request as command 0x41/0xA0. Below 512 characters, one command carries
     * "FF" plus the data. Otherwise 512-character pieces go out with a one-byte index, and the
     * rest is sent last behind "FF0000". For example 1100 characters give piece 00 (0 to 512),
     * piece 01 (512 to 1024) and a final 76 characters. Exactly 512 characters skip the loop and
     * go out as one "FF0000" command. Only the last reply is returned.
     */
    private PosResponse sendSegmented(String smData, int timeoutSend) {
        offset = 0;
        segmentIndex = 0;
        PosResponse result;
        if (smData.length() >= 512) {
            while (!(offset > smData.length())) {
                if (smData.length() - offset > 512) {
                    AppLog.debug("begin sc");
                    String piece = smData.substring(offset, offset + 512);
                    String indexHex = Integer.toHexString(segmentIndex);
                    if (indexHex.length() < 2) {
                        indexHex = "0" + indexHex;
                        // Only single-digit indexes 1 to 15 get the extra "0000" after the index
                        // byte. Index 0 and indexes from 16 up are sent without it.
                        if (!indexHex.equals("00")) {
                            piece = "0000" + piece;
                        }
                    }
                    PosCommand command = new PosCommand(0x41, 0xA0, timeoutSend + 10, ByteUtils.hexToBytes(indexHex + piece));
                    AppLog.logIo("w: " + ByteUtils.byteArray2Hex(command.getBytes()));
                    posConnection.sendCommand(command);
                    // Replies to intermediate pieces are logged but not checked, and each
                    // intermediate wait allows timeoutSend plus 15, against plus 5 for the final
                    // reply.
                    PosResponse pieceReply = posConnection.receiveCommandWaitResult2(timeoutSend + 10 + 5);
                    if (pieceReply != null) {
                        AppLog.logIo("r: " + ByteUtils.byteArray2Hex(pieceReply.getRawData()));
                    } else {
                        AppLog.logIo("r: null");
                    }
                    offset += 512;
                    segmentIndex++;
                    AppLog.debug("next sc");
                    // A 100 ms pause separates consecutive pieces.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            String lastData = smData.substring(offset, smData.length());
            PosCommand command = new PosCommand(0x41, 0xA0, timeoutSend + 10, ByteUtils.hexToBytes("FF0000" + lastData));
            AppLog.logIo("w: " + ByteUtils.byteArray2Hex(command.getBytes()));
            posConnection.sendCommand(command);
            result = posConnection.receiveCommandWaitResult2(timeoutSend + 5);
            if (result != null) {
                AppLog.logIo("r: " + ByteUtils.byteArray2Hex(result.getRawData()));
            } else {
                AppLog.logIo("r: null");
            }
        } else {
            PosCommand command = new PosCommand(0x41, 0xA0, timeoutSend + 10, ByteUtils.hexToBytes("FF" + smData));
            AppLog.logIo("w: " + ByteUtils.byteArray2Hex(command.getBytes()));
            posConnection.sendCommand(command);
            result = posConnection.receiveCommandWaitResult2(timeoutSend + 5);
            if (result != null) {
                AppLog.logIo("r: " + ByteUtils.byteArray2Hex(result.getRawData()));
            } else {
                AppLog.logIo("r: null");
            }
        }
        return result;
    }


    /**
     * Splits data into 2048-character chunks, each framed on its own by buildFrame with its own
     * sequence byte and CRC. The prefix is 00000261 for a single chunk, 00000241 for the first of
     * several, 00000201 for middle chunks and 00000221 for the last. For example 5000 characters
     * go out as 0241 (0 to 2048), 0201 (2048 to 4096) and 0221 (904 characters), while exactly
     * 2048 characters go out as one 0261 chunk.
     */
    private PosResponse sendChunkedData(DeviceCommunicator connection, String data, int timeout) {
        PosResponse result;

        int bufferSize = 2048;
        if (data.length() > bufferSize) {
            int offset = 0;
            while ((offset <= data.length()) && (data.length() - offset > bufferSize)) {
                String chunk = data.substring(offset, offset + bufferSize);
                PosResponse reply;
                if (offset == 0) {
                    reply = sendSegmented("00000241" + buildFrame(chunk), timeout);
                } else {
                    reply = sendSegmented("00000201" + buildFrame(chunk), timeout);
                }
                // A missing reply to any chunk but the last returns null without reporting. A B5
                // result code reports RC_DIFFERENT, which also disconnects.
                if (reply == null) {
                    return null;
                }
                if (ByteUtils.toInt(new byte[]{reply.getResultCode()}) == 0xB5) {
                    onError(Error.RC_DIFFERENT);
                    return null;
                }
                offset += bufferSize;
                if (ByteUtils.toInt(new byte[]{reply.getResultCode()}) != 0xAD) {
                    AppLog.info("bufPac+++" + offset);
                }
            }
            String lastData = data.substring(offset, data.length());
            result = sendSegmented("00000221" + buildFrame(lastData), timeout);


        } else {

            result = sendSegmented("00000261" + buildFrame(data), timeout);

        }
        return result;
    }

    private static int tlvValueLength(String hex, int lengthStart) {
        // A tag that indexOfTag did not find gives lengthStart 1, which this rejects, as it does a
        // length field cut off by the end of the text.
        if (lengthStart < 2 || lengthStart + 4 > hex.length()) {
            return -1;
        }
        // Reads the four hex characters after the tag through ByteUtils.swapHexBytes as a byte
        // count and doubles it to a character count, e.g. a count of 5 gives 10. The value must
        // fit in the text that follows, or -1 is returned.
        int length = Integer.parseInt(ByteUtils.swapHexBytes(hex.substring(lengthStart, lengthStart + 4)), 16) * 2;
        if (length < 0 || length > hex.length() - (lengthStart + 4)) {
            return -1;
        }
        return length;
    }

    /**
     * Finds a one-byte tag in a hex string at a byte boundary, or returns -1.
     */
    private static int indexOfTag(String hex, String tag) {
        // Skips matches at odd offsets, which would straddle two bytes. In "129029", for instance,
        // the match at offset 1 is skipped and 4 is returned.
        int index = hex.indexOf(tag);
        while (index >= 0 && index % 2 != 0) {
            index = hex.indexOf(tag, index + 1);
        }
        return index;
    }

    /**
     * Walks length-prefixed fields from the start of the reply. At least requiredFields fields
     * must exist, each length must be non-negative and fit in the remaining bytes, and checking
     * stops after maxFields fields or at the end once the required ones are seen. For example, a
     * 5-byte reply holding a 1-byte and a 2-byte field fails when requiredFields is 8.
     */
    private static boolean lengthFieldsFit(PosResponse response, int requiredFields, int maxFields) {
        int total = response.length();
        int index = 0;
        int count = 0;
        while (count < maxFields && (index < total || count < requiredFields)) {
            if (index >= total) {
                return false;
            }
            int fieldLength = response.getByte(index++);
            if (fieldLength < 0 || fieldLength > total - index) {
                return false;
            }
            index += fieldLength;
            count++;
        }
        return true;
    }

    /**
     * Worker-thread handler for message 30064. It sends the request, checks the reply and reads
     * the TLV text into a table for onFingerPrintTranmis.
     */
    private void parseFingerPrintInfo(String dat, int timeout) {

        PosResponse result;

        result = sendChunkedData(posConnection, dat, timeout);

        AppLog.debug("uc: " + result);
        // A null result with the trade flag already cleared means sendChunkedData has reported
        // RC_DIFFERENT and disconnected.
        if (result == null && !isTradeInProgress()) {
            return;
        }

        // A null reply is reported by checkResponse as TIMEOUT when a device is known. Other
        // rejected command ids get their own error.
        if (!checkResponse(result)) {
            return;
        }
        // TLV fields: 29 product info, 2B sensor info, 2A software info
        Hashtable<String, String> fingerPrintData = new Hashtable<>();
        String OriSData = ByteUtils.byteArray2Hex(result.subBytes(0, result.length()));
        // Tags are found at byte boundaries in the hex text, and each later tag is searched for only
        // after the previous value. Once any of the three tags is present, all three must parse;
        // otherwise the listener gets UNKNOWN and no result.
        if (OriSData.contains("29") || OriSData.contains("2B") || OriSData.contains("2A"))
        {
            int indexProductProTLV = indexOfTag(OriSData, "29");
            int startIndexProductProLenth = indexProductProTLV + 2;
            int endIndexProductProLenth = startIndexProductProLenth + 4;
            int inProductProLenth = tlvValueLength(OriSData, startIndexProductProLenth);  //获取产品信息的长度
            if (inProductProLenth < 0) {
                onError(Error.UNKNOWN);
                return;
            }
            // The value starts right after the tag byte and its four-character length, e.g. with
            // tag 29 at offset 0 the value starts at offset 6. It is converted from hex to ASCII.
            String productProStr = ByteUtils.hexToAscii(OriSData.substring(endIndexProductProLenth, endIndexProductProLenth + inProductProLenth));


            // The next tag is searched for only in the text after this value, so the three tags
            // must appear in the order 29, 2B, 2A.
            String afterProduct = OriSData.substring(endIndexProductProLenth + inProductProLenth);
            int indexProductProTLV2 = indexOfTag(afterProduct, "2B");
            int startIndexProductProLenth2 = indexProductProTLV2 + 2;
            int endIndexProductProLenth2 = startIndexProductProLenth2 + 4;
            int inProductProLenth2 = tlvValueLength(afterProduct, startIndexProductProLenth2);  //获取传感器信息的长度
            if (inProductProLenth2 < 0) {
                onError(Error.UNKNOWN);
                return;
            }
            String sensorProStr = ByteUtils.hexToAscii(afterProduct.substring(endIndexProductProLenth2, endIndexProductProLenth2 + inProductProLenth2));


            String afterSensor = afterProduct.substring(endIndexProductProLenth2 + inProductProLenth2);
            int indexProductProTLV3 = indexOfTag(afterSensor, "2A");
            int startIndexProductProLenth3 = indexProductProTLV3 + 2;
            int endIndexProductProLenth3 = startIndexProductProLenth3 + 4;
            int inProductProLenth3 = tlvValueLength(afterSensor, startIndexProductProLenth3);  //获取软件信息的长度
            if (inProductProLenth3 < 0) {
                onError(Error.UNKNOWN);
                return;
            }
            String softwareProStr = ByteUtils.hexToAscii(afterSensor.substring(endIndexProductProLenth3, endIndexProductProLenth3 + inProductProLenth3));

            fingerPrintData.put("productPro", productProStr);
            fingerPrintData.put("sensorPro", sensorProStr);
            fingerPrintData.put("softwarePro", softwareProStr);
        }
        // The result code alone decides whether the listener gets the table, which may be empty
        // when no tag was present, or null.
        if (result.getResultCode() == 0x00) {
            onFingerPrintTranmis(fingerPrintData);

        } else {
            onFingerPrintTranmis(null);

        }

    }


    /**
     * Blocking version of the module-info parse, run on the caller's thread. A TLV parse failure
     * disconnects, steps serialCounter back and returns null without any onError call.
     */
    private String getSerialAndModule(String dat, int timeout, int flag) {
        PosResponse result;
        String ret = null;
        result = sendChunkedData(posConnection, dat, timeout);

        AppLog.debug("uc: " + result);
        if (!checkResponse(result)) {
            return ret;
        }
        Hashtable<String, String> fingerPrintData = new Hashtable<>();
        String OriSData = ByteUtils.byteArray2Hex(result.subBytes(0, result.length()));

        // the product info text holds "Product Name: ... Board" and "OEM S/N: ... OEM P/N:"
        String serialNumberStr = "";
        String moudleNumberStr = "";
        if (OriSData.contains("29") || OriSData.contains("2B") || OriSData.contains("2A"))
        {
            int indexProductProTLV = indexOfTag(OriSData, "29");
            int startIndexProductProLenth = indexProductProTLV + 2;
            int endIndexProductProLenth = startIndexProductProLenth + 4;
            int inProductProLenth = tlvValueLength(OriSData, startIndexProductProLenth);  //获取产品信息的长度
            if (inProductProLenth < 0) {
                disConnect2("doGetSerialAndModuleInfo");
                serialCounter--;
                return ret;
            }
            String productProStr = ByteUtils.hexToAscii(OriSData.substring(endIndexProductProLenth, endIndexProductProLenth + inProductProLenth));


            String afterProduct = OriSData.substring(endIndexProductProLenth + inProductProLenth);
            int indexProductProTLV2 = indexOfTag(afterProduct, "2B");
            int startIndexProductProLenth2 = indexProductProTLV2 + 2;
            int endIndexProductProLenth2 = startIndexProductProLenth2 + 4;
            int inProductProLenth2 = tlvValueLength(afterProduct, startIndexProductProLenth2);  //获取传感器信息的长度
            if (inProductProLenth2 < 0) {
                disConnect2("doGetSerialAndModuleInfo");
                serialCounter--;
                return ret;
            }
            String sensorProStr = ByteUtils.hexToAscii(afterProduct.substring(endIndexProductProLenth2, endIndexProductProLenth2 + inProductProLenth2));


            String afterSensor = afterProduct.substring(endIndexProductProLenth2 + inProductProLenth2);
            int indexProductProTLV3 = indexOfTag(afterSensor, "2A");
            int startIndexProductProLenth3 = indexProductProTLV3 + 2;
            int endIndexProductProLenth3 = startIndexProductProLenth3 + 4;
            int inProductProLenth3 = tlvValueLength(afterSensor, startIndexProductProLenth3);  //获取软件信息的长度
            if (inProductProLenth3 < 0) {
                disConnect2("doGetSerialAndModuleInfo");
                serialCounter--;
                return ret;
            }
            String softwareProStr = ByteUtils.hexToAscii(afterSensor.substring(endIndexProductProLenth3, endIndexProductProLenth3 + inProductProLenth3));
            AppLog.trace("sensorPro:" + sensorProStr);

            // The labels are searched in the product text, and each slice keeps its starting
            // label. For example "Product Name: A Board OEM S/N: 7 OEM P/N: 9" gives module
            // "Product Name: A " and serial "OEM S/N: 7 ". A missing or misordered label leaves
            // that value empty.
            int indexProductNameS = productProStr.indexOf("Product Name:");
            int indexProductNameE = productProStr.indexOf("Board");
            int indexSerialNumberS = productProStr.indexOf("OEM S/N:");
            int indexSerialNumberE = productProStr.indexOf("OEM P/N:");

            if (indexProductNameS >= 0 && indexProductNameE >= indexProductNameS) {
                moudleNumberStr = productProStr.substring(indexProductNameS, indexProductNameE);
            }
            if (indexSerialNumberS >= 0 && indexSerialNumberE >= indexSerialNumberS) {
                serialNumberStr = productProStr.substring(indexSerialNumberS, indexSerialNumberE);
            }
        }
        // A zero result code returns the chosen string and disconnects. Any other flag returns
        // null without disconnecting, and a nonzero code disconnects and returns null.
        if (result.getResultCode() == 0) {

            if (flag == 1) {
                disConnect2("doGetSerialAndModuleInfo");
                ret = serialNumberStr;
            } else if (flag == 2) {
                disConnect2("doGetSerialAndModuleInfo");
                ret = moudleNumberStr;
            } else {
                serialCounter--;
            }
        } else {
            disConnect2("doGetSerialAndModuleInfo");
            serialCounter--;
        }
        return ret;

    }

    public int getDataProgress() {
        return dataProgress;
    }

    /**
     * data send and receive
     *
     * @param dat
     * @return
     */
    private String doFingerTransmission(String dat, int timeout) {
        // Sends the request and rebuilds the reply payload from one or more frames. After
        // unescaping, characters 6 to 8 hold the frame type and the payload spans from character
        // 10 to 8 characters before the end. For example, a 30-character E1 frame yields its
        // characters 10 to 22. Result codes B5, FA, B6, B4 and FF are reported as errors, while
        // any other nonzero code only sets tradeFailed.
        String ret = null;

        PosResponse result;
        result = sendChunkedData(posConnection, dat, timeout);

        StringBuilder build = new StringBuilder();

        AppLog.debug("uc: " + result);
        if (result == null) {
            tradeFailed = true;
            return ret;
        }
        if (!checkResponse(result)) {
            tradeFailed = true;
            return ret;
        }

        // Unescaping comes first so that the fixed offsets below count real bytes.
        String OriSData = getOriData(ByteUtils.byteArray2Hex(result.subBytes(0, result.length())));

        if (result.getResultCode() == 0x00) {
            // E1 is a single frame; otherwise frames are fetched until the A1 frame arrives
            String payload = "";
            if (OriSData.substring(6, 8).equals("E1")) {
                payload = OriSData.substring(10, OriSData.length() - 8);
            } else {
                while (!OriSData.substring(6, 8).equals("A1")) {
                    AppLog.debug("receive=====:");
                    build.append(OriSData.substring(10, OriSData.length() - 8));
                    // Command 0x22 asks for the next frame. Each frame not typed A1 is appended at
                    // the top of the loop, and the A1 frame is appended once just before the loop
                    // ends.
                    PosCommand nextCommand = new PosCommand(0x22, 0x00, 0x00, 0x0f);
                    posConnection.sendCommand(nextCommand);
                    PosResponse nextReply = posConnection.receiveCommandWaitResult2(10);
                    if (nextReply == null) {
                        // checkResponse is given null here so that it disconnects and reports
                        // TIMEOUT when that applies.
                        checkResponse(nextReply);
                        tradeFailed = true;
                        return ret;
                    }
                    OriSData = getOriData(ByteUtils.byteArray2Hex(nextReply.subBytes(0, nextReply.length())));
                    if (OriSData.substring(6, 8).equals("A1")) {
                        build.append(OriSData.substring(10, OriSData.length() - 8));
                    }
                    AppLog.trace("second:===" + OriSData);
                }
                payload = build.toString();
            }
            AppLog.trace("build====" + build.length());
            AppLog.debug("a:" + payload);
            ret = payload;
        } else {
            if (ByteUtils.toInt(new byte[]{result.getResultCode()}) == 0xB5) {
                onError(Error.RC_DIFFERENT);
            } else if (ByteUtils.toInt(new byte[]{result.getResultCode()}) == 0xFA) {
                AppLog.info("========fa");
                onError(Error.TIMEOUT);
            } else if (ByteUtils.toInt(new byte[]{result.getResultCode()}) == 0xB6) {
                onError(Error.TRANSMISSION_ERROR);
            } else if (ByteUtils.toInt(new byte[]{result.getResultCode()}) == 0xB4) {
                onError(Error.RC_SAME);
            } else if (ByteUtils.toInt(new byte[]{result.getResultCode()}) == 0xFF) {
                onError(Error.ILVERR_ERROR);
            }
            tradeFailed = true;
        }
        return ret;
    }

    private static SecretKeySpec buildAesKey(String key) throws Exception {
        byte[] keyBytes = ByteUtils.hexToBytes(key);
        byte[] keyBytes16 = new byte[16];
        int i = 0;
        while (i < keyBytes.length && i < keyBytes16.length) {
            keyBytes16[i] = keyBytes[i];
            i++;
        }
        return new SecretKeySpec(keyBytes16, "AES");
    }

    public static byte[] encrypt(String data, String key) throws Exception {
        return null;
    }


    /**
     * 解密
     *
     * @param cryptograph
     * @return
     * @throws Exception
     */
    public static String decrypt(final byte[] cryptograph, final String key) throws Exception {
        return null;
    }

    /**
     * Converts bytes to an uppercase hex string.
     *
     * @param bytes
     * @return
     */
    public static String byteArray2Hex(byte[] bytes) {
        // Returns null for null input. Masking with 0xF0 and 0x0F keeps negative bytes in range,
        // e.g. {0x0A, (byte) 0xF3} gives "0AF3".
        if (bytes == null) {
            return null;
        }
        final char[] hexDigits = "0123456789ABCDEF".toCharArray();
        final StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (final byte b : bytes) {
            hex.append(hexDigits[(b & 0xF0) >> 4]).append(hexDigits[b & 0x0F]);
        }
        return hex.toString();
    }

    private void write(String msg) {
        if (msg == null) return;
        FileOutputStream fOut = null;
        BufferedWriter bufferWriter = null;
        try {
            fOut = context.openFileOutput("fingerMsg.txt", Context.MODE_APPEND);
            bufferWriter = new BufferedWriter(new OutputStreamWriter(fOut));
            bufferWriter.write(msg);
            Toast.makeText(context, "success", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bufferWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static final String hexDigits = "0123456789ABCDEF";

    /**
     * Same reassembly and error mapping as doFingerTransmission, but it clears tradeFailed itself
     * before sending.
     */
    private String doFingerPenetrate(String dat, int timeout) {
        tradeFailed = false;
        String ret = null;
        PosResponse result;
        StringBuilder build = new StringBuilder();
        result = sendChunkedData(posConnection, dat, timeout);
        if (result == null) {
            tradeFailed = true;
            return ret;
        }
        if (!checkResponse(result)) {
            tradeFailed = true;
            return ret;
        }
        // Offsets below count unescaped bytes, as in doFingerTransmission.
        String OriSData = getOriData(ByteUtils.byteArray2Hex(result.subBytes(0, result.length())));
        AppLog.debug("a===" + OriSData);
        if (result.getResultCode() == 0x00) {
            String payload = "";
            if (OriSData.substring(6, 8).equals("E1")) {
                payload = OriSData.substring(10, OriSData.length() - 8);
            } else {
                while (!OriSData.substring(6, 8).equals("A1")) {
                    build.append(OriSData.substring(10, OriSData.length() - 8));
                    PosCommand nextCommand = new PosCommand(0x22, 0x00, 0x00, 0x0f);
                    posConnection.sendCommand(nextCommand);
                    PosResponse nextReply = posConnection.receiveCommandWaitResult2(10);
                    if (nextReply == null) {
                        checkResponse(nextReply);
                        tradeFailed = true;
                        return ret;
                    }
                    OriSData = getOriData(ByteUtils.byteArray2Hex(nextReply.subBytes(0, nextReply.length())));

                    if (OriSData.substring(6, 8).equals("A1")) {
                        build.append(OriSData.substring(10, OriSData.length() - 8));
                    }
                    AppLog.trace("second:===" + OriSData);
                }
                payload = build.toString();
                AppLog.info("all++++++" + payload);
            }
            AppLog.trace("build====" + payload.length());
            ret = payload;
        } else {
            if (ByteUtils.toInt(new byte[]{result.getResultCode()}) == 0xB5) {
                onError(Error.RC_DIFFERENT);
            } else if (ByteUtils.toInt(new byte[]{result.getResultCode()}) == 0xFA) {
                onError(Error.TIMEOUT);
            } else if (ByteUtils.toInt(new byte[]{result.getResultCode()}) == 0xB6) {
                onError(Error.TRANSMISSION_ERROR);
            } else if (ByteUtils.toInt(new byte[]{result.getResultCode()}) == 0xB4) {
                onError(Error.RC_SAME);
            } else if (ByteUtils.toInt(new byte[]{result.getResultCode()}) == 0xFF) {
                onError(Error.ILVERR_ERROR);
            }
            tradeFailed = true;
        }
        return ret;
    }

    /**
     * Sends the stored display bytes as command 0x41/0x10 with displayTimeout and waits 5 for the
     * reply. On success the listener is told, and the worker thread then sleeps displayTimeout
     * seconds before clearing the busy flag. A rejected or missing reply is reported by
     * checkResponse.
     */
    private void showLcdAndWait(DeviceCommunicator communicator) {
        byte[] displayBytes = ByteUtils.hexToBytes(getCustomDisplayText());
        PosCommand command = new PosCommand(0x41, 0x10, displayTimeout, displayBytes);
        communicator.sendCommand(command);
        PosResponse result = communicator.receiveCommandWaitResult2(5);
        boolean isSuccess;
        isSuccess = checkResponse(result);
        if (isSuccess) {
            onLcdShowCustomDisplay(isSuccess);
            try {
                Thread.sleep(displayTimeout * 1000);
                tradeInProgress = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置要显示的文字信息
     *
     * @param lcdModeAlign
     * @param lcdDisplayText
     * @param flag           time
     */
    public void lcdShowCustomDisplay(final LcdModeAlign lcdModeAlign, final String lcdDisplayText,
                                     final int flag) {

        // lcdDisplayText must be hex digits, since the stored string is later converted by
        // ByteUtils.hexToBytes. For example, centered text "414243" is stored as "4041424300".
        if (!checkPosReady()) {
            return;
        }
        String mode = "00";
        if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNLEFT) {
            mode = "00";
        } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNRIGHT) {
            mode = "20";
        } else if (lcdModeAlign == LcdModeAlign.LCD_MODE_ALIGNCENTER) {
            mode = "40";
        }
        // Null or empty text stores an empty string with no alignment byte or terminator.
        if (lcdDisplayText == null || "".equals(lcdDisplayText)) {
            setCustomDisplayText("");
        } else {
            setCustomDisplayText(mode + lcdDisplayText + "00");
        }
        // flag is the display time in seconds, also slept by the worker in showLcdAndWait.
        displayTimeout = flag;
        doBusiness(BusinessType.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY);
    }


    /**
     * Checks the command id of a response and reports errors to the listener.
     */
    protected boolean checkResponse(PosResponse uc) {
        // Accepts replies whose command id is 36, 136, 65, 66, 67, 73, 137 or 82. Any other id
        // disconnects and is mapped to an error. 0x20 reports DEVICE_RESET yet still returns true,
        // and 0x26 disconnects without any report. The result is also written into the busy flag,
        // so an accepted reply keeps the operation marked busy.
        boolean resultFlag = false;
        AppLog.trace("============== checkCmdID: " + uc);
        if (uc == null) {
            AppLog.info("QPOSService checkCmdId disConnect() uc == null");
            disConnect2("checkCmdId disConnect() uc == null");
            // A missing reply counts as TIMEOUT only outside a reset and only when a device is
            // known to exist. This keeps the exit round trip in resetPosStatus silent.
            if ((tradeState != ResetState.RESETING) && (posExists)) {
                AppLog.trace("============== onError(Error.TIMEOUT);");
                onError(Error.TIMEOUT);
            }
        } else {
            AppLog.info("uc+++++++result==" + ByteUtils.toInt(new byte[]{uc.getResultCode()}));
            if ((uc.getCommandId() == 36) || (uc.getCommandId() == 136)) {
                resultFlag = true;
            } else if (uc.getCommandId() == 65) {
                if (uc.length() > 0) {
                    uc.getByte(0);
                }
                resultFlag = true;
            } else if ((uc.getCommandId() == 66) || (uc.getCommandId() == 67) || (uc.getCommandId() == 73)
                    || (uc.getCommandId() == 137) || (uc.getCommandId() == 82)) {
                resultFlag = true;
            } else {
                AppLog.info("QPOSService checkCmdId disConnect() 22");
                disConnect2("checkCmdId disConnect()222");
                if (uc.getCommandId() == 0x26) {

                } else if (uc.getCommandId() == 0x25) {
                    onError(Error.CMD_TIMEOUT);
                } else if (uc.getCommandId() == 0x29) {
                    onError(Error.MAC_ERROR);
                } else if (uc.getCommandId() == 0x35) {
                    onError(Error.CMD_NOT_AVAILABLE);
                } else if (uc.getCommandId() == 0x00) {
                    onError(Error.CMD_NOT_AVAILABLE);
                } else if (uc.getCommandId() == 0x20) {
                    onError(Error.DEVICE_RESET);
                    resultFlag = true;
                } else if (uc.getCommandId() == 0x39) {
                    onError(Error.WR_DATA_ERROR);
                } else if (uc.getCommandId() == 0x37) {
                    onError(Error.EMV_APP_CFG_ERROR);
                } else if (uc.getCommandId() == 0x38) {
                    onError(Error.EMV_CAPK_CFG_ERROR);
                } else {
                    if (uc.getCommandId() == 0x30) {
                        Log.i("POS_SDK", "CmdId.CMDID_ICC_INIT_ERROR,48");
                    } else if (uc.getCommandId() == 0x32) {
                        Log.i("POS_SDK", "CmdId.CMDID_ICC_TRADE_ERROR,50");
                    } else {
                        Log.i("POS_SDK", "uc command id = " + uc.getCommandId());
                    }
                    onError(Error.UNKNOWN);
                }
            }
        }
        AppLog.trace("checkCmdId rf = " + resultFlag);
        // A failure has already run disConnect2, so writing false here repeats that reset. A
        // success leaves the flag set until a callback's disConnect2 clears it.
        setTradeInProgress(resultFlag);
        return resultFlag;
    }



    /**
     * Entry check for public requests. It needs the instance and a listener, and creates a Handler
     * when none exists. It waits for a running disconnect to finish. A busy instance is answered
     * by the exit sequence and false. Otherwise a device not known to exist is opened once.
     */
    private boolean checkPosReady() {
        boolean rt = true;
        AppLog.info("QPOSService isPosExistFlag");
        if (instance == null) {
            Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrint is null");
            onError(Error.UNKNOWN);
            return false;
        }
        // new Handler() binds to the calling thread's Looper, so a caller without a Handler must
        // call from a thread that has one.
        if (handler == null)
            handler = new Handler();
        if (listener == null) {
            Log.i("POS_SDK", "[DspFingerPrint] DspFingerPrintListener is null");
            onError(Error.UNKNOWN);
            return false;
        }
        if (connectionState == ConnectState.DISCONNECTING) {
            int i = 0;
            while (connectionState != ConnectState.DISCONNECTED) {
                if (connectionState == ConnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    return false;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The wait ends after the 201st 10 ms sleep, about 2 s, even when the disconnect
                // never completes.
                if (i++ == 200) {
                    break;
                }
            }
        }
        // A second request during a busy one does not queue. It disconnects, marks tradeState
        // RESETING and posts message 30020, which reports DEVICE_BUSY and runs exit.
        if (isTradeInProgress()) {
            tradeState = ResetState.RESETING;
            disConnect2("isPosExistFlag");
            postBusinessMessage(30020);
            return false;
        }
        AppLog.info("isTradeFlag: " + isTradeInProgress());
        int i = 0;
        while (isTradeInProgress()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (i++ == 200) {
                onError(Error.DEVICE_BUSY);
                return false;
            }
            AppLog.info("QPOSService isPosExistFlag disConnect()");
            disConnect2("isPosExistFlag");
        }
        AppLog.info("posExistFlag: " + posExists);
        // The channel is reopened only when no device is known and the channel is not ready. A
        // failed open has already been reported by ensureConnected, and onRequestNoQposDetected is
        // called once more here.
        if (!posExists && !getBluetoothState()) {
            AppLog.info("posExistFlag getBluetoothState(): " + getBluetoothState());
            rt = ensureConnected(1);
            if (!rt) {
                onRequestNoQposDetected();
            }
        }
        return rt;
    }

    /**
     * Closes the channel, pauses 50 ms, reopens it and sends the 0x20 check command once. It
     * closes again at the end whatever happened, and returns whether the check reply was accepted.
     */
    private boolean exit() {
        boolean rt = false;
        try {
            disConnect2("exit disConnect() 1");
            Thread.sleep(50);
            rt = ensureConnected(1);
            if (rt) {
                for (int i = 0; i < 1; i++) {
                    rt = sendCheckCommand(posConnection);
                    if (rt) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        disConnect2("exit disConnect() 2");
        return rt;
    }

    /**
     * @hide
     */
    protected boolean sendCheckCommand(DeviceCommunicator communicator) {
        // Opens the channel itself if needed, sends 0x20 with 5 and returns checkResponse's
        // verdict. A missing reply returns false without reporting.
        if (!ensureConnected(1)) {
            return false;
        }

        PosCommand cmd = new PosCommand(0x20, 0, 0, 5);
        AppLog.logIo("w: " + ByteUtils.byteArray2Hex(cmd.getBytes()));
        communicator.sendCommand(cmd);
        PosResponse result = communicator.receiveCommandWaitResult2(5);
        if (result == null) {
            AppLog.logIo("r: null");
            return false;
        }
        AppLog.logIo("r: " + ByteUtils.byteArray2Hex(result.getRawData()));

        return checkResponse(result);
    }

    /**
     * @hide
     */
    protected boolean sendStatusCommand(DeviceCommunicator communicator, boolean checkResult) {
        // Same command as sendCheckCommand. With checkResult false, any reply at all counts as
        // success and the busy flag is left as it was.
        if (!ensureConnected(1)) {
            return false;
        }

        PosCommand cmd = new PosCommand(0x20, 0x00, 0x00, 5);
        AppLog.logIo("w: " + ByteUtils.byteArray2Hex(cmd.getBytes()));
        communicator.sendCommand(cmd);
        PosResponse result = communicator.receiveCommandWaitResult2(5);
        if (result == null) {
            AppLog.logIo("r: null");
            return false;
        }
        AppLog.logIo("r: " + ByteUtils.byteArray2Hex(result.getRawData()));

        if (checkResult) {
            return checkResponse(result);
        }

        return true;
    }

    /**
     * 启动刷卡
     *
     * @param flag
     */
    public void doTrade(int flag) {

        // flag becomes displayTimeout, the timeout handed to the trade handler, and tradeIndex
        // restarts at 0 for each trade. The work runs on a new thread through message 30001.
        AppLog.trace("QPOSService doTrade: " + flag);
        if (!checkPosReady()) {
            return;
        }
        tradeIndex = 0;
        displayTimeout = flag;

        setDoTradeMode(DoTradeMode.COMMON);
        doBusiness(BusinessType.BusinessMode_DO_TRADE);

    }

    /**
     * connectBT(null) returns false on every path of connectBluetoothAddress, so this method ends
     * with serialCounter at 0 and returns true whenever the instance exists. For a Bluetooth
     * channel it passes a null address to connect.
     */
    public boolean disconnectBT() {
        AppLog.trace("DspFingerPrint disconnect buletooth");
        if (instance == null) {
            return false;
        }
        if (isTradeInProgress()) {
            disConnect2("disconnectBT");
            setTradeInProgress(false);
        }
        boolean f = connectBT(null);
        setPosExistFlag(false);
        if (!f) {
            serialCounter = 0;
        }
        return !f;
    }

    /**
     * connect device by BT.
     *
     * @param address
     *            the blue tooth address
     * @return true if the device was connected
     */
    public boolean connectBT(String address) {
        // Connects with automatic retry on and a retry count of 30.
        return connectBluetoothAddress(true, 30, address);
    }

    /**
     * @hide
     */
    protected boolean isResetFlag() {
        return resetFlag;
    }

    /**
     * @hide
     */
    protected void setResetFlag(boolean resetFlag) {
        this.resetFlag = resetFlag;
    }

    /**
     * @hide
     */
    public boolean resetPosStatus() {
        // Sets connectionState to UNKNOW, which ends any disconnect wait with UNKNOWN. With no
        // device known it returns true without contacting one. Otherwise, unless resetFlag is set,
        // it runs exit with tradeState RESETING so a missing reply is not reported. It then
        // disconnects, clears the busy flag and resets serialCounter, and returns exit's result,
        // or false when resetFlag is set.
        AppLog.trace("dpsFingerPrint resetPosStatus");
        if (instance == null)
            return false;
        connectionState = ConnectState.UNKNOW;
        tradeState = ResetState.INIT;
        if (!posExists) {
            return true;
        }
        boolean f = false;
        try {
            while (!isResetFlag()) {
                tradeState = ResetState.RESETING;
                f = exit();
                if (f) {
                    serialCounter = 0;
                }
                tradeState = ResetState.RESETED;
                break;
            }
            disConnect2("resetPosStatus");
        } catch (Exception e) {
            setTradeInProgress(false);
            serialCounter = 0;
            return f;
        }
        setTradeInProgress(false);
        serialCounter = 0;
        return f;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021, initial value 0, most significant bit first and no
     * final XOR, matching CRC-16/XMODEM. Sign extension of bytes from 0x80 up sets only bits above
     * 15, which the left shifts never bring back and the final mask removes.
     */
    private int crc16(byte[] data, int len) {
        int reg = 0;
        int pos = 0;
        while (len-- > 0) {
            reg ^= data[pos++] << 8;
            for (int i = 0; i < 8; ++i)
                if ((reg & 0x8000) != 0)
                    reg = (reg << 1) ^ 0x1021;
                else
                    reg <<= 1;
        }
        return reg & 0xFFFF;
    }

    /**
     * @hide
     */
    private void doBusiness(BusinessType businessType) {
        // Waits up to about 2 s for a running disconnect, stepping serialCounter back if
        // resetPosStatus interrupts it. It refuses with DEVICE_BUSY during a reset. A busy
        // instance is disconnected and set RESETING without posting anything. Otherwise the
        // instance is marked busy and the message id for businessType is posted to a new worker
        // thread.
        AppLog.trace("BusinessMode: " + businessType);
        if (connectionState == ConnectState.DISCONNECTING) {
            int i = 0;
            while (connectionState != ConnectState.DISCONNECTED) {
                if (connectionState == ConnectState.UNKNOW) {
                    onError(Error.UNKNOWN);
                    serialCounter--;
                    return;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (i++ == 200) {
                    break;
                }
            }
        }

        if (tradeState == ResetState.RESETING) {
            onError(Error.DEVICE_BUSY);
            return;
        }

        // Leaving RESETING here lets checkResponse report timeouts again for this request.
        tradeState = ResetState.INIT;
        if (isTradeInProgress()) {
            tradeState = ResetState.RESETING;
            disConnect2("onDoTrade(DDDD)");
            markBusy(30020);
            setMessageId(30020);
            return;
        } else {
            setTradeInProgress(true);
            if (businessType == BusinessType.Business_DspFingerPrint_Capture) {
                markBusy(30062);
                setMessageId(30062);
            } else if (businessType == BusinessType.Business_GetDspFingerPrint_Info) {
                markBusy(30064);
                setMessageId(30064);

            } else if (businessType == BusinessType.BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY) {
                markBusy(30017);
                setMessageId(30017);
            } else if (businessType == BusinessType.BusinessMode_DO_TRADE) {
                markBusy(30001);
                setMessageId(30001);
            } else if (businessType == BusinessType.Business_DspFingerPrint_Penetrate) {
                markBusy(30065);
                setMessageId(30065);
            } else if (businessType == BusinessType.BusinessMode_GET_POS_INFO) {
                markBusy(30006);
                setMessageId(30006);
            }

        }

        postBusinessMessage(messageId);
        return;

    }

    private void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Each call starts a new Thread, so two accepted requests can run at once only if the busy
     * flag failed to stop the second.
     */
    private void postBusinessMessage(final int message) {
        markBusy(message);
        setMessageId(message);
        new Thread() {
            @Override
            public void run() {
                dispatchMessage(message);
            }
        }.start();
    }

    /**
     * Runs on the worker thread. Each case catches any exception from its work, disconnects and
     * reports UNKNOWN, so failures reach the listener rather than ending the thread silently.
     */
    private void dispatchMessage(int message) {
        switch (message) {
            case 30001: { // do trade
                AppLog.trace("TradeMsg.MSG_DO_TRADE");

                try {
                    doTrade2();
                } catch (Exception e) {
                    disConnect2("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);

                }

                break;
            }
            case 30062: { // finger capture
                try {
                    doFingerTransmission(data, timeout);
                } catch (Exception e) {
                    disConnect2("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);

                }
                break;
            }
            case 30020: { // exit trade
                try {

                    // DEVICE_BUSY is reported without disconnecting, then exit probes and closes
                    // the channel. tradeState becomes RESETED afterwards, which lets doBusiness
                    // accept work again.
                    onError(Error.DEVICE_BUSY);
                    exit();
                    disConnect2("MSG_EXIT_TRADE");
                } catch (Exception e) {
                    disConnect2("MSG_EXIT_TRADE222");
                    onError(Error.UNKNOWN);

                }
                tradeState = ResetState.RESETED;
                break;
            }
            case 30017: { // lcd custom display
                try {
                    doLcdShowCustomDisplay();
                } catch (Exception e) {
                    disConnect2("MSG_LCD_SHOW_CUSTOM_DISPLAY");
                    onError(Error.UNKNOWN);

                }
                break;
            }

            case 30006: { // device info
                try {
                    doGetPosInfo();
                } catch (Exception e) {
                    disConnect2("MSG_GET_POS_INFO");
                    onError(Error.UNKNOWN);

                }
                break;
            }
            case 30064: { // finger module info
                try {
                    AppLog.info("-----2----" + data);
                    parseFingerPrintInfo(data, timeout);
                } catch (Exception e) {
                    disConnect2("MSG_FINGER_CAPTURE");
                    onError(Error.UNKNOWN);

                }
                break;
            }
            case 30065: { // finger pass-through
                AppLog.trace("TradeMsg.MSG_FINGER_Penetrate");

                try {
                    doFingerPenetrate(data, timeout);
                } catch (Exception e) {
                    disConnect2("MSG_DO_TRADE");
                    onError(Error.UNKNOWN);

                }

                break;
            }
        }
    }

    private void doGetPosInfo() {
        if (!ensureConnected(1)) {
            return;
        }
        parseDeviceInfo(posConnection);

    }

    /**
     * Sends the device-info command and reads its length-prefixed fields in a fixed order:
     * bootloader, firmware, hardware, battery, charging, USB, three track flags, then up to four
     * optional fields read only while bytes remain. Flag fields read "00" as false and anything
     * else as true, and the finished table goes to onQposInfoResult.
     */
    protected void parseDeviceInfo(DeviceCommunicator connection) {
        PosResponse result = requestDeviceInfo(connection);
        if (!checkResponse(result)) {
            return;
        }

        AppLog.trace("device info : " + ByteUtils.byteArray2Hex(result.subBytes(0, result.length())));
        // Checked before any field is read, so a reply whose length bytes overrun it is reported
        // as UNKNOWN instead.
        if (!lengthFieldsFit(result, 8, 12)) {
            onError(Error.UNKNOWN);
            return;
        }

        int ucLength = result.length();
        // each field is a length byte followed by its value
        int ucpIndex = 0;
        // get BootloaderVersion
        int blvInfoLength = result.getByte(ucpIndex++);
        byte[] blvBuffer = result.subBytes(ucpIndex, blvInfoLength);
        String bootloaderVersion = new String(blvBuffer);
        ucpIndex += blvInfoLength;
        // get FirmwareVersion
        int fmvInfoLength = result.getByte(ucpIndex++);
        byte[] fmvBuffer = result.subBytes(ucpIndex, fmvInfoLength);

        String firmwareVersion = new String(fmvBuffer);
        ucpIndex += fmvInfoLength;
        // get HardwareVersion
        int hwInfoLength = result.getByte(ucpIndex++);
        byte[] hwBuffer = result.subBytes(ucpIndex, hwInfoLength);

        String hardwareVersion = new String(hwBuffer);
        String subHardVersion = "";
        // A hardware string longer than 3 characters is split, e.g. "ABC12" gives hardwareVersion
        // "ABC" and SUB "12".
        if (hardwareVersion.length() > 3) {
            subHardVersion = hardwareVersion.substring(3);
            hardwareVersion = hardwareVersion.substring(0, 3);
        }
        ucpIndex += hwInfoLength;

        // The battery field's length is read again from the byte before ucpIndex, and the string
        // copy is only logged. The value bytes go through ByteUtils.toInt and get " mV" appended.
        String batteryLevelLen = String.valueOf(result.getByte(ucpIndex++));
        AppLog.trace("batteryLevelLen:" + batteryLevelLen);
        byte[] battery = result.subBytes(ucpIndex, result.getByte(ucpIndex - 1));
        String batteryLevel = String.valueOf(ByteUtils.toInt(battery)) + " mV";
        ucpIndex += result.getByte(ucpIndex - 1);

        int chargingLength = result.getByte(ucpIndex++);
        byte[] charging = result.subBytes(ucpIndex, chargingLength);
        String isCharging = "00".equals(ByteUtils.byteArray2Hex(charging)) ? "false" : "true";
        ucpIndex += chargingLength;

        int usbConnectedLength = result.getByte(ucpIndex++);
        byte[] usbConnected = result.subBytes(ucpIndex, usbConnectedLength);
        String isUsbConnected = "00".equals(ByteUtils.byteArray2Hex(usbConnected)) ? "false" : "true";
        ucpIndex += usbConnectedLength;

        int track1Length = result.getByte(ucpIndex++);
        byte[] track1Support = result.subBytes(ucpIndex, track1Length);
        String isSupportedTrack1 = "00".equals(ByteUtils.byteArray2Hex(track1Support)) ? "false" : "true";
        ucpIndex += track1Length;

        int track2Length = result.getByte(ucpIndex++);
        byte[] track2Support = result.subBytes(ucpIndex, track2Length);
        String isSupportedTrack2 = "00".equals(ByteUtils.byteArray2Hex(track2Support)) ? "false" : "true";
        ucpIndex += track2Length;

        int track3Length = result.getByte(ucpIndex++);
        byte[] track3Support = result.subBytes(ucpIndex, track3Length);
        String isSupportedTrack3 = "00".equals(ByteUtils.byteArray2Hex(track3Support)) ? "false" : "true";
        ucpIndex += track3Length;

        String dataEnctyMode = "";
        if (ucpIndex < ucLength) {
            int encyModeLength = result.getByte(ucpIndex++);
            byte[] encyMode = result.subBytes(ucpIndex, encyModeLength);
            dataEnctyMode = ByteUtils.byteArray2Hex(encyMode);
            ucpIndex += encyModeLength;
        }
        AppLog.info("dataEncryptionMode: " + dataEnctyMode);
        String updateWorkKeyFlag = "";
        if (ucpIndex < ucLength) {
            int updateWorkKeyLength = result.getByte(ucpIndex++);
            byte[] updateWorkKeyBytes = result.subBytes(ucpIndex, updateWorkKeyLength);
            updateWorkKeyFlag = "00".equals(ByteUtils.byteArray2Hex(updateWorkKeyBytes)) ? "false" : "true";
            ucpIndex += updateWorkKeyLength;
        }
        String isKeyboard = "";
        if (ucpIndex < ucLength) {
            int isKeyboardLength = result.getByte(ucpIndex++);
            byte[] isKeyboardBuffer = result.subBytes(ucpIndex, isKeyboardLength);
            isKeyboard = "00".equals(ByteUtils.byteArray2Hex(isKeyboardBuffer)) ? "false" : "true";
            ucpIndex += isKeyboardLength;
        }
        String batteryPercentage = "";
        if (ucpIndex < ucLength) {
            int batteryPLength = result.getByte(ucpIndex++);
            byte[] batteryPBuffer = result.subBytes(ucpIndex, batteryPLength);
            // The percent byte is signed and clamped to the range 0 to 100. For example 0x64 gives
            // "100%", while 0xC8 reads as -56 and gives "0%".
            if (batteryPBuffer.length > 0) {
                byte percent = batteryPBuffer[0];
                if (percent > 100) {
                    percent = 100;
                } else if (percent < 0) {
                    percent = 0;
                }
                batteryPercentage = String.valueOf(percent) + "%";
            }
        }

        Hashtable<String, String> posInfoData = new Hashtable<String, String>();
        posInfoData.put("isSupportedTrack1", isSupportedTrack1);
        posInfoData.put("isSupportedTrack2", isSupportedTrack2);
        posInfoData.put("isSupportedTrack3", isSupportedTrack3);
        posInfoData.put("bootloaderVersion", bootloaderVersion);
        posInfoData.put("firmwareVersion", firmwareVersion);
        posInfoData.put("isUsbConnected", isUsbConnected);
        posInfoData.put("isCharging", isCharging);
        posInfoData.put("batteryLevel", batteryLevel);
        posInfoData.put("hardwareVersion", hardwareVersion);
        posInfoData.put("SUB", subHardVersion);
        posInfoData.put("updateWorkKeyFlag", updateWorkKeyFlag);
        posInfoData.put("isKeyboard", isKeyboard);
        posInfoData.put("batteryPercentage", batteryPercentage);
        onQposInfoResult(posInfoData);
    }

    /**
     * Sends command 0x11/0x30 with 5 and returns the reply, or null when none arrived within the
     * wait.
     */
    private PosResponse requestDeviceInfo(DeviceCommunicator connection) {
        PosCommand cmd = new PosCommand(0x11, 0x30, 5);
        AppLog.logIo("w: " + ByteUtils.byteArray2Hex(cmd.getBytes()));
        connection.sendCommand(cmd);
        PosResponse result = connection.receiveCommandWaitResult2(5);
        if (result == null) {
            AppLog.logIo("r: null");
            return result;
        }
        AppLog.logIo("r: " + ByteUtils.byteArray2Hex(result.getRawData()));
        return result;
    }

    /**
     * Builds a fresh TradeResultHandler from the channel for every trade. With amountSetEnabled
     * true the keyboard path runs; otherwise the trade starts at once with an empty PIN.
     */
    private void doTrade2() {
        if (!ensureConnected(1)) {
            return;
        }
        tradeManager = new TradeResultHandler(posConnection.posService);

        if (amountSetEnabled) {
            doKeyboardTrade();
        } else {
            pinData = "";
            tradeManager.doTrade(posConnection, amount, displayTimeout, "", extraData, payeeInfo, referenceNo, tradeIndex,
                    cardTradeMode, transactionType, currencyCode, otherInfo);
        }
    }



    private void doKeyboardTrade() {
        // Asks the listener for the amount, then blocks the worker thread until setAmount calls
        // notifyAmountSet; a false result ends the operation.
        onRequestSetAmount();
        boolean f = amountInput.waitForAmount();
        AppLog.trace("set amount f = " + f);
        if (f) {
            AppLog.trace("set amount ");
            final String am = amount;
            boolean ceckAmf = checkAmount(am);
            if (ceckAmf) {
                // Transaction code "04" is CASHBACK in getTradeTypeCode, and only that type also
                // validates secondaryAmount.
                if (transactionType.equals("04")) {

                    ceckAmf = checkNumericAmount(secondaryAmount);
                }
                if (ceckAmf) {
                    // With resetFlag set, the trade goes to the public console field, which must
                    // then have been assigned.
                    if (isResetFlag()) {
                        console.doTrade(posConnection, amount, displayTimeout, pinData, extraData, payeeInfo,
                                referenceNo, tradeIndex, cardTradeMode, transactionType, currencyCode, otherInfo);
                    } else {
                        tradeManager.doTrade(posConnection, amount, displayTimeout, pinData, extraData, payeeInfo, referenceNo,
                                tradeIndex, cardTradeMode, transactionType, currencyCode, otherInfo);
                    }
                }
            }

        } else {
            disConnect2("isKeyboardTrade");
        }
    }

    /**
     * An empty amount is allowed only for type "05". "FFFFFFFF" is accepted and flagged as the
     * maximum, and "00000000" is accepted with the amount cleared. Currency 360 allows up to 10
     * digits within its limit, while every other currency needs at most 8 digits. In all cases
     * there must be no leading zero and the text must be numeric. For example currency "840" with
     * "1500" passes and "0150" gives INPUT_INVALID.
     */
    private boolean checkAmount(String amount) {
        boolean rf = false;
        maxAmountEntered = false;
        if (amount == null || "".equals(amount)) {
            if (!transactionType.equals("05")) {
                onError(Error.INPUT_INVALID);
                return rf;
            }
        } else {
            if ("FFFFFFFF".equals(amount)) {
                rf = true;
                maxAmountEntered = true;
                return rf;
            }
            if ("00000000".equals(amount)) {
                rf = true;
                this.amount = "";
                return rf;
            }
            boolean amountValid;
            // For currency 704, an over-limit value only marks amountValid false and reports.
            // Checking then continues with the 8-digit rule below, whose result it returns.
            if (currencyCode.equals("0704") || currencyCode.equals("704")) {
                if (amount.length() > 10 || amount.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    return rf;
                } else {
                    try {
                        final double dblAmount = Long.parseLong(amount);
                        if (dblAmount < 0 || dblAmount > 0x77359400) {
                            onError(Error.AMOUNT_OUT_OF_LIMIT);
                            AppLog.trace("amount out of limit");
                            amountValid = false;
                        } else {
                            amountValid = true;
                        }
                    } catch (NumberFormatException e) {
                        AppLog.trace("amount format error");
                        onError(Error.INPUT_INVALID_FORMAT);
                        amountValid = false;
                    }
                }
            } else {
                amountValid = true;
            }
            if (currencyCode.equals("0360") || currencyCode.equals("360")) {
                if (amount.length() > 10 || amount.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    return rf;
                } else {
                    try {
                        final double dblAmount = Long.parseLong(amount);
                        if (dblAmount < 0 || dblAmount > 0x2E90EDD000L) {
                            onError(Error.AMOUNT_OUT_OF_LIMIT);
                            AppLog.trace("amount out of limit");
                            return rf;
                        }
                    } catch (NumberFormatException e) {
                        AppLog.trace("amount format error");
                        onError(Error.INPUT_INVALID_FORMAT);
                        return rf;
                    }
                }
            } else {
                if (amount.length() > 8 || amount.startsWith("0")) {
                    onError(Error.INPUT_INVALID);
                    return rf;
                } else {
                    try {
                        Long.parseLong(amount);
                    } catch (NumberFormatException e) {
                        AppLog.trace("amount format error");
                        onError(Error.INPUT_INVALID_FORMAT);
                        return rf;
                    }
                    return amountValid;
                }
            }
        }
        rf = true;
        return rf;
    }

    /**
     * Empty or null text gives INPUT_INVALID_FORMAT. More than 8 characters or a leading zero
     * gives INPUT_INVALID, and text that Integer.parseInt rejects gives INPUT_INVALID_FORMAT.
     */
    private boolean checkNumericAmount(String secondaryAmount) {
        boolean rf = false;
        if (secondaryAmount == null || "".equals(secondaryAmount)) {
            AppLog.trace("amount format error");
            onError(Error.INPUT_INVALID_FORMAT);
            return rf;
        } else {
            if (secondaryAmount.length() > 8 || secondaryAmount.startsWith("0")) {
                onError(Error.INPUT_INVALID);
                return rf;
            } else {
                try {
                    Integer.parseInt(secondaryAmount);
                } catch (NumberFormatException e) {
                    AppLog.trace("amount format error");
                    onError(Error.INPUT_INVALID_FORMAT);
                    return rf;
                }
            }
        }
        rf = true;
        return rf;
    }

    protected boolean isDisplayAmountFlag() {
        return displayAmountFlag;
    }

    protected void setPosDisplayAmountFlag(boolean displayAmountFlag) {
        this.displayAmountFlag = displayAmountFlag;
    }

    /**
     * set transaction amount
     *
     * @param amount
     *            total amount
     * @param secondaryAmount
     *            secondary amount, checked for cashback transactions
     * @param currencyCode
     *            currency code
     * @param transactionType
     *            transaction type
     */
    public void setAmount(String amount, String secondaryAmount, String currencyCode,
                          QPOSService.TransactionType transactionType) {
        // Stores the trade inputs, turns the transaction type into its two-hex-digit code, e.g.
        // CASHBACK into "04", and wakes the worker waiting in doKeyboardTrade. It must be called
        // after onRequestSetAmount, because the worker reads these fields once woken.
        AppLog.trace("setAmount");
        this.amount = amount;
        this.secondaryAmount = secondaryAmount;
        this.currencyCode = currencyCode;

        AppLog.trace("transactionType :" + getTradeTypeCode(transactionType));
        this.transactionType = ByteUtils.byteArray2Hex(new byte[]{getTradeTypeCode(transactionType)});
        setPosDisplayAmountFlag(true);
        AppLog.trace("setAmount tradeType: " + this.transactionType);
        amountInput.notifyAmountSet();
    }

    /**
     * A null or unlisted type falls back to 0x01, the same code as GOODS, and PBOCLOG and
     * ECQ_INQUIRE_LOG share 0x0A.
     */
    private byte getTradeTypeCode(QPOSService.TransactionType transactionType) {

        if (transactionType == QPOSService.TransactionType.GOODS) {
            return 0x01;
        } else if (transactionType == QPOSService.TransactionType.SERVICES) {
            return 0x02;
        } else if (transactionType == QPOSService.TransactionType.CASH) {
            return 0x03;
        } else if (transactionType == QPOSService.TransactionType.CASHBACK) {
            return 0x04;
        } else if (transactionType == QPOSService.TransactionType.INQUIRY) {
            return 0x05;
        } else if (transactionType == QPOSService.TransactionType.TRANSFER) {
            return 0x06;
        } else if (transactionType == QPOSService.TransactionType.ADMIN) {
            return 0x07;
        } else if (transactionType == QPOSService.TransactionType.CASHDEPOSIT) {
            return 0x08;
        } else if (transactionType == QPOSService.TransactionType.PAYMENT) {
            return 0x09;
        } else if (transactionType == QPOSService.TransactionType.PBOCLOG || transactionType == QPOSService.TransactionType.ECQ_INQUIRE_LOG) {
            return 0x0A;
        } else if (transactionType == QPOSService.TransactionType.SALE) {
            return 0x0B;
        } else if (transactionType == QPOSService.TransactionType.PREAUTH) {
            return 0x0C;
        } else if (transactionType == QPOSService.TransactionType.ECQ_DESIGNATED_LOAD) {
            return 0x10;
        } else if (transactionType == QPOSService.TransactionType.ECQ_UNDESIGNATED_LOAD) {
            return 0x11;
        } else if (transactionType == QPOSService.TransactionType.ECQ_CASH_LOAD) {
            return 0x12;
        } else if (transactionType == QPOSService.TransactionType.ECQ_CASH_LOAD_VOID) {
            return 0x13;
        } else if (transactionType == QPOSService.TransactionType.REFUND) {
            return 0x14;
        } else if (transactionType == QPOSService.TransactionType.UPDATE_PIN) {
            return (byte) 0xF0;
        } else {
            return 0x01;
        }
    }

    /**
     * Takes effect at the next setDoTradeMode call, made by doTrade, FingerTrasmission and
     * FingerPenetrate.
     */
    public void setJudgeDebitOrCreditFlag(boolean judgeDebitCredit) {
        this.judgeDebitCredit = judgeDebitCredit;
    }

    private void setDoTradeMode(DoTradeMode doTradeMode) {
        if (this.judgeDebitCredit) {
            this.doTradeMode = DoTradeMode.IS_DEBIT_OR_CREDIT;
        } else {
            this.doTradeMode = doTradeMode;
        }
    }

    private void markBusy(final int businessId) {
    }

    /**
     * Every method is called through handler.post, so it runs on the Handler's thread.
     */
    public interface DspFingerPrintListener {

        /**
         * Called when the qpos is not detected. To be implemented by the caller.
         */
        void onRequestNoQposDetected();

        /**
         * Called when the amount should be set.
         */
        void onRequestSetAmount();

        /**
         * Called while an error occurs.
         *
         * @param errorState
         *            the error state, see {@link Error Error} for details.
         */
        void onError(Error errorState);

        /**
         * Called after the custom text was shown on the display.
         *
         * @param isSuccess
         */
        void onLcdShowCustomDisplay(boolean isSuccess);

        /**
         * Called with the fingerprint module information, or null on failure.
         *
         * @param fingerPrint
         */
        void onFingerPrintTranmis(Hashtable<String, String> fingerPrint);

        /**
         * Called when dongle returns some key information you specified via
         * {@link DspFingerPrint#getQposInfo() getQposInfo}
         *
         * @param posInfoData
         *            the key information information , see{@link Hashtable
         *            Hashtable} for details
         */
        void onQposInfoResult(Hashtable<String, String> posInfoData);

    }

    /**
     * UNKNOW is the initial value and is set again by resetPosStatus. disConnect2 moves through
     * the other two in order.
     */
    private enum ConnectState {
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED
    }

    /**
     * Reacts to the "state" extra of headset broadcasts. On 0, with no device known, it reports
     * not detected. With a device known, it forces automatic disconnect, ends any trade and
     * reports a disconnect. On 1 it raises the volume, marks the device present and reports a
     * connection.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLog.trace("onReceive action : " + action);
            AppLog.trace("--- : " + Intent.ACTION_HEADSET_PLUG);
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                AppLog.trace("ok ok ok ok " + action);
            }
            // The state extra is checked whatever the action, so any intent carrying it is handled
            // the same way.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    AppLog.trace("state no no: " + intent.getIntExtra("state", 0));
                    if (!posExists) {
                        onRequestNoQposDetected();
                        return;
                    }
                    // Forcing automatic disconnect ensures disConnect2 really closes the channel
                    // once the headset is unplugged.
                    automaticDisconnect = true;
                    if (isTradeInProgress()) {
                        DspFingerPrint.this.disConnect2("MyBroadcastReceiver");
                        setTradeInProgress(false);
                    }
                    DspFingerPrint.this.setPosExistFlag(false);
                    DspFingerPrint.this.onRequestQposDisconnected();
                } else if (intent.getIntExtra("state", 0) == 1) {
                    AppLog.trace("state ok ok: " + intent.getIntExtra("state", 0));
                    setVolume(getContext());
                    setPosExistFlag(true);
                    onRequestQposConnected();
                }
            }
        }
    }
}
