package com.zebra.scannercontrol;

import java.io.ByteArrayOutputStream;

public class DecodeDataProcessor {

    /**
     * Returns null when decodeStream is null. Otherwise it returns the bytes, converted to ASCII only
     * when that is requested.
     */
    public static byte []  getDecodeDataForBarcodeEvent (ByteArrayOutputStream decodeStream, boolean isDataConversionAscii, DecodeMode dataMode) {

        byte [] decodeBytes = null;
        if (decodeStream != null) {
            switch (dataMode) {
                case RAW_ADF_DATA_ON:

                    // In raw ADF mode the bytes are passed through as received, even when ASCII
                    // conversion is requested.
                    break;
                default:
                    if (isDataConversionAscii) {
                        // Only the local reference changes, so the caller's stream variable still
                        // points at the unconverted data.
                        decodeStream = BluetoothScanner.SSIDecodeDataPlus.getASCIIDataFromRawData(decodeStream);
                    }
                    break;
            }
            decodeBytes = decodeStream.toByteArray();
        }
        return decodeBytes;

    }
}
