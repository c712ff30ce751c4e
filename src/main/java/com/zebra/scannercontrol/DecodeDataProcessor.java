package com.zebra.scannercontrol;

import java.io.ByteArrayOutputStream;

public class DecodeDataProcessor {

    /**
     * Returns null when videobaos is null. Otherwise it returns the bytes, converted to ASCII only
     * when that is requested.
     */
    public static byte []  getDecodeDataForBarcodeEvent (ByteArrayOutputStream videobaos, boolean isDataConversionAscii, DecodeMode dataMode) {

        byte [] arBaVideo = null;
        if (videobaos != null) {
            switch (dataMode) {
                case RAW_ADF_DATA_ON:

                    // In raw ADF mode the bytes are passed through as received, even when ASCII
                    // conversion is requested.
                    break;
                default:
                    if (isDataConversionAscii) {
                        ByteArrayOutputStream newBaOut = BluetoothScanner.SSIDecodeDataPlus.getASCIIDataFromRawData(videobaos);
                        // Only the local reference changes, so the caller's stream variable still
                        // points at the unconverted data.
                        videobaos = newBaOut;
                    }
                    break;
            }
            arBaVideo = videobaos.toByteArray();
        }
        return arBaVideo;

    }
}
