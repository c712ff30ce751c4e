/*
 * Keeps one Bluetooth LE link to a device exposing a UART-style GATT service, with a send path and
 * a receive path. The connect overloads open a GATT handle bound to the shared callback. On
 * connect, the callback starts service discovery. It then looks up the UART service under one of
 * two UUID sets and turns on notifications for the RX characteristic. Incoming RX values go both
 * to the SdkEventListener and out as a broadcast Intent, while Write pushes bytes to the TX
 * characteristic. If the SDKAUTOCONNECT preference is true, an unexpected disconnect schedules
 * reconnects with growing delays on the main looper. The listener must be set before connecting,
 * because several callbacks use it without a null check.
 */
package com.meltavik.bt.control.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.meltavik.bt.control.SdkEventListener;
import com.meltavik.bt.control.common.SuperDefs;
import com.meltavik.bt.control.utils.BTSPUtils;
import com.meltavik.bt.control.utils.LogUtil;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Permission lint is suppressed for the whole class, so callers must already hold the Bluetooth
 * permissions before any method here touches the adapter or a GATT handle.
 */
@SuppressLint("MissingPermission")
public class BleModelManager {

    /**
     * getConnectionState reports one of these three values; the value 1 is never assigned.
     */
    public static final int STATE_DISCONNECTED = 0;// currently disconnected;
    public static final int STATE_CONNECTING = 2;//currently connecting
    public static final int STATE_CONNECTED = 3;//currently connected

    /**
     * The active UUID fields are static and not final, and onServicesDiscovered may swap them. A
     * swap therefore lasts for every later connection in the process. The starting values equal
     * the FRK set, and CLIENT_UUID equals RX_UUID, so the descriptor lookup asks RX for a
     * descriptor carrying RX's own UUID.
     */
    public static UUID UART_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static UUID TX_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    public static UUID RX_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    public static UUID CLIENT_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");

    public static UUID UART_UUID_NODIC = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID TX_UUID_NODIC = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID RX_UUID_NODIC = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * 00002902 is the standard Client Characteristic Configuration descriptor, the one written to
     * enable notifications.
     */
    public static UUID CLIENT_UUID_NODIC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static UUID UART_UUID_FRK = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static UUID TX_UUID_FRK = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba");
    public static UUID RX_UUID_FRK = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");
    public static UUID CLIENT_UUID_FRK = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8");


    private static final String TAG = "BleModelManager";
    /**
     * Static and overwritten by the constructor and by connect(String, String, Context), so the
     * most recent context is used for connecting, preferences and broadcasts.
     */
    private static Context mContext;
    public static BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    // Current connection state - STATE_CONNECTED,STATE_CONNECTING,STATE_DISCONNECTED.
    private static int mConnectionState = STATE_DISCONNECTED;
    // Data for BLE module
    private static String mBluetoothDeviceAddress;
    private static String mBluetoothDeviceName;
    private BluetoothDevice mDevice;
    // Bluetooth characteristic for TX and RX lines.
    private BluetoothGattCharacteristic tx;
    private BluetoothGattCharacteristic rx;
    private BluetoothGattService uartService;
    /**
     * Re-read from the SDKAUTOCONNECT preference on every disconnect, so changing the preference
     * takes effect on the next drop.
     */
    private boolean shouldAutoReconnect;

    private Handler handler = new Handler(Looper.getMainLooper());
    private static final String ACTION_GATT_DISCONNECTING = "com.usr.bluetooth.le.ACTION_GATT_DISCONNECTING";


    // Reconnection parameters
    private static long INITIAL_RECONNECT_DELAY = 2000;
    /**
     * INITIAL_RECONNECT_DELAY is doubled before its first use, so with 5 retries the delays run
     * 4000, 8000, 16000, 30000, 30000 ms, capped by this value.
     */
    private static long MAX_RECONNECT_DELAY = 30000;
    private long currentReconnectDelay = INITIAL_RECONNECT_DELAY;
    /**
     * Overwritten from the SDKMAXRETRYCOUNT preference each time scheduleReconnect runs.
     */
    private static int MAX_RETRY_COUNT = 5;


    /**
     * When true, a disconnect still reports eventScannerDisconnected but no reconnect is
     * scheduled; connect(BluetoothDevice) clears it.
     */
    private boolean BLEmanualDisconnectTAG = false;

    private SdkEventListener mEventListener = null;
    // Broadcast action and extra key for received data
    private String broadcastActionValue = "com.superlead.bt_action";
    private String broadcastExtraValue = "bt_data";

    /**
     * Read and written both from GATT callbacks and from the main-looper reconnect runnable.
     */
    private volatile boolean isReconnecting = false;
    private volatile boolean isConnecting = false;
    /**
     * retryCount counts service-discovery retries within one connection; retryConnectCount counts
     * reconnect attempts in one auto-reconnect chain and survives across connect calls until
     * resetReconnectState.
     */
    int retryCount = 0;
    int retryConnectCount = 0;
    /**
     * Every handle opened by either connect overload is kept here, so the disconnect paths and the
     * reconnect runnable can close all of them, not only the latest gatt.
     */
    private ArrayList<BluetoothGatt> gattList;
    public void setmEventListener(SdkEventListener listener) {
        this.mEventListener = listener;
    }

    /**
     * The adapter is stored in a static field, so the last constructed instance decides the
     * adapter used by all of them.
     */
    public BleModelManager(Context ctx) {
        super();
        mContext = ctx;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        gattList = new ArrayList<>();
    }

    /**
     * Unlike the connect overloads, it records no address, leaves mConnectionState and
     * isConnecting unchanged and does not add the handle to gattList.
     */
    public void ConnectDevice(BluetoothDevice device) {
        gatt = device.connectGatt(mContext, false, callback);
    }

    /**
     * Returns silently when the adapter or address is null. It skips the busy check, the state
     * change and the retryCount reset done by connect(BluetoothDevice).
     */
    public void connect(String address, String name, Context context) {
        mContext = context;
        if (mBluetoothAdapter == null || address == null) {
            return;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return;
        }
        mBluetoothDeviceAddress = address;
        mBluetoothDeviceName = name;
        gatt = device.connectGatt(mContext, false, callback);
        gattList.add(gatt);

    }

    public void connect(BluetoothDevice device) {
        LogUtil.d(TAG, "connect++++1+++");
        // Broadcast action and extra key come from preferences on each call, with the field
        // defaults as fallback, and onCharacteristicChanged uses them.
        broadcastActionValue = (String) BTSPUtils.get(mContext, "BROADCAST_ACTION", "com.superlead.bt_action");
        broadcastExtraValue = (String) BTSPUtils.get(mContext, "BROADCAST_EXTRA", "bt_data");
        if (device == null) {
            return;
        }
        this.mDevice = device;

        // Removing any pending reconnect first stops a manual connect and a queued auto-reconnect
        // from both opening a link.
        cancelAutoReconnect();

        LogUtil.d(TAG, "connect---isConnecting:" + isConnecting + "------mConnectionState:" + mConnectionState);
        // Avoid simultaneous connection attempts (manual vs. auto-reconnect)
        if (isConnecting || mConnectionState == STATE_CONNECTED || mConnectionState == STATE_CONNECTING) {
            LogUtil.d(TAG, "Device is already connecting/connected. Ignoring new connection request.");
            return;
        }

        // isConnecting is raised before the state change, so a reconnect scheduled meanwhile backs
        // off in scheduleReconnect.
        isConnecting = true;
        BLEmanualDisconnectTAG = false;
        mBluetoothDeviceAddress = this.mDevice.getAddress();
        mBluetoothDeviceName = this.mDevice.getName();
        // Set connection state
        mConnectionState = STATE_CONNECTING;
        // No null check, so setmEventListener must have been called before this point.
        mEventListener.eventScannerConnectting(mBluetoothDeviceAddress);
        // Starts the service-discovery retry budget of onServicesDiscovered afresh for this
        // connection.
        retryCount = 0;
        // Closing the previous handle keeps the device down to one live client from this instance;
        // close failures are only logged.
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e){
                LogUtil.e(TAG, "Error closing previous GATT" + e.getMessage());
            }
            gatt = null;
        }
        // autoConnect is false, so Android makes a direct connect attempt instead of waiting in
        // the background.
        gatt = this.mDevice.connectGatt(mContext, false, callback);
        gattList.add(gatt);
        LogUtil.d("connectmodelmanager", "connect+gatt value-----------------" + gatt);
    }

    /**
     * Drops a queued reconnectRunnable; a reconnect attempt already running is not affected.
     */
    private void cancelAutoReconnect() {
        try {
            handler.removeCallbacks(reconnectRunnable);
            isReconnecting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the backoff to its start, so the next scheduleReconnect waits 4000 ms again.
     */
    private void resetReconnectState() {
        retryConnectCount = 0;
        currentReconnectDelay = INITIAL_RECONNECT_DELAY;
    }

    public static String getmBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    public static String getmBluetoothDeviceName() {
        return mBluetoothDeviceName;
    }

    /**
     * Returns the static state, which is shared by all instances.
     */
    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Starts an asynchronous RSSI read and returns 0 in every case; the reading itself arrives in
     * onReadRemoteRssi.
     */
    public int getRSSI() {
        if (gatt == null) return 0;
        gatt.readRemoteRssi();
        return 0;
    }

    public void setBLEmanualDisconnectTAG(boolean tag) {
        this.BLEmanualDisconnectTAG = tag;
    }

    /**
     * Does nothing until service discovery has set tx, and nothing again after a disconnect clears
     * it. A false result from writeCharacteristic is only logged, not reported to the caller.
     */
    public void Write(byte[] data) {
        if (tx == null) {
            return;
        }
        tx.setValue(data);
        if (gatt.writeCharacteristic(tx)) {
            LogUtil.d("BLEBLE", "Sent: ");
        } else {
            LogUtil.d("BLEBLE", "Couldn't write TX characteristic!");
        }
    }

    /**
     * Closes every tracked handle and marks the state disconnected without notifying the listener.
     * It leaves a queued reconnect in place, which it does not cancel.
     */
    public void disconnectScannerInternal() {
        LogUtil.d(TAG, "---bleManager-disconnectScannerInternal()---");
        LogUtil.d(TAG, "gatt value-----------------" + gatt);
        try {
            // Logs the gattList size before the null check below, so a null list reaches the catch
            // block.
            LogUtil.d("disconnectScannerInternal++", "listgatt的长度-----------------" + gattList.size());

            resetReconnectState();
            if (gattList != null && (gattList.size() > 0)) {
                for (int i = 0; i < gattList.size(); i++) {
                    BluetoothGatt mGatt = gattList.get(i);
                    LogUtil.d("disconnectScannerInternal++", "list中gatt-----------------" + mGatt);
                    if (mGatt != null) {
                        mGatt.disconnect();
                        LogUtil.d("disconnectScannerInternal++", "disconnect--1----" + mGatt);
                        mGatt.close();
                        LogUtil.d("disconnectScannerInternal++", "close--1----" + mGatt);
                        LogUtil.d("disconnectScannerInternal++", "remove--1-----" + mGatt);
                        tx = null;
                        rx = null;
                        mConnectionState = STATE_DISCONNECTED;
                    }
                }
                gattList.clear();
                this.gatt = null;
                LogUtil.d("gatt++", "nulllll------");
            }

            isConnecting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Manual teardown: cancels auto-reconnect, closes every tracked handle and reports one
     * eventScannerDisconnected. With an empty gattList it sends no event and leaves the state
     * unchanged.
     */
    public void disconnect() {
        LogUtil.d(TAG, "---bleManager-disconnect()---");
        LogUtil.d(TAG, "gatt value-----------------" + gatt);
        try {
            LogUtil.d("disconnect++", "listgatt的长度-----------------" + gattList.size());

            cancelAutoReconnect();
            resetReconnectState();
            if (gattList != null && (gattList.size() > 0)) {
                boolean disTag = true;
                for (int i = 0; i < gattList.size(); i++) {
                    BluetoothGatt mGatt = gattList.get(i);
                    LogUtil.d("disconnect++", "list中gatt-----------------" + mGatt);
                    if (mGatt != null) {
                        mGatt.disconnect();
                        LogUtil.d("disconnect++", "disconnect--1----" + mGatt);
                        mGatt.close();
                        LogUtil.d("dclose++", "close--1----" + mGatt);
                        LogUtil.d("remove++", "remove--1-----" + mGatt);
                        tx = null;
                        rx = null;
                        mConnectionState = STATE_DISCONNECTED;

                        // disTag limits the listener call to the first non-null handle, so three
                        // tracked handles still give one disconnect event.
                        if (disTag) {
                            LogUtil.d("disconnect++", "disconnect-----return----eventScannerDisconnected");
                            mEventListener.eventScannerDisconnected(mBluetoothDeviceAddress);
                            disTag = false;
                        }
                    }
                }
                gattList.clear();
                this.gatt = null;
                LogUtil.d("gatt++nulllll", "nulllll------");
            }

            isConnecting = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives up once retryConnectCount reaches the preference limit. With limit 5, calls six onward
     * send ERRORCODE_RECONNECT_MAXRETRIESEXCEEDED and reset the counters.
     */
    private void scheduleReconnect() {
        // Abort if manual connection is in progress
        if (isConnecting) {
            LogUtil.d(TAG, "Skipping auto-reconnect: Manual connect in progress");
            return;
        }

        // Chained assignment: the preference value also replaces the static MAX_RETRY_COUNT used
        // in the log line.
        int maxRetryCount = MAX_RETRY_COUNT = (int) BTSPUtils.get(mContext, "SDKMAXRETRYCOUNT", 5);
        if (this.retryConnectCount >= maxRetryCount) {
            LogUtil.w(TAG, "Reconnect failed after " + MAX_RETRY_COUNT + " attempts");
            if (mEventListener != null) {
                mEventListener.eventScannerConnectError(SuperDefs.SuperDefs_ERRORCODE.ERRORCODE_RECONNECT_MAXRETRIESEXCEEDED);
            }
            resetReconnectState();
            return;
        }
        retryConnectCount++;
        // Doubling happens before posting, so attempt 1 waits 4000 ms, and attempt 4 hits the
        // 30000 ms cap (16000 doubled would be 32000).
        currentReconnectDelay = Math.min(currentReconnectDelay * 2, MAX_RECONNECT_DELAY);
        LogUtil.d(TAG, "Scheduling reconnect attempt " + retryConnectCount + " in " + currentReconnectDelay + "ms");
        // The runnable runs on the main looper because the handler was built with
        // Looper.getMainLooper().
        handler.postDelayed(reconnectRunnable, currentReconnectDelay);
        isReconnecting = true;
    }

    // BLE connection status ,triggered when connection state changed.
    private BluetoothGattCallback callback = new BluetoothGattCallback() {
        // Handles link up and link down. Link up clears the connecting and backoff state and
        // starts discovery. Link down either notifies the listener or, with auto-connect on, may
        // also schedule a reconnect.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtil.v("BLEBLE", "onConnectionStateChange!" + newState);
            LogUtil.v("BLEBLE", "gatt object !" + gatt);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                LogUtil.v("BLEBLE", "Connected!---");
                isConnecting = false;
                isReconnecting = false;
                resetReconnectState();
                mConnectionState = STATE_CONNECTED;
                mEventListener.eventScannerConnected(mBluetoothDeviceAddress, mDevice);
                // Discovery starts only once the link is up; its result arrives in
                // onServicesDiscovered.
                if (!gatt.discoverServices()) {
                    LogUtil.v("BLEBLE", "Failed to start discovering services!");
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                LogUtil.v("BLEBLE", "Disconnected!");
                isConnecting = false;
                mConnectionState = STATE_DISCONNECTED;
                shouldAutoReconnect = (boolean) BTSPUtils.get(mContext, "SDKAUTOCONNECT", false);
                if (shouldAutoReconnect) {
                    // retryConnectCount is 0 only on the first drop of a chain, so the listener
                    // hears one disconnect per chain, not one per failed attempt.
                    if (retryConnectCount == 0) {
                        LogUtil.v("onConnectionStateChange---","AutoConnect model----first----eventScannerDisconnected");
                        mEventListener.eventScannerDisconnected(mBluetoothDeviceAddress);
                    }
                    // isConnecting was cleared above, so scheduleReconnect's busy check does not
                    // block this call.
                    if (!BLEmanualDisconnectTAG) {
                        scheduleReconnect();
                    }
                } else {
                    LogUtil.v("onConnectionStateChange---","common------eventScannerDisconnected");
                    mEventListener.eventScannerDisconnected(mBluetoothDeviceAddress);
                }
            } else {
                LogUtil.v("BLEBLE", "Connection state changed.  New state: " + newState);
            }
        }

        // Even when discovery fails it still looks up the UART service, so a failed status leads
        // into the retry branch below.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtil.v("onServicesDiscovered", "status+"+status);
            if (status == gatt.GATT_SUCCESS) {
                // Requests a 247-byte MTU, then sleeps 200 ms on the callback thread before going
                // on to the characteristic setup.
                gatt.requestMtu(247);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtil.v("BLEBLE", "Service discovery completed!");
            } else {
                LogUtil.v("BLEBLE", "Service discovery failed with status: " + status);
            }
            // Save reference to each UART characteristic.
            LogUtil.v("BLEBLE", BleModelManager.UART_UUID.toString());
            uartService = gatt.getService(BleModelManager.UART_UUID);
            if (uartService == null) {
                LogUtil.v("BLEBLE", "service error");
                // Example: failures 1 to 8 rediscover with the current UUID set. Failure 9 swaps
                // sets and tries once more. Failure 10 stops, leaving tx and rx null.
                retryCount++;
                if (retryCount < 10) {
                    LogUtil.v("BLEBLE", "do retry discovery---" + retryCount);
                    // On the last retry, switch to the other UART UUID set
                    if (retryCount == 9) {
                        // Swaps between the NODIC and FRK sets; any other UART_UUID value is left
                        // unchanged.
                        if (UART_UUID.equals(UART_UUID_NODIC)) {
                            UART_UUID = UART_UUID_FRK;
                            TX_UUID = TX_UUID_FRK;
                            RX_UUID = RX_UUID_FRK;
                            CLIENT_UUID = CLIENT_UUID_FRK;
                        } else if (UART_UUID.equals(UART_UUID_FRK)) {
                            UART_UUID = UART_UUID_NODIC;
                            TX_UUID = TX_UUID_NODIC;
                            RX_UUID = RX_UUID_NODIC;
                            CLIENT_UUID = CLIENT_UUID_NODIC;
                        }
                    }
                    if (!gatt.discoverServices()) {
                        LogUtil.v("BLEBLE", "Failed to start discovering services!");
                    }
                }
                return;
            }
            LogUtil.v("BLEBLE", "=====================================");
            // tx may come back null while rx is found; the link then receives data, but Write
            // sends nothing.
            tx = uartService.getCharacteristic(TX_UUID);
            rx = uartService.getCharacteristic(RX_UUID);
            if (rx == null) {
                LogUtil.v("BLEBLE", "RX characteristic not found!");
                return;
            }
            if (tx != null) {
                tx.getProperties();
            }
            // Enable notifications for RX characteristic changes.
            if (!gatt.setCharacteristicNotification(rx, true)) {
                LogUtil.v("BLEBLE", "Couldn't set notifications for RX characteristic!");
            }
            // Enable related Descriptor notifications for specific RX characteristic.
            if (rx.getDescriptor(CLIENT_UUID) != null) {
                // Writing ENABLE_NOTIFICATION_VALUE to this descriptor is what makes the
                // peripheral push RX changes to onCharacteristicChanged.
                BluetoothGattDescriptor rxDescriptor = rx.getDescriptor(CLIENT_UUID);
                rxDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(rxDescriptor)) {
                    LogUtil.v("BLEBLE", "Couldn't write RX client descriptor value!");
                    // A rejected descriptor write is reported to the listener as
                    // ERRORCODE_WRITEDESCRIPTOR; the link stays up.
                    mEventListener.eventScannerConnectError(SuperDefs.SuperDefs_ERRORCODE.ERRORCODE_WRITEDESCRIPTOR);
                }
            } else {
                LogUtil.v("BLEBLE", "Could get RX client descriptor! n!");
            }
        }

        // Every RX notification goes out twice: first to the listener, then as a broadcast whose
        // action and extra key were loaded in connect(BluetoothDevice).
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            LogUtil.d("onCharacteristicChanged", "onCharacteristicChanged+gatt value-----------------" + gatt);
            final byte[] data = characteristic.getValue();
                if (mEventListener != null) {
                    // Passes the raw bytes together with the constant 11 and the address recorded
                    // by the last connect.
                    mEventListener.eventBarcode(data, 11, mBluetoothDeviceAddress);
                }
                try {
                    Intent intent = new Intent();
                    intent.setAction(broadcastActionValue);
                    intent.putExtra(broadcastExtraValue, data);
                    mContext.sendBroadcast(intent);
                } catch (Exception e) {
                    // A failure while broadcasting is rethrown unchecked, on the GATT callback
                    // thread.
                    throw new RuntimeException(e);
                }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    /**
     * One reconnect attempt: it closes every tracked handle and clears gatt, then reconnects to
     * the saved address.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // With no saved address or adapter, the attempt is skipped and no further reconnect is
            // scheduled.
            if (mBluetoothDeviceAddress != null && mBluetoothAdapter != null) {
                LogUtil.d(TAG, "Reconnecting... Attempt " + retryConnectCount);
                LogUtil.d(TAG,"scheduleReconnect-----clean start================");
                if (gattList != null && (gattList.size() > 0)) {
                    LogUtil.d(TAG,"scheduleReconnect-----clean gattList.size:--"+gattList.size());
                    for (int i = 0; i < gattList.size(); i++) {
                        BluetoothGatt mGatt = gattList.get(i);
                        if (mGatt != null) {
                            mGatt.disconnect();
                            mGatt.close();
                        }
                    }
                    gattList.clear();
                    gatt = null;
                }
                LogUtil.d(TAG,"scheduleReconnect-----clean end================");
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
                // connect resets retryCount but not retryConnectCount, so the backoff chain
                // continues. A later link-up resets it, and a further drop schedules the next
                // step.
                connect(device);
            }
        }
    };
}
