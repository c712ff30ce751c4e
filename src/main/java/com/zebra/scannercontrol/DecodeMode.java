package com.zebra.scannercontrol;

/**
 * How decode data reaches the app: raw SSI+ blocks (RAW_ADF_DATA_ON) or as the scanner's text.
 */
public enum DecodeMode {
    RAW_ADF_DATA_ON,
    RAW_ADF_DATA_OFF
}
