package com.meltavik.bt.control.common;

/**
 * Constants of the SDK.
 */
public class SuperDefs {

    /**
     * Link to the scanner: classic RFCOMM (SPP) or Bluetooth Low Energy.
     */
    public static enum SuperDefs_PROTOCOL_TYPE {
        PROTOCOL_SPP,
        PROTOCOL_BLE
    }

    /**
     * Codes passed to eventScannerConnectError.
     */
    public static enum SuperDefs_ERRORCODE {
        ERRORCODE_SPP_SEARCH_TIMEOUT,
        ERRORCODE_BT_NOT_OPEN,
        ERRORCODE_BT_IS_SCANNING,
        ERRORCODE_BLE_SEARCH_TIMEOUT,
        ERRORCODE_RECONNECT_MAXRETRIESEXCEEDED,
        ERRORCODE_WRITEDESCRIPTOR
    }
}
