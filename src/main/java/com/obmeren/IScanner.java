/*
 * Declares the 40 commands of the scanning service, each taking the caller's Context as its first
 * argument. They cover opening and closing the service; starting and stopping a scan for a chosen
 * function; success and failure sounds and vibration; how decoded data is output (mode, encoding,
 * Enter or TAB, prefix and suffix, trimming, a regular-expression filter, result broadcasts);
 * continuous scanning for barcodes and RFID; UHF power and mode; and the scan keys.
 */
package com.obmeren;

import android.content.Context;

/**
 * Commands for the terminal's built-in scan / keyboard-helper service. Each call is a one-way
 * command: nothing is returned.
 */
public interface IScanner {
	void Open(Context context);
	void Close(Context context);
	/**
	 * scanFunction selects what enableFunction, disableFunction, startScan and stopScan act on.
	 * Its values are not defined here.
	 */
	void enableFunction(Context context, int scanFunction);
	void disableFunction(Context context, int scanFunction);
	void startScan(Context context, int scanFunction);
	void stopScan(Context context, int scanFunction);
	void enablePlaySuccessSound(Context context, boolean isEnablePlaySuccessSound);
	void enablePlayFailureSound(Context context, boolean isEnablePlayFailureSound);
	void enableVibrate(Context context, boolean isEnableVibrate);
	void setOutputMode(Context context, int outputMode);
	void setBarcodeEncodingFormat(Context context, int encodingFormat);
	void setRFIDEncodingFormat(Context context, int encodingFormat);
	void enableEnter(Context context, boolean isEnableEnter);
	void enableTAB(Context context, boolean isEnableTAB);
	void setSuffix(Context context, String suffix);
	void setPrefix(Context context, String prefix);
	void interceptTrimLeft(Context context, int size);
	void interceptTrimRight(Context context, int size);
	void setScanOutTime(Context context, int scanOutTime);
	void filterCharacter(Context context, String RegularExpression);
	void setContinuousScanRFID(Context context, boolean isContinousScan);
	void setContinuousScanIntervalTimeRFID(Context context, int millisecond);
	void setContinuousScanTimeOutRFID(Context context, int millisecond);
	void setUHFPower(Context context, int power);
	void setContinuousScan(Context context, boolean isContinousScan);
	void setContinuousScanIntervalTime(Context context, int millisecond);
	void setContinuousScanTimeOut(Context context, int millisecond);
	void resetScan(Context context);
	void setScanKey(Context context, int type, int[] scanKey);
	void setScanFailureBroadcast(Context context, boolean isScanFailureBroadcast);
	void setScanResultBroadcast(Context context, String intentAction, String barcodeData);
	void setScanResultBroadcastRFID(Context context, String intentAction, String UHFData);
	void setGroupSeparator(Context context, boolean enable);
	void setReleaseScan(Context context, boolean enable);
	void enableAuxiliaryLight(Context context, boolean enable);
	void enableBarcodeNotRepeat(Context context, boolean enable);
	void setParam_zebra(Context context, int paramId, int paramValue);
	void setUHFMode(Context context, int mode);
	void setBarcodeContinuousMode(Context context, int mode);
	void enableBlockScankey(Context context, boolean enable);
}
