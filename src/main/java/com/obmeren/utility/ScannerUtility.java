/*
 * Exposes one process-wide IScanner that forwards calls to one of two scanner implementations,
 * chosen from the Android SDK level when the singleton is first built. Callers get it through
 * getScannerInerface, then call Open, the configuration methods and startScan/stopScan on it; this
 * class enforces no call order itself. Most methods go to the chosen delegate iScanner, but
 * setUHFMode, setBarcodeContinuousMode and enableBlockScankey always go to the new-style
 * implementation, whatever the device level.
 */
package com.obmeren.utility;

import android.content.Context;
import android.os.Build;

import com.obmeren.IScanner;

public class ScannerUtility implements IScanner{
	/**
	 * Lazily created singleton; volatile so that a thread which sees it non-null in the unlocked
	 * check of getScannerInerface also sees the fully constructed object.
	 */
	private static volatile ScannerUtility scannerInerface=null;
	/**
	 * Both implementations are fetched before the constructor body runs, so the constructor can
	 * pick one and the new-only methods can still reach newActionUtility.
	 */
	private IScanner oldActionUtility=ScannerOldActionUtility.getScannerInerface();
	private IScanner newActionUtility=ScannerNewActionUtility.getScannerInerface();
	/**
	 * Delegate for the shared interface methods; set once in the constructor and not reassigned
	 * afterwards.
	 */
	private IScanner iScanner=null;
	private ScannerUtility() {
		// Example: a device reporting SDK_INT 28 gets newActionUtility, while 27 or 29 gets
		// oldActionUtility, because the test is equality and not a range.
		if(isNewScanner()){
			iScanner=newActionUtility;
		}else{
			iScanner=oldActionUtility;
		}
	}
	/**
	 * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
	 * the inner check stops two threads that both saw null from building two instances.
	 */
	public static ScannerUtility getScannerInerface(){
		if(scannerInerface==null){
			synchronized (ScannerUtility.class) {
				if(scannerInerface==null){
					scannerInerface=new ScannerUtility();
				}
			}
		}
		return scannerInerface;
	}
	// Only API level 28 devices use the new-style scanner interface
	private static boolean isNewScanner() {  
		return  Build.VERSION.SDK_INT==Build.VERSION_CODES.P;
	}
	@Override
	public void Open(Context context) {
		// Like every shared method below, this only forwards to the delegate chosen at
		// construction; any effect, exception or ordering rule comes from that implementation.
		iScanner.Open(context);
	}

	@Override
	public void Close(Context context) {
		iScanner.Close(context);
	}

	@Override
	public void enableFunction(Context context, int scanFunction) {
		iScanner.enableFunction(context, scanFunction);
	}

	@Override
	public void disableFunction(Context context, int scanFunction) {
		iScanner.disableFunction(context, scanFunction);
	}

	@Override
	public void startScan(Context context, int scanFunction) {
		iScanner.startScan(context, scanFunction);
	}

	@Override
	public void stopScan(Context context, int scanFunction) {
		iScanner.stopScan(context, scanFunction);
	}

	@Override
	public void enablePlaySuccessSound(Context context,
			final boolean isEnablePlaySuccessSound) {
		iScanner.enablePlaySuccessSound(context,
				isEnablePlaySuccessSound);
	}

	@Override
	public void enablePlayFailureSound(Context context,
			final boolean isEnablePlayFailureSound) {
		iScanner.enablePlayFailureSound(context,
				isEnablePlayFailureSound);
	}

	@Override
	public void enableVibrate(Context context,
			final boolean isEnableVibrate) {
		iScanner.enableVibrate(context, isEnableVibrate);
	}

	@Override
	public void setOutputMode(Context context, int outputMode) {
		iScanner.setOutputMode(context, outputMode);
	}

	@Override
	public void setBarcodeEncodingFormat(Context context,
			int encodingFormat) {
		iScanner.setBarcodeEncodingFormat(context,
				encodingFormat);
	}

	@Override
	public void setRFIDEncodingFormat(Context context, int encodingFormat) {
		iScanner.setRFIDEncodingFormat(context, encodingFormat);
	}

	@Override
	public void enableEnter(Context context, final boolean isEnableEnter) {
		iScanner.enableEnter(context, isEnableEnter);
	}

	@Override
	public void enableTAB(Context context, final boolean isEnableTAB) {
		iScanner.enableTAB(context, isEnableTAB);
	}

	@Override
	public void setSuffix(Context context, final String suffix) {
		iScanner.setSuffix(context, suffix);
	}

	@Override
	public void setPrefix(Context context, final String prefix) {
		iScanner.setPrefix(context, prefix);
	}

	@Override
	public void interceptTrimLeft(Context context, final int size) {
		iScanner.interceptTrimLeft(context, size);
	}

	@Override
	public void interceptTrimRight(Context context, final int size) {
		iScanner.interceptTrimRight(context, size);
	}

	@Override
	public void setScanOutTime(Context context, final int scanOutTime) {
		iScanner.setScanOutTime(context, scanOutTime);
	}

	@Override
	public void filterCharacter(Context context,
			String RegularExpression) {
		iScanner.filterCharacter(context, RegularExpression);
	}

	@Override
	public void setContinuousScanRFID(Context context,
			final boolean isContinousScan) {
		iScanner.setContinuousScanRFID(context, isContinousScan);
	}

	@Override
	public void setContinuousScanIntervalTimeRFID(Context context,
			final int millisecond) {
		iScanner.setContinuousScanIntervalTimeRFID(context,
				millisecond);
	}

	@Override
	public void setContinuousScanTimeOutRFID(Context context,
			final int millisecond) {
		iScanner.setContinuousScanTimeOutRFID(context, millisecond);
	}

	@Override
	public void setUHFPower(Context context, final int power) {
		iScanner.setUHFPower(context, power);
	}

	@Override
	public void setContinuousScan(Context context,
			final boolean isContinousScan) {
		iScanner.setContinuousScan(context, isContinousScan);
	}

	@Override
	public void setContinuousScanIntervalTime(Context context,
			final int millisecond) {
		iScanner.setContinuousScanIntervalTime(context,
				millisecond);
	}

	@Override
	public void setContinuousScanTimeOut(Context context,
			final int millisecond) {
		iScanner.setContinuousScanTimeOut(context, millisecond);
	}

	@Override
	public void resetScan(Context context) {
		iScanner.resetScan(context);
	}

	@Override
	public void setScanKey(Context context, int type,
			int[] scanKey) {
		// The key array is handed over as given; no copy or null check is made here.
		iScanner.setScanKey(context, type, scanKey);
	}

	@Override
	public void setScanFailureBroadcast(Context context,
			boolean isScanFailureBroadcast) {
		iScanner.setScanFailureBroadcast(context,
				isScanFailureBroadcast);
	}

	@Override
	public void setScanResultBroadcast(Context context,
			String intentAction, String barcodeData) {
		iScanner.setScanResultBroadcast(context,intentAction,
				barcodeData);
	}
	@Override
	public void setScanResultBroadcastRFID(Context context,
			String intentAction, String UHFData) {
		iScanner.setScanResultBroadcastRFID(context,
				intentAction, UHFData);
	}
	@Override
	public void setGroupSeparator(Context context, boolean enable) {
		iScanner.setGroupSeparator(context, enable);
	}

	//以下为新旧公共接口
	@Override
	public void setReleaseScan(Context context, boolean enable) {
		iScanner.setReleaseScan(context, enable);
	}

	@Override
	public void enableAuxiliaryLight(Context context, boolean enable) {
		iScanner.enableAuxiliaryLight(context, enable);
	}

	@Override
	public void enableBarcodeNotRepeat(Context context, boolean enable) {
		iScanner.enableBarcodeNotRepeat(context, enable);
	}

//zebra专属
@Override
public void setParam_zebra(Context context, int paramId, int paramValue) {
	// Forwarded to the chosen delegate like the shared methods, so on devices other than level 28
	// it reaches the old-style implementation.
	iScanner.setParam_zebra(context, paramId, paramValue);
}

	//以下为新接口
	@Override
	public void setUHFMode(Context context, int mode) {
		// Bypasses iScanner and calls newActionUtility directly, so on a device where the old
		// implementation was chosen, this call still goes to the new one while calls such as Open
		// went to the old one.
		newActionUtility.setUHFMode(context,mode);
	}
	/**
	 * 连扫模式
	 */
	@Override
	public void setBarcodeContinuousMode(Context context, int mode) {
		// Also sent straight to newActionUtility regardless of SDK level.
		newActionUtility.setBarcodeContinuousMode(context, mode);
	}
@Override
public void enableBlockScankey(Context context, boolean enable) {
	newActionUtility.enableBlockScankey(context,enable);
}
}
