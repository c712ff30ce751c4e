package com.meltavik.bt.control;

import android.bluetooth.BluetoothDevice;

import com.meltavik.bt.control.common.SuperDefs;

/**
 * Events of the SDK, raised by the BLE and SPP managers and by SDKManager.
 */
public interface SdkEventListener {

    void eventBarcode(byte[] data, int type, String address);

    void eventDiscoveryFinshed();

    void eventScannerConnectError(SuperDefs.SuperDefs_ERRORCODE errorCode);

    void eventScannerConnected(String address, BluetoothDevice device);

    void eventScannerConnectting(String address);

    void eventScannerDisconnected(String address);

    void eventScannerSearch(BluetoothDevice device);
}
