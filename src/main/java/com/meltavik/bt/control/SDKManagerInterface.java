/*
 * Declares the SDK calls: linking to a scanner over either protocol of SuperDefs, setting the
 * event listener, writing raw bytes or bytes behind a given format, tuning search, filtering and
 * auto-connect, and setting a broadcast action and extra.
 */
package com.meltavik.bt.control;

import android.bluetooth.BluetoothDevice;

import com.meltavik.bt.control.common.SuperDefs;

/**
 * Calls of the SDK, implemented by SDKManager.
 */
public interface SDKManagerInterface {

    int connectScanner(BluetoothDevice bt);

    int sdkSetListener(SdkEventListener listener);

    int writeData(byte[] databuffer);

    int writeCommonFormat(byte[] commonformat, byte[] databuffer);

    void disconnectScanner();

    void setScannerprotocol(SuperDefs.SuperDefs_PROTOCOL_TYPE protocol);

    void setIsAutoConnect(boolean isAutoConnect);

    void setNeedFilter(boolean isNeedFilter);

    void setAutoConnectMaxCount(int count);

    void setSppSystemBtAddress(String btAddress);

    void setBleSearchTimeOut(int period);

    String hid2com();

    void setBroadcastAction(String action);

    void setBroadcastExtra(String extra);

    void startManualSearch();

    void stopManualSearch();

    void stcConnect();

    void stcDisonnect();

    void discoveryFinished();
}
