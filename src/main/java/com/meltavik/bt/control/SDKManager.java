/*
 * Manages Bluetooth barcode-scanner links over either BLE or classic SPP, choosing the path from
 * mProtocol and handing the actual link and data transfer to BleModelManager or SppModelManager.
 * Discovered devices come from a broadcast receiver (classic discovery) and from mScanCallback (LE
 * scans). In scan-to-connect mode (isStcConnect) they are matched against a stored target address
 * and connected; otherwise they are filtered by name and type and reported to the listener.
 * Settings are saved through BTSPUtils, and some are read back when a search starts.
 * setGlobalSdkListener must run before any connect, write or disconnect call, because only it
 * creates the two model managers.
 */
package com.meltavik.bt.control;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.InputDevice;

import com.meltavik.bt.control.ble.BleControlManager;
import com.meltavik.bt.control.ble.BleModelManager;
import com.meltavik.bt.control.common.BarCodeView;
import com.meltavik.bt.control.common.GenerateBarcode128B;
import com.meltavik.bt.control.common.SuperDefs;
import com.meltavik.bt.control.common.SuperDefs.SuperDefs_PROTOCOL_TYPE;
import com.meltavik.bt.control.spp.SppModelManager;
import com.meltavik.bt.control.utils.BTSPUtils;
import com.meltavik.bt.control.utils.CommonUtils;
import com.meltavik.bt.control.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bluetooth calls here are made without runtime permission checks, so the host app must hold the
 * needed Bluetooth permissions before calling into this class.
 */
@SuppressLint("MissingPermission")
public class SDKManager implements SDKManagerInterface {

    private static final String TAG = "SDKManager";
    /**
     * Used to register the receiver, get system services, read and write preferences through
     * BTSPUtils, and build model managers and barcode views.
     */
    private final Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BroadcastReceiver msdkbtReceiver;
    private int myBtProtocol = 2;
    private BleModelManager mBleModelManager;
    private SppModelManager mSppModelManager;
    private BluetoothLeScanner mBluetoothLeScanner;
    private SdkEventListener globalSdkEventListener;
    /**
     * 协议类型
     */
    private SuperDefs.SuperDefs_PROTOCOL_TYPE mProtocol = SuperDefs.SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP;
    /**
     * Decides how discovery results are handled. When true, results are matched against a target
     * address and connected. When false, they are reported to the listener. stcConnect sets it;
     * startManualSearch, stopManualSearch and stcDisonnect clear it.
     */
    private boolean isStcConnect = false;
    /**
     * Built without an explicit Looper, so it binds to the constructing thread's Looper. The
     * constructor must therefore run on a Looper thread, and the scan-timeout runnable runs there.
     */
    private Handler mHandler;
    /**
     * Holds the timeout in milliseconds. startScanLeDevice replaces it with the stored
     * "SDKBLESEARCHPERIOD" value before each scan, so this initial value is only a fallback.
     */
    private int SCAN_PERIOD = 15000;// 搜索超时时长
    /**
     * Set true by startScanLeDevice and cleared by stopScanLeDevice or the timeout runnable. While
     * it is true, doBleSctConnect refuses to start another scan and reports
     * ERRORCODE_BT_IS_SCANNING.
     */
    private boolean mBleScanning = false;
    private int scanAttempts = 0;
    private boolean isSDKAutoConnect = false;
    /**
     * connectScanner sets this to false and both disconnect paths set it to true. It is forwarded
     * to BleModelManager before BLE connects and disconnects.
     */
    private boolean manualDisconnectTAG;
    private static int MAX_ATTEMPTS;
    private String myUniqueId;
    /**
     * Preference key for the colon-formatted random id that generateCode puts into BLE barcodes.
     * Both onScanResult and fiflerSppDevice read it back to pick the device to connect in
     * scan-to-connect mode.
     */
    public static final String TARGET_MAC_ADDRESS = "target_mac_address";
    /**
     * When true, only devices whose names end in "-SL" are reported. startManualSearch reloads it
     * from "SDKFILTERDEVICE", with true as the default.
     */
    private boolean isNeedFilterDevice = true;
    /**
     * Preference key for the address stored by setSppSystemBtAddress, which generateCode encodes
     * into SPP barcodes.
     */
    public static final String TARGET_SPP_ADNROID_MAC_ADDRESS = "target_spp_adnroid_mac_address";

    /**
     * Records the addresses already reported during the current LE scan, so each advertiser
     * reaches the listener at most once per scan. Only key presence is checked; the timestamps are
     * stored but not read.
     */
    private Map<String, Long> lastSeenMap = new HashMap<>();

    public SDKManager(Context mContext) {
        this.mContext = mContext;
        // The receiver is registered during construction, so broadcasts are handled as soon as the
        // object exists, even before a listener is set.
        initializePnP();
        mHandler = new Handler();
        // On API 29 and later the adapter comes from BluetoothManager; earlier versions use
        // getDefaultAdapter. Either may return null on hardware without Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * 通过target mac地址spp方式连接设备
     *
     * @param rmtDevice
     */
    private void doSPPstcConnect(BluetoothDevice rmtDevice) {
        // Reached from the bond-state handler once an SPP target has finished bonding in
        // scan-to-connect mode.
        mSppModelManager.connect(rmtDevice);
    }

    /**
     * 初始化插拔对象
     */
    private void initializePnP() {
        // The filter also listens for ACL connect and disconnect events, but the receiver maps
        // them to codes 3 and 5, which do nothing.
        msdkbtReceiver = new BtReceiver();
        IntentFilter bt_filter = new IntentFilter();
        bt_filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bt_filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bt_filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bt_filter.addAction(BluetoothDevice.ACTION_FOUND);
        bt_filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bt_filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(msdkbtReceiver, bt_filter);
    }

    /**
     * 处理扫描过程中device信息，回调给用户
     *
     * @param device
     */
    private void handleScannerFound(BluetoothDevice device) {
        // Devices with a null or empty name are dropped here, before any filtering, so unnamed
        // devices never reach the listener.
        if (!TextUtils.isEmpty(device.getName())) {
            LogUtil.d(TAG, "befor filter ==device name:" + device.getName()
                    + "  device type:" + device.getType());
            // && binds tighter than ||, so this reads as (filtering on AND name ends with "-SL")
            // OR filtering off. With filtering on, "Scanner-SL" passes and "Scanner" is dropped;
            // with filtering off, both pass.
            if (isNeedFilterDevice && device.getName().endsWith("-SL")
                    || !isNeedFilterDevice) {
                LogUtil.d(TAG, "handle-isNeedFilterDevice:"
                        + isNeedFilterDevice);
                // BLE mode accepts LE and DUAL devices; SPP mode accepts CLASSIC and DUAL devices.
                // DEVICE_TYPE_UNKNOWN never passes.
                if ((device.getType() == BluetoothDevice.DEVICE_TYPE_LE && mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE)
                        || (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL && mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE)
                        || (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL && mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP)
                        || (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC && mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP)) {
                    LogUtil.d(TAG, "device name:" + device.getName() + "  device type:"
                            + device.getType());
                    LogUtil.d(TAG, "---handleScannerFound---eventScannerSearch---");
                    if (globalSdkEventListener != null) {
                        globalSdkEventListener.eventScannerSearch(device);
                    }
                }
            }
        }
    }

    /**
     * Dispatch happens in two stages: the action string is mapped to a code (0 discovery finished,
     * 1 bond change, 2 found, 3 ACL disconnected, 4 adapter state, 5 ACL connected, -1 other),
     * then the code is switched on.
     */
    private class BtReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                int itype;
                switch (action) {
                    case BluetoothDevice.ACTION_FOUND:
                        itype = 2;
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        itype = 3;
                        break;
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        itype = 5;
                        break;
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        itype = 4;
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        itype = 0;
                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        itype = 1;
                        break;
                    default:
                        itype = -1;
                        break;
                }
                switch (itype) {
                    case 0:
                        // In scan-to-connect mode, any end of classic discovery is reported as an
                        // SPP search timeout. Otherwise it is passed on as a plain
                        // discovery-finished event.
                        if (isStcConnect) {// spp sct connect
                            LogUtil.d(TAG, "---SctConnect---DISCOVERY_FINISHED---");
                            if (globalSdkEventListener != null) {
                                globalSdkEventListener.eventScannerConnectError(SuperDefs.SuperDefs_ERRORCODE.ERRORCODE_SPP_SEARCH_TIMEOUT);
                            }
                        } else {// spp 扫描
                            LogUtil.d(TAG, "---common---DISCOVERY_FINISHED---");
                            handleDiscvoeryFinshed(intent);
                        }
                        break;
                    case 1:
                        // Acts only in SPP scan-to-connect mode, and only when the bond reaches
                        // BONDED. BONDING and NONE are ignored. The 100 ms sleep blocks the
                        // receiver's thread before the connect is started.
                        if (isStcConnect && mProtocol == SuperDefs.SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP) {// spp配对
                            LogUtil.d(TAG, "--spp-stcconnect--BOND_STATE_CHANGED---");
                            BluetoothDevice rmtDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                            if (bondState == BluetoothDevice.BOND_BONDED) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                doSPPstcConnect(rmtDevice);
                            }
                        }
                        break;
                    case 2:
                        LogUtil.d(TAG, "---device.action.FOUND---");
                        // In scan-to-connect mode a found device is checked against the stored
                        // target. Otherwise it goes through the name and type filter.
                        if (isStcConnect) {
                            fiflerSppDevice(intent);// stc connect
                        } else {
                            BluetoothDevice device = (BluetoothDevice) intent
                                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            handleScannerFound(device);
                        }
                        break;
                    case 3:
                        break;
                    case 4:
                        handleBTAdapterStateChange(intent);
                        break;
                    case 5:
                        break;
                }
            }
        }
    }

    private void handleBTAdapterStateChange(Intent intent) {

    }

    private void handleBondStateChange(Intent intent) {
    }

    /**
     * Forwards the end of a manual classic discovery to the listener.
     */
    private void handleDiscvoeryFinshed(Intent intent) {
        if (globalSdkEventListener != null) {
            globalSdkEventListener.eventDiscoveryFinshed();
        }
    }


    private void handleScannerDisconnected(Intent intent) {

    }

    @Override
    public int connectScanner(BluetoothDevice bt) {
        LogUtil.d(TAG, "---sdk---connectScanner---");
        manualDisconnectTAG = false;
        // Each branch first tears down any current link through disconnectScannerInternal, then
        // hands the device to that protocol's manager. The method returns 0 whatever the outcome.
        if (mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE) {
            disconnectScannerInternal();
            mBleModelManager.setBLEmanualDisconnectTAG(manualDisconnectTAG);
            mBleModelManager.connect(bt);
        } else if (mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP) {
            disconnectScannerInternal();
            mSppModelManager.connect(bt);
        }
        return 0;
    }

    @Override
    public int sdkSetListener(SdkEventListener listener) {
        return 1;
    }

    /**
     * In BLE mode, each call makes a new random id, saves it as the target and encodes "BLE-" plus
     * the id, so a barcode shown earlier no longer matches. In SPP mode the stored SPP address is
     * encoded as "SPP-" plus the address. Returns null when no id or address is available.
     */
    public BarCodeView generateCode() {
        BarCodeView myBarcodeView = null;
        GenerateBarcode128B myGenerateBarcode128B = null;
        if (mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE) {
            LogUtil.d(TAG, "---ble---generateCode---");
            myUniqueId = generateUniqueId();
            if (!TextUtils.isEmpty(myUniqueId)) {
                LogUtil.d(TAG, "BLE target address1 ：" + myUniqueId);
                BTSPUtils.put(mContext, TARGET_MAC_ADDRESS, myUniqueId);
                myGenerateBarcode128B = new GenerateBarcode128B("BLE-" + myUniqueId);
            }
        } else if (mProtocol == SuperDefs.SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP) {
            LogUtil.d(TAG, "---spp---generateCode---");
            String address = (String) BTSPUtils.get(mContext, SDKManager.TARGET_SPP_ADNROID_MAC_ADDRESS, "");
            myUniqueId = address;
            if (!TextUtils.isEmpty(address)) {
                LogUtil.d(TAG, "---read address---" + address);
                myGenerateBarcode128B = new GenerateBarcode128B("SPP-" + myUniqueId);
            }
        }
        if (myGenerateBarcode128B != null) {
            myBarcodeView = new BarCodeView(mContext,
                    myGenerateBarcode128B);
        }
        return myBarcodeView;
    }

    /**
     * Produces colon-separated hex so the id has the same shape as a Bluetooth address. It can
     * then be compared, after upper-casing, with addresses from scan results.
     */
    private String generateUniqueId() {
        String data = CommonUtils.generateRandomHexString();
        return CommonUtils.formatWithColons(data);
    }

    @Override
    public int writeData(byte[] databuffer) {
        // CommonUtils adds prefix bytes before the frame is sent through the active protocol's
        // manager. Returns 0 whether or not the write succeeds.
        byte[] temp = CommonUtils.prependSpecialBytes(databuffer);
        if (mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE) {
            LogUtil.d(TAG, "---ble---writeData---");
            mBleModelManager.Write(temp);
        } else if (mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP) {
            LogUtil.d(TAG, "---spp---writeData---");
            mSppModelManager.Write(temp);
        }
        return 0;
    }

    @Override
    public int writeCommonFormat(byte[] commonformat, byte[] databuffer) {
        // Same as writeData, except that the caller supplies the prefix that is placed in front of
        // the payload.
        byte[] temp = CommonUtils.prependCsutomFormat(commonformat, databuffer);
        if (mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE) {
            LogUtil.d(TAG, "---ble---writeCommonFormat---");
            mBleModelManager.Write(temp);
        } else if (mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP) {
            LogUtil.d(TAG, "---spp---writeCommonFormat---");
            mSppModelManager.Write(temp);
        }
        return 0;
    }

    // spp ble通用类
    public void disconnectScannerInternal() {
        // Used internally before a new connect. Unlike disconnectScanner, the BLE branch calls the
        // manager's disconnectScannerInternal instead of disconnect. SPP stops the connection the
        // same way in both.
        LogUtil.d(TAG, "---sdkmanager-disconnectScannerInternal()---");
        manualDisconnectTAG = true;
        if (mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE) {
            mBleModelManager.setBLEmanualDisconnectTAG(manualDisconnectTAG);
            mBleModelManager.disconnectScannerInternal();
        } else if (mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP) {
            mSppModelManager.stopConnect();
        }
    }

    /**
     * The public disconnect. It marks the disconnect as manual, then closes the link on the
     * manager for the current protocol.
     */
    @Override
    public void disconnectScanner() {
        LogUtil.d(TAG, "---sdkmanager-disconnect()---");
        manualDisconnectTAG = true;
        if (mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE) {
            mBleModelManager.setBLEmanualDisconnectTAG(manualDisconnectTAG);
            mBleModelManager.disconnect();
        } else if (mProtocol == SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP) {
            mSppModelManager.stopConnect();
        }
    }

    /**
     * Creates each manager only once and gives the listener to both. If listener is null, the
     * managers are still created but keep whatever listener they had, while this class's field
     * becomes null.
     */
    public int setGlobalSdkListener(SdkEventListener listener) {
        LogUtil.d(TAG, "dcssdkSetDelegate() called...");
        globalSdkEventListener = listener;
        if (mBleModelManager == null) {
            mBleModelManager = new BleModelManager(mContext);
        }
        if (globalSdkEventListener != null) {
            mBleModelManager.setmEventListener(globalSdkEventListener);
        }

        if (mSppModelManager == null) {
            mSppModelManager = new SppModelManager(mContext);
        }
        if (globalSdkEventListener != null) {
            mSppModelManager.setmEventListener(globalSdkEventListener);
        }
        return 1;
    }

    @Override
    public void setScannerprotocol(SuperDefs.SuperDefs_PROTOCOL_TYPE protocol) {
        // Only the field changes. A scan or link that is already running is not stopped, so later
        // stop and disconnect calls go to the new protocol's manager. Set the protocol before
        // searching or connecting.
        mProtocol = protocol;
    }

    @Override
    public void setIsAutoConnect(boolean isAutoConnect) {
        // Kept both in the field and in preferences under "SDKAUTOCONNECT".
        isSDKAutoConnect = isAutoConnect;
        BTSPUtils.put(mContext, "SDKAUTOCONNECT", isSDKAutoConnect);
    }

    /**
     * 是否需要设备过滤
     */
    @Override
    public void setNeedFilter(boolean isNeedFilter) {
        // Written to both the field and preferences, so the reload in startManualSearch sees the
        // same value.
        isNeedFilterDevice = isNeedFilter;
        BTSPUtils.put(mContext, "SDKFILTERDEVICE", isNeedFilterDevice);
    }

    /**
     * 设置重连尝试次数
     *
     * @param count
     */
    @Override
    public void setAutoConnectMaxCount(int count) {
        // The count is only saved, with no range check.
        BTSPUtils.put(mContext, "SDKMAXRETRYCOUNT", count);
    }

    @Override
    public void setSppSystemBtAddress(String btAddress) {
        LogUtil.d(TAG, "---SETsppSystembtAddress---" + btAddress);
        BTSPUtils.put(mContext, TARGET_SPP_ADNROID_MAC_ADDRESS, btAddress);
    }

    /**
     * 设置扫描超时时长
     *
     * @param period
     */
    @Override
    public void setBleSearchTimeOut(int period) {
        LogUtil.d(TAG, "---setBleSearchTimeOut---" + period);
        // Accepts only 1 to 119999 ms. For example, 0 or 120000 is ignored and the stored value
        // stays, with 15000 read when none was saved. Takes effect at the next startScanLeDevice.
        if (period > 0 && period < 120000) {
            BTSPUtils.put(mContext, "SDKBLESEARCHPERIOD", period);
        }
    }

    @Override
    public String hid2com() {
        // Finds bonded keyboard-class devices that are also present as input devices. For each one
        // it makes a brief connect and disconnect, then removes the bond through the hidden
        // removeBond method found by reflection. Blocks at least one second per matching device,
        // so keep it off the main thread.
        LogUtil.d(TAG, "--do hid2com---");
        String txtMsg = "";
        try {
            BluetoothManager mBluetoothManager = (BluetoothManager) mContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                txtMsg = "HID device not connected！";
                return txtMsg;
            }
            List<String> inputList = new ArrayList<String>();
            // Collects the names of all current input devices so bonded devices can be matched
            // against them by name.
            int[] deviceIds = InputDevice.getDeviceIds();
            for (int deviceId : deviceIds) {
                InputDevice dev = InputDevice.getDevice(deviceId);
                if (dev != null) {
                    inputList.add(dev.getName());
                }
            }
            Set<BluetoothDevice> devs;
            Map<String, BluetoothDevice> hidMap = new HashMap<String, BluetoothDevice>();
            devs = mBluetoothAdapter.getBondedDevices();
            if (devs.size() == 0) {
                txtMsg = "HID device not connected！";
                return txtMsg;
            }
            for (BluetoothDevice device : devs) {
                if (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.PERIPHERAL_KEYBOARD) {
                    for (int index = 0; index < inputList.size(); index++) {
                        // Matches by substring, so a bonded "Scanner" matches an input device
                        // named "Scanner Keyboard". The map is keyed by name, so two bonded
                        // devices with the same name collapse into one entry.
                        if (inputList.get(index).contains(device.getName())) {
                            hidMap.put(device.getName(), device);
                            LogUtil.d(TAG, "hid device name：" + device.getName());
                        }
                    }
                }
            }
            LogUtil.d(TAG, "map zize+" + hidMap.size());
            if (hidMap.size() == 0) {
                txtMsg = "HID device not connected！";
                return txtMsg;
            }
            // txtMsg becomes "Switch successful!" only if every device gets through connect,
            // sleep, disconnect and bond removal. Any exception ends the loop and the result is
            // "Switch failed!".
            for (Map.Entry<String, BluetoothDevice> e : hidMap.entrySet()) {
                BluetoothDevice hfdevice = e.getValue();
                BleControlManager myBleControlManager = new
                        BleControlManager(mContext);
                myBleControlManager.connect(hfdevice);
                Thread.sleep(1000);
                myBleControlManager.disconnect();
                LogUtil.d(TAG, "doing=========");
                Method m = hfdevice.getClass().getMethod("removeBond");
                m.invoke(hfdevice);
                txtMsg = "Switch successful!";
            }
        } catch (Exception e) {
            e.printStackTrace();
            txtMsg = "Switch failed!";
        }
        return txtMsg;
    }

    @Override
    public void setBroadcastAction(String action) {
        // Saved to preferences only; nothing in this class reads it.
        BTSPUtils.put(mContext, "BROADCAST_ACTION", action);
    }

    @Override
    public void setBroadcastExtra(String extra) {
        // Saved to preferences only, like the broadcast action.
        BTSPUtils.put(mContext, "BROADCAST_EXTRA", extra);
    }

    @Override
    public void startManualSearch() {
        // Starts a manual search. Scan-to-connect mode is cleared so results are reported instead
        // of auto-connected. SPP restarts classic discovery, or does nothing if the adapter is
        // missing or off. BLE goes through doBleSctConnect, which reports errors itself.
        LogUtil.d(TAG, "---searchAllScanners---");
        setStcConnect(false);
        isNeedFilterDevice = (boolean) BTSPUtils.get(mContext,
                "SDKFILTERDEVICE", true);
        if (mProtocol == SuperDefs.SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                stopDiscovering();
                mBluetoothAdapter.startDiscovery();
            }
        } else if (mProtocol == SuperDefs.SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE) {
            doBleSctConnect();
        }
    }

    @Override
    public void stopManualSearch() {
        // Also clears scan-to-connect mode. For BLE, stopScanLeDevice also sends
        // eventDiscoveryFinshed.
        LogUtil.d(TAG, "--sdk--stopManualSearch---");
        setStcConnect(false);
        if (mProtocol == SuperDefs.SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
                LogUtil.d(TAG, "---sdk-spp-real-do-stopManualSearch---");
                mBluetoothAdapter.cancelDiscovery();
            }
        } else if (mProtocol == SuperDefs.SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE) {
            LogUtil.d(TAG, "---sdk-ble--do-stopManualSearch---");
            if (mBluetoothAdapter != null) {
                stopScanLeDevice();
            }
        }
    }

    /**
     * Setter for the mode flag read by the receiver and the LE scan callback.
     */
    public void setStcConnect(boolean isconnect) {
        isStcConnect = isconnect;
    }

    @Override
    public void stcConnect() {
        // For BLE this starts an LE scan that connects to the stored target when it appears. For
        // SPP it removes the bond of every bonded device through reflection, with each failure
        // logged and skipped; matching and connecting then happen in the discovery and bond-state
        // handlers.
        LogUtil.d(TAG, "---stcConnect---");
        setStcConnect(true);
        if (mProtocol == SuperDefs.SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE) {
            doBleSctConnect();
        } else if (mProtocol == SuperDefs.SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP) {
            LogUtil.d(TAG, "---stcConnect-spp- start-");
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : bondedDevices) {
                LogUtil.d(TAG, "---stcConnect-spp- ing device======: " + device.getName());
                try {
                    Method m = device.getClass().getMethod("removeBond");
                    m.invoke(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogUtil.d(TAG, "---stcConnect-spp- end-");
        }
    }

    @Override
    public void stcDisonnect() {
        // Leaves scan-to-connect mode. For BLE the scan stops and eventDiscoveryFinshed fires. For
        // SPP, discovery is cancelled only if it is running.
        LogUtil.d(TAG, "---stcDisonnect---");
        setStcConnect(false);
        if (mProtocol == SuperDefs.SuperDefs_PROTOCOL_TYPE.PROTOCOL_BLE) {
            stopScanLeDevice();
        } else if (mProtocol == SuperDefs.SuperDefs_PROTOCOL_TYPE.PROTOCOL_SPP) {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
                LogUtil.d(TAG, "---stcDisonnect---spp---");
                mBluetoothAdapter.cancelDiscovery();
                scanAttempts = 1000;
            }
        }
    }

    private void doSPPSctConnect() {
        LogUtil.d(TAG, "---doSPPSctConnect---");
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            disconnectScannerInternal();
            mSppModelManager.startServerAccept();
        } else {
            LogUtil.d(TAG, "---doSPPSctConnect---ERRORCODE_BT_NOT_OPEN---");
            if (globalSdkEventListener != null) {
                globalSdkEventListener.eventScannerConnectError(SuperDefs.SuperDefs_ERRORCODE.ERRORCODE_BT_NOT_OPEN);
            }
        }
    }
	
    private void startScanSppDevice() {
        LogUtil.d(TAG, "---startScanSppDevice---");
        stopDiscovering();
        mBluetoothAdapter.startDiscovery();
        scanAttempts = 0;
    }

    @Override
    public void discoveryFinished() {
        if (globalSdkEventListener != null) {
            globalSdkEventListener.eventDiscoveryFinshed();
        }
    }

    public void stopDiscovering() {
        // Checks isDiscovering first, so it is a no-op when there is no adapter or no discovery is
        // running.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            LogUtil.d(TAG, "---stopDiscovering---");
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    private void fiflerSppDevice(Intent intent) {
        LogUtil.d(TAG, "---fiflerSppDevice---");
        BluetoothDevice device = (BluetoothDevice) intent
                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Android reports addresses in upper case, so the stored target is upper-cased before
        // comparing, which lets a lower-case stored id still match.
        String address = (String) BTSPUtils.get(mContext, TARGET_MAC_ADDRESS, "");
        System.out.println("device名字+++++" + device.getName());
        System.out.println("device地址+++++" + device.getAddress());
        System.out.println("==========================================================");

        // On a match, discovery is stopped before the SPP connect starts.
        if (device.getAddress().equals(address.toUpperCase())) {
            scanAttempts = 0;
            stopDiscovering();
            mSppModelManager.connect(device);
        }
    }

    private void doBleSctConnect() {
        LogUtil.d(TAG, "---doBleSctConnect---");
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // The scanner is fetched again on every call and only while the adapter is enabled,
            // because startScanLeDevice uses this field. There are three outcomes: start a scan,
            // report that a scan is already running, or report that Bluetooth is off.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (!mBleScanning) {
                LogUtil.d(TAG, "---doBleSctConnect---startScanLeDevice---");
                startScanLeDevice();
            } else {
                LogUtil.d(TAG, "---doBleSctConnect---ERRORCODE_BT_IS_SCANNING---");
                if (globalSdkEventListener != null) {
                    globalSdkEventListener.eventScannerConnectError(SuperDefs.SuperDefs_ERRORCODE.ERRORCODE_BT_IS_SCANNING);
                }
            }
        } else {
            LogUtil.d(TAG, "---doBleSctConnect---ERRORCODE_BT_NOT_OPEN---");
            if (globalSdkEventListener != null) {
                globalSdkEventListener.eventScannerConnectError(SuperDefs.SuperDefs_ERRORCODE.ERRORCODE_BT_NOT_OPEN);
            }
        }
    }

    /**
     * Shared by manual search and scan-to-connect LE scans; isStcConnect decides which path a
     * result takes.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            long timestamp = System.currentTimeMillis();
            LogUtil.d(TAG, "---SDKManager---mScanCallback---onScanResult---");
            BluetoothDevice bd = result.getDevice();
            String address = bd.getAddress();
            LogUtil.d(TAG, "---onScanResult--address--" + address);
            if (isStcConnect) {// stc connect
                LogUtil.d(TAG, "是ble扫码连接" + isStcConnect);
                String targetAddress = (String) BTSPUtils.get(mContext, TARGET_MAC_ADDRESS, "");
                LogUtil.d(TAG, "------------------------------------onScanResult---TAGGET-ADDRESS--" + targetAddress.toUpperCase());
                // On a match the scan is stopped first, which also clears the timeout and fires
                // eventDiscoveryFinshed. Then the callback thread waits 100 ms before the BLE
                // connect.
                if (address.equals(targetAddress.toUpperCase())) {
                    stopScanLeDevice();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mBleModelManager.connect(bd);
                }
            } else {
                // A device is passed to the name and type filter only the first time its address
                // appears in this scan.
                if (!lastSeenMap.containsKey(address)) {
                    lastSeenMap.put(address, timestamp);
                    handleScannerFound(bd);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            LogUtil.d(TAG, "---SDKManager---mScanCallback---onBatchScanResults---");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            LogUtil.d(TAG, "---SDKManager---mScanCallback---onScanFailed---");
        }
    };

    private void startScanLeDevice() {
        // The steps run in order: reset the seen-address map, load the timeout, post the timeout
        // runnable, set the scanning flag, then start a low-latency scan. mBluetoothLeScanner must
        // already be set by doBleSctConnect. The empty filter list lets every advertiser through
        // to the callback.
        lastSeenMap = new HashMap<>();
        SCAN_PERIOD = (int) BTSPUtils.get(mContext,
                "SDKBLESEARCHPERIOD", 15000);
        // 经过预定扫描期后停止扫描
        mHandler.postDelayed(mRunnable, SCAN_PERIOD);
        mBleScanning = true;
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        LogUtil.d(TAG, "---startScanLeDevice---startScan---");
        mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
    }

    private void stopScanLeDevice() {
        LogUtil.d(TAG, "---stopScanLeDevice---");
        try {
            // The flag is cleared and the pending timeout removed first, so a stop made before the
            // timeout never produces a timeout error.
            mBleScanning = false;
            mHandler.removeCallbacks(mRunnable);
            if (null != mScanCallback && mBluetoothLeScanner != null) {
                LogUtil.d(TAG, "---sdk-real-stopManualSearch---");
                //is enabled
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothLeScanner.stopScan(mScanCallback);
                } else {
                    if (globalSdkEventListener != null) {
                        globalSdkEventListener.eventScannerConnectError(SuperDefs.SuperDefs_ERRORCODE.ERRORCODE_BT_NOT_OPEN);
                    }
                }
            }
            if (globalSdkEventListener != null) {
                globalSdkEventListener.eventDiscoveryFinshed();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Fires SCAN_PERIOD ms after the scan starts and acts only if still scanning. With the default
     * 15000, an unmatched scan stops after 15 s and reports ERRORCODE_BLE_SEARCH_TIMEOUT. Unlike
     * stopScanLeDevice, it does not send eventDiscoveryFinshed.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBleScanning) {
                mBleScanning = false;
                mBluetoothLeScanner.stopScan(mScanCallback);
                LogUtil.d(TAG, "time out=========time out======");
                if (globalSdkEventListener != null) {
                    globalSdkEventListener.eventScannerConnectError(SuperDefs.SuperDefs_ERRORCODE.ERRORCODE_BLE_SEARCH_TIMEOUT);
                }
            }
        }
    };

    /**
     * Levels 0 to 5 are copied unchanged into LogUtil.LOG_LEVEL; any other value, such as -1 or 9,
     * becomes 5.
     */
    public void setLoglevel(int loglevel) {
        switch (loglevel) {
            case 0:
                LogUtil.LOG_LEVEL = 0;
                break;
            case 1:
                LogUtil.LOG_LEVEL = 1;
                break;
            case 2:
                LogUtil.LOG_LEVEL = 2;
                break;
            case 3:
                LogUtil.LOG_LEVEL = 3;
                break;
            case 4:
                LogUtil.LOG_LEVEL = 4;
                break;
            case 5:
                LogUtil.LOG_LEVEL = 5;
                break;
            default:
                LogUtil.LOG_LEVEL = 5;
                break;
        }
    }
}
