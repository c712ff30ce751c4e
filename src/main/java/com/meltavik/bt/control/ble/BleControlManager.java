/*
 * Holds at most one GATT client handle. connect opens it without auto-connect and keeps the
 * handle; disconnect tears it down and forgets it. The callback only logs state changes, so
 * nothing is discovered, read or written over this link.
 */
package com.meltavik.bt.control.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import com.meltavik.bt.control.utils.LogUtil;

/**
 * A short GATT connection to a scanner, used by hid2com to switch it from keyboard mode: connect,
 * then disconnect and close.
 */
@SuppressLint("MissingPermission")
public class BleControlManager {

    private static final String TAG = "BleControlManager";
    private final Context mContext;
    private BluetoothGatt gatt;

    public BleControlManager(Context ctx) {
        mContext = ctx;
    }

    public void connect(BluetoothDevice device) {
        LogUtil.d(TAG, "connect " + device.getAddress());
        gatt = device.connectGatt(mContext, false, callback);
    }

    public void disconnect() {
        if (gatt == null) {
            return;
        }
        // Disconnect comes before close, and the handle is then nulled, so calling disconnect
        // again does nothing.
        gatt.disconnect();
        gatt.close();
        gatt = null;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogUtil.d(TAG, "onConnectionStateChange status:" + status + " newState:" + newState);
        }
    };
}
