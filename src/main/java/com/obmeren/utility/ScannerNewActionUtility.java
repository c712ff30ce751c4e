/*
 * Sends scanner and RFID settings and commands to a separate service as Android broadcast intents,
 * one action string per setting. A single instance is created lazily by getScannerInerface, and
 * the private constructor makes that the only way to get one. Each IScanner method first returns
 * silently when the Context is null. It then builds an Intent for its action, puts its arguments
 * under fixed extra keys and calls sendBroadcast, so no method returns a result or learns whether
 * a receiver acted. The methods share no changing state: isDebug stays false and logI has an empty
 * body, and only enableFunction and disableFunction hold the caller after sending, for 100 ms.
 */
package com.obmeren.utility;

import android.content.Context;
import android.content.Intent;

import com.obmeren.IScanner;

/**
 * Package-private, so code outside com.obmeren.utility cannot name this class and can use it only
 * as an IScanner.
 */
class ScannerNewActionUtility implements IScanner {

	/**
	 * Holds the single instance; it stays null until the first getScannerInerface call creates it.
	 */
	private static ScannerNewActionUtility scannerInerface = null;
	/**
	 * Log tag passed with every logI call in this class.
	 */
	private String TAG = "ScannerInerface";
	/**
	 * Gates most logI calls; it starts false and nothing in this class assigns it, so those
	 * branches never run.
	 */
	private boolean isDebug = false;
    /**
     * Public, unlike most action names here, so code elsewhere can refer to it; setUHFMode sends
     * it with the mode under the extra key "mode".
     */
    public static final String ACTION_UHF_MODE = "com.rscja.scanner.action.UHF_MODE";//UHF模式
	public static final String ACTION_BARCODE_CONTINUOUS_MODE="com.rscja.scanner.action.BARCODE_CONTINUOUS_MODE";//扫描头连续扫描模式
	public static final String ACTION_BLOCK_SCANKEY="com.rscja.scanner.action.BLOCK_SCANKEY";//拦截扫描按键

    /**
     * These action strings are the contract with the receiving side: each method sends exactly one
     * of them, so a receiver filtering on an old string would stop getting the intent if a value
     * here changed.
     */
    private static final String ACTION_OPEN = "com.rscja.scanner.action.OPEN_BARCODE_RFID";//键盘助手总开关
	private static final String ACTION_CLOSE = "com.rscja.scanner.action.CLOSE_BARCODE_RFID";//关闭键盘助手
	private static final String ACTION_ENABLE_FUNCTION = "com.rscja.scanner.action.ENABLE_FUNCTION_BARCODE_RFID";//打开模块
	private static final String ACTION_DISABLE_FUNCTION = "com.rscja.scanner.action.DISABLE_FUNCTION_BARCODE_RFID";//关闭模块
	private static final String ACTION_START = "com.rscja.scanner.action.START_BARCODE_RFID";//开始扫描或者读卡
	private static final String ACTION_STOP = "com.rscja.scanner.action.STOP_BARCODE_RFID";//停止扫描或者停止读卡
	private static final String ACTION_SUCCESS_SOUND = "com.rscja.scanner.action.SUCCESS_SOUND_BARCODE_RFID";//播放提示音
	private static final String ACTION_FAIL_SOUND = "com.rscja.scanner.action.FAIL_SOUND_BARCODE_RFID";//播放提示音
	private static final String ACTION_VIBRATE = "com.rscja.scanner.action.VIBRATE_BARCODE_RFID";//扫码成功是否震动提示
	private static final String ACTION_OUTPUT = "com.rscja.scanner.action.OUTPUT_BARCODE_RFID";//输出模式

	private static final String ACTION_FORMAT_BARCODE = "com.rscja.scanner.action.FORMAT_BARCODE";//设置条码编码格式
	private static final String ACTION_FORMAT_RFID = "com.rscja.scanner.action.FORMAT_RFID";//设置RFID编码格式
	
	private static final String ACTION_ENABLE_ENTER = "com.rscja.scanner.action.ENABLE_ENTER_BARCODE_RFID";//是否启用回车
	private static final String ACTION_ENABLE_TAB = "com.rscja.scanner.action.ENABLE_TAB_BARCODE_RFID";//是否启用tab
	private static final String ACTION_PREFIX_CHARACTER = "com.rscja.scanner.action.PREFIX_CHARACTER_BARCODE_RFID";//设置前缀字符
	private static final String ACTION_SUFFIX_CHARACTER = "com.rscja.scanner.action.SUFFIX_CHARACTER_BARCODE_RFID";//设置后缀字符
	private static final String ACTION_TRIM_LEFT_CHARACTER = "com.rscja.scanner.action.TRIM_LEFT_CHARACTER_BARCODE_RFID";//截取左边字符串
	private static final String ACTION_TRIM_RIGHT_CHARACTER = "com.rscja.scanner.action.TRIM_RIGHT_CHARACTER_BARCODE_RFID";//截取右边字符串
	private static final String ACTION_TIMEOUT = "com.rscja.scanner.action.TIMEOUT_BARCODE_RFID";//设置超时时间
	private static final String ACTION_FILTER_CHARACTER = "com.rscja.scanner.action.FILTER_CHARACTER_BARCODE_RFID";//过滤字符
	private static final String ACTION_RESET_CONFIG = "com.rscja.scanner.action.RESET_CONFIG_BARCODE_RFID";//恢复出厂设置
	private static final String ACTION_UHF_POWER = "com.rscja.scanner.action.UHF_POWER";//设置RFID功率
	
	/**
	 * RFID variants of the three continuous-scan settings; they use the same extra keys as the
	 * barcode variants below, so only the action tells the receiver which module is meant.
	 */
	private static final String ACTION_CONTINUOUS_SCAN_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_RFID";//是否连续扫描
	private static final String ACTION_CONTINUOUS_SCAN_INTERVAL_TIME_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_INTERVAL_TIME_RFID";//设置连续读卡间隔时间
	private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID = "com.rscja.scanner.action.CONTINUOUS_SCAN_TIMEOUT_RFID";//设置连续扫描超时时间
	
	private static final String ACTION_CONTINUOUS_SCAN = "com.rscja.scanner.action.CONTINUOUS_SCAN_BARCODE_RFID";//是否连续扫描
	private static final String ACTION_CONTINUOUS_SCAN_INTERVAL_TIME = "com.rscja.scanner.action.CONTINUOUS_SCAN_INTERVAL_TIME_BARCODE_RFID";//设置连续扫描间隔时间
	private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT = "com.rscja.scanner.action.CONTINUOUS_SCAN_TIMEOUT_BARCODE_RFID";//设置连续扫描超时时间
	
	/**
	 * setScanKey sends this action with the key type under "type" and an int array under
	 * "scanKey".
	 */
	private static final String ACTION_SCAN_KEY_CONFIG = "com.rscja.scanner.action.SCAN_KEY_CONFIG_BARCODE_RFID";//设置扫描按键
	private static final String ACTION_SCAN_FAILURE_BROADCAST = "com.rscja.scanner.action.SCAN_FAILURE_BROADCAST";//扫描失败是否发送广播
	private static final String ACTION_SCAN_RESULT_BROADCAST = "com.rscja.scanner.action.SCAN_RESULT_BROADCAST";//扫描结果接收广播
	private static final String ACTION_SCAN_RESULT_BROADCAST_RFID = "com.rscja.scanner.action.SCAN_RESULT_BROADCAST_RFID";//扫描结果接收广播(RFID)
	
	private static final String ACTION_SCAN_GROUPSEPARATOR = "com.rscja.scanner.action.SCAN_GROUPSEPARATOR";//是否去掉扫描分组符
	private static final String ACTION_SCAN_RELEASESCAN = "com.rscja.scanner.action.SCAN_RELEASESCAN";//松开扫描按键是否停止扫描
	private static final String ACTION_SCAN_AUXILIARYLIGHT = "com.rscja.scanner.action.SCAN_AUXILIARYLIGHT";//扫描辅助灯
	private static final String ACTION_BARCODE_NOT_REPEAT ="com.rscja.scanner.action.BARCODE_NOT_REPEAT";//是否可以输出重复标签
	
	private static final String ACTION_SCAN_BEGIN_SCANING = "com.rscja.scanner.action.SCAN_BEGIN_SCANING";
	private static final String ACTION_SCAN_END_SCANING = "com.rscja.scanner.action.SCAN_END_SCANING";
	private static final String ACTION_SCAN_BEGIN_SCANING_NEW = "com.rscja.SCAN_BEGIN_SCANING";
	private static final String ACTION_SCAN_END_SCANING_NEW = "com.rscja.SCAN_END_SCANING";
	private static final String ACTION_SCAN_ZEBRA_PARAM_SET = "com.rscja.scanner.action.SCAN_ZEBRA_PARAM_SET";
	
	private static final String ACTION_SCAN_KEYBOARD_HELPER_PARAM_REQUEST = "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST";
	private static final String ACTION_SCAN_KEYBOARD_HELPER_PARAM_RESPONSE = "com.rscja.scanner.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE";
	
	/**
	 * Private, so getScannerInerface is the only way to obtain an instance.
	 */
	private ScannerNewActionUtility(){
	}
	
	/**
	 * Checks the field once without the lock for the common case, then again inside the lock, so
	 * two threads racing on the first call create only one instance.
	 */
	static ScannerNewActionUtility getScannerInerface(){
		if(scannerInerface == null){
			synchronized (ScannerNewActionUtility.class) {
				if(scannerInerface == null){
					scannerInerface = new ScannerNewActionUtility();
				}
			}
		}
		
		// After the first call, every call returns that same instance.
		return scannerInerface;
	}
	
	
	/**
	 * 打开键盘助手总开关
	 * @param context
	 */
	@Override
	public void Open(Context context) {
		// Without a Context there is nothing to send through, so the call is dropped with no
		// error; the same guard opens every method below.
		if(context == null){
			return;
		}

		if(isDebug){
			logI(TAG, "打开键盘助手总开关");
		}
		
		// The intent carries only the action and no extras; it names no package or component, so
		// any receiver registered for the action can get it.
		Intent intent = new Intent(ACTION_OPEN);
		context.sendBroadcast(intent);
	}

	
	/**
	 * 关闭键盘助手
	 * @param context
	 */
	@Override
	public void Close(Context context) {
		
		if(context == null){
			return;
		}

		if(isDebug){
			logI(TAG, "关闭键盘助手总开关");
		}
		
		// Mirror of Open: the same bare intent, with the close action instead.
		Intent intent = new Intent(ACTION_CLOSE);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 打开功能模块
	 * @param context
	 * @param function=Barcode/RFID
	 */
	@Override
	public void enableFunction(Context context, int function) {
		
		if(context == null){
			return;
		}

		if(isDebug){
			logI(TAG, "打开功能模块 function="+function);
		}
		
		Intent intent = new Intent(ACTION_ENABLE_FUNCTION);
		// function is passed through unchecked; the receiver decides what each int value selects.
		intent.putExtra("function", function);
		context.sendBroadcast(intent);
		
		// sendBroadcast returns before any receiver runs. This pause only holds the calling thread
		// for 100 ms and does not confirm that the function was enabled. On the main thread it
		// blocks the UI for that time. An interrupt ends the pause early, the exception is
		// printed and the interrupt flag is set again.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	
	/**
	 * 关闭功能模块
	 * @param context
	 * @param function=Barcode/RFID
	 */
	@Override
	public void disableFunction(Context context, int function) {
		
		if(context == null){
			return;
		}

		if(isDebug){
			logI(TAG, "关闭功能模块 function="+function);
		}
		
		Intent intent = new Intent(ACTION_DISABLE_FUNCTION);
		intent.putExtra("function", function);
		context.sendBroadcast(intent);
		
		// Same 100 ms pause as in enableFunction, with the same interrupt handling.
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}


	/**
	 * 开始扫描或者读卡
	 * @param context
	 * @param function=Barcode/RFID
	 */
	@Override
	public void startScan(Context context, int function) {
		
		if(context == null){
			return;
		}

		if(isDebug){
			logI(TAG, "开始扫描或者读卡 function="+function);
		}
		
		Intent intent = new Intent(ACTION_START);
		// No pause here, unlike enableFunction; if startScan follows enableFunction directly, that
		// method's 100 ms sleep is the only gap between the two broadcasts.
		intent.putExtra("function", function);
		context.sendBroadcast(intent);
	}

	/**
	 * 停止扫描
	 * @param context
	 * @param function=Barcode/RFID
	 */
	@Override
	public void stopScan(Context context, int function) {
		
		if(context == null){
			return;
		}

		if(isDebug){
			logI(TAG, "停止扫描 function="+function);
		}
		
		// Uses the same "function" extra key as startScan, so the same int picks the module to
		// stop.
		Intent intent = new Intent(ACTION_STOP);
		intent.putExtra("function", function);
		context.sendBroadcast(intent);
	}


	/**
	 * 扫码成功是否播放提示音
	 * @param context
	 * @param successSound true:播放 false:不播放
	 */
	@Override
	public void enablePlaySuccessSound(Context context,
			boolean successSound) {
		
		if(context == null){
			return;
		}

		if(isDebug){
			logI(TAG, "播放提示音 successSound="+successSound);
		}
		
		Intent intent = new Intent(ACTION_SUCCESS_SOUND);
		// The flag goes under its own key, "successSound", while enablePlayFailureSound uses
		// "failureSound" with a separate action.
		intent.putExtra("successSound", successSound);
		context.sendBroadcast(intent);
	}

	/**
	 * 扫码失败是否播放提示音
	 * @param context
	 * @param failureSound true:播放 false:不播放
	 */
	@Override
	public void enablePlayFailureSound(Context context,
			boolean failureSound) {

		if(context == null){
			return;
		}

		if(isDebug){
			logI(TAG, "播放提示音  failureSound="+failureSound);
		}
		
		Intent intent = new Intent(ACTION_FAIL_SOUND);
		intent.putExtra("failureSound", failureSound);
		context.sendBroadcast(intent);
	}

	

	/**
	 * 扫码成功是否震动提示
	 * @param context
	 * @param vibrate true:震动 fasle:不震动
	 */
	@Override
	public void enableVibrate(Context context, boolean vibrate) {

		if(context == null){
			return;
		}

		// Both checks test the same field, so the log line runs only when isDebug is true.
		if(isDebug){
			if(isDebug){
				logI(TAG, "扫描成功是否震动提示 vibrate="+vibrate);
			}
		}
		
		Intent intent = new Intent(ACTION_VIBRATE);
		intent.putExtra("vibrate", vibrate);
		context.sendBroadcast(intent);
	}


	/**
	 * 设置输出模式
	 * @param context
	 * @param outputMode 输出模式
	 */
	@Override
	public void setOutputMode(Context context, int outputMode) {
		
		if(context == null){
			return;
		}

		if(isDebug){
			logI(TAG, "输出模式 mode="+outputMode);
		}
		
		Intent intent = new Intent(ACTION_OUTPUT);
		// Sent under "mode", the same key setUHFMode and setBarcodeContinuousMode use with their
		// own actions.
		intent.putExtra("mode", outputMode);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置条码编码格式
	 * @param context
	 * @param format
	 */
	@Override
	public void setBarcodeEncodingFormat(Context context, int format) {
		
		if(context == null){
			return;
		}

		if(isDebug){
			logI(TAG, "设置条码编码格式 format="+format);
		}
		
		Intent intent = new Intent(ACTION_FORMAT_BARCODE);
		// Both encoding-format setters use the extra key "format"; only the action separates
		// barcode from RFID.
		intent.putExtra("format", format);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置RFID编码格式
	 * @param context
	 * @param format
	 */
	@Override
	public void setRFIDEncodingFormat(Context context, int format) {
		
		if(context == null){
			return;
		}
		if(isDebug){
			logI(TAG, "设置RFID编码格式 format="+format);
		}
		
		Intent intent = new Intent(ACTION_FORMAT_RFID);
		intent.putExtra("format", format);
		context.sendBroadcast(intent);
	}

	/**
	 * 是否启用回车
	 * @param context
	 * @param enter true:启用 false:不启用
	 */
	@Override
	public void enableEnter(Context context, boolean enter) {
		
		if(context == null){
			return;
		}
		if(isDebug){
			logI(TAG, "是否启用回车 enter="+enter);
		}
		
		Intent intent = new Intent(ACTION_ENABLE_ENTER);
		// Enter and TAB are separate actions with separate boolean extras, so each call sends only
		// its own flag.
		intent.putExtra("enter", enter);
		context.sendBroadcast(intent);
	}

	/**
	 * 是否启用TAB
	 * @param context
	 * @param tab true:启用 false:不启用
	 */
	@Override
	public void enableTAB(Context context, boolean tab) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "是否启用TAB tab="+tab);
		}
		
		Intent intent = new Intent(ACTION_ENABLE_TAB);
		intent.putExtra("tab", tab);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置后缀字符
	 * @param context
	 * @param suffix 后缀字符
	 */
	@Override
	public void setSuffix(Context context, String suffix) {
		if(context == null){
			return;
		}
		if(isDebug){
			logI(TAG, "设置后缀字符 suffix="+suffix);
		}
		Intent intent = new Intent(ACTION_SUFFIX_CHARACTER);
		// A null suffix is still sent; the Intent stores null under "suffix" and the receiver then
		// reads null for that key.
		intent.putExtra("suffix", suffix);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置前缀字符
	 * @param context
	 * @param prefix 前缀字符
	 */
	@Override
	public void setPrefix(Context context, String prefix) {
		if(context == null){
			return;
		}
		if(isDebug){
			logI(TAG, "设置前缀字符 prefix="+prefix);
		}
		Intent intent = new Intent(ACTION_PREFIX_CHARACTER);
		// Handled like setSuffix: the string, null included, goes under "prefix".
		intent.putExtra("prefix", prefix);
		context.sendBroadcast(intent);
	}

	/**
	 * 截取左边字符
	 * @param context
	 * @param num 截取的字符数量
	 */
	@Override
	public void interceptTrimLeft(Context context, int num) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "截取左边字符串 num="+num);
		}
		
		Intent intent = new Intent(ACTION_TRIM_LEFT_CHARACTER);
		// num is not range-checked here; zero or negative counts reach the receiver as given.
		intent.putExtra("num", num);
		context.sendBroadcast(intent);
	}

	/**
	 * 截取右边字符串
	 * @param context
	 * @param num 截取的字符数量
	 */
	@Override
	public void interceptTrimRight(Context context, int num) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "截取右边字符串 num="+num);
		}
		
		Intent intent = new Intent(ACTION_TRIM_RIGHT_CHARACTER);
		// Uses the same "num" key as interceptTrimLeft; the action alone picks which side is
		// trimmed.
		intent.putExtra("num", num);
		context.sendBroadcast(intent);
	}

	/**
	 * 设置超时时间
	 * @param context
	 * @param time 超时时间
	 */
	@Override
	public void setScanOutTime(Context context, int time) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "设置超时时间 time="+time);
		}
		
		Intent intent = new Intent(ACTION_TIMEOUT);
		// time is sent with no unit conversion or bound check; its unit is whatever the receiver
		// expects.
		intent.putExtra("time", time);
		context.sendBroadcast(intent);
	}


	/**
	 * 过滤字符
	 * @param context
	 * @param chars 过滤字符
	 */
	@Override
	public void filterCharacter(Context context, String chars) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "过滤字符 chars="+chars);
		}
		
		Intent intent = new Intent(ACTION_FILTER_CHARACTER);
		// chars goes as one string under "chars"; no splitting or validation happens here.
		intent.putExtra("chars", chars);
		context.sendBroadcast(intent);
	}

	
	/**
	 * 设置是否连续读卡
	 * @param context
	 * @param isContinuous true:连续读卡 false:非连续读卡
	 */
	@Override
	public void setContinuousScanRFID(Context context, boolean isContinuous) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			if(isDebug){
				logI(TAG, "设置连续扫描 isContinuous="+isContinuous);
			}
		}
		
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_RFID);
		// Uses "isContinuous", the same key as setContinuousScan, but with the RFID action.
		intent.putExtra("isContinuous", isContinuous);
		context.sendBroadcast(intent);
	}

	
	/**
	 * 设置连续读卡间隔时间
	 * @param context
	 * @param intervalTime
	 */
	@Override
	public void setContinuousScanIntervalTimeRFID(Context context, int intervalTime) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			if(isDebug){
				logI(TAG, "设置连续扫描间隔时间 intervalTime="+intervalTime);
			}
		}
		
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_INTERVAL_TIME_RFID);
		// The "intervalTime" key is shared with setContinuousScanIntervalTime; the action
		// separates RFID from barcode.
		intent.putExtra("intervalTime", intervalTime);
		context.sendBroadcast(intent);
	}


	/**
	 * 设置连续读卡超时时间
	 * @param context
	 * @param timeOut
	 */
	@Override
	public void setContinuousScanTimeOutRFID(Context context, int timeOut) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "设置连续扫描超时时间 intervalTime="+timeOut);
		}
		
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID);
		// Sent under "timeOut" with a capital O; Intent extras are looked up by exact key, so the
		// spelling must match the receiver.
		intent.putExtra("timeOut", timeOut);
		context.sendBroadcast(intent);
	}


	/**
	 * RFID设置uhf功率
	 * @param context
	 * @param power 功率
	 */
	@Override
	public void setUHFPower(Context context, int power) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "uhf 功率="+power);
		}
		
		Intent intent = new Intent(ACTION_UHF_POWER);
		// power is passed as given; no range is enforced on this side.
		intent.putExtra("power", power);
		context.sendBroadcast(intent);
	}


	/**
	 * 设置是否连续扫描
	 * @param context
	 * @param isContinuous true:连续扫描 false:非连续扫描
	 */
	@Override
	public void setContinuousScan(Context context, boolean isContinuous) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "设置连续扫描 isContinuous="+isContinuous);
		}
		
		// Barcode counterpart of setContinuousScanRFID: same key, different action.
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN);
		intent.putExtra("isContinuous", isContinuous);
		context.sendBroadcast(intent);
	}

	
	/**
	 * 设置连续扫描间隔时间
	 * @param context
	 * @param intervalTime
	 */
	@Override
	public void setContinuousScanIntervalTime(Context context, int intervalTime) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "设置连续扫描间隔时间 intervalTime="+intervalTime);
		}
		
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_INTERVAL_TIME);
		intent.putExtra("intervalTime", intervalTime);
		context.sendBroadcast(intent);
	}


	/**
	 * 设置连续扫描超时时间
	 * @param context
	 * @param timeOut
	 */
	@Override
	public void setContinuousScanTimeOut(Context context, int timeOut) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "设置连续扫描超时时间 intervalTime="+timeOut);
		}
		
		Intent intent = new Intent(ACTION_CONTINUOUS_SCAN_TIMEOUT);
		intent.putExtra("timeOut", timeOut);
		context.sendBroadcast(intent);
	}


	/**
	 * 恢复出厂设置
	 * @param context
	 */
	@Override
	public void resetScan(Context context) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "恢复出厂设置");
		}
		
		// A bare intent like Open; the reset itself is carried out by the receiver.
		Intent intent = new Intent(ACTION_RESET_CONFIG);
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * 设置扫描按键
	 * @param context
	 * @param type
	 * @param scanKey 传入两个以上键值时，只取前两个，并转换为{键值1,键值1,键值2,键值2}
	 */
	@Override
	public void setScanKey(Context context, int type, int[] scanKey) {
		if(context == null){
			return;
		}
		
		// With two or more keys, only the first two are kept, each doubled: {10, 20, 30} becomes
		// {10, 10, 20, 20}. A null array or one of length 0 or 1 skips this step and is sent as
		// is, so {10} stays {10}.
		if(scanKey!=null&&scanKey.length>1){
			scanKey = new int[]{scanKey[0],scanKey[0],scanKey[1],scanKey[1]};
		}
		
		if(isDebug){
			logI(TAG, "设置扫描按键");
		}
		
		Intent intent = new Intent(ACTION_SCAN_KEY_CONFIG);
		intent.putExtra("type", type);
		// The rebuilt array replaces only the local reference, so the caller's array is left
		// unchanged.
		intent.putExtra("scanKey", scanKey);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 扫描失败是否发送广播
	 * @param context
	 * @param enable
	 */
	@Override
	public void setScanFailureBroadcast(Context context, boolean enable) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "扫描失败是否发送广播  enable"+enable);
		}
		
		Intent intent = new Intent(ACTION_SCAN_FAILURE_BROADCAST);
		// The flag goes under "enable", a key several other setters reuse with their own actions.
		intent.putExtra("enable", enable);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 扫描结果接收广播
	 * @param context
	 * @param broadcastAction 指定广播名称
	 * @param data 扫描结果数据
	 */
	@Override
	public void setScanResultBroadcast(Context context, String broadcastAction, String data){
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "扫描结果接收广播  broadcastAction"+broadcastAction+"  data="+data);
		}
		
		Intent intent = new Intent(ACTION_SCAN_RESULT_BROADCAST);
		// The caller's chosen action name goes under "resultAction" and the data under "data";
		// neither is checked for null or empty here.
		intent.putExtra("resultAction", broadcastAction);
		intent.putExtra("data", data);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 扫描结果接收广播
	 * @param context
	 * @param broadcastAction 指定广播名称
	 * @param data 扫描结果数据
	 */
	@Override
	public void setScanResultBroadcastRFID(Context context, String broadcastAction, String data){
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "扫描结果接收广播RFID  broadcastAction"+broadcastAction+"  data="+data);
		}
		
		// Same extras as setScanResultBroadcast; only the action differs, marking the RFID result
		// path.
		Intent intent = new Intent(ACTION_SCAN_RESULT_BROADCAST_RFID);
		intent.putExtra("resultAction", broadcastAction);
		intent.putExtra("data", data);
		context.sendBroadcast(intent);
	}


	/**
	 * 是否去掉扫描分组符
	 * @param context
	 * @param disable
	 */
	@Override
	public void setGroupSeparator(Context context, boolean disable) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			if(isDebug){
				logI(TAG, "是否去掉扫描分组符  enable"+disable);
			}
		}
		
		
		Intent intent = new Intent(ACTION_SCAN_GROUPSEPARATOR);
		// The key is "disable", so passing true asks for removal, the opposite sense from the
		// "enable" flags nearby.
		intent.putExtra("disable", disable);
		context.sendBroadcast(intent);
	}


	/**
	 * 松开扫描按键是否停止扫描
	 * @param context
	 * @param enable
	 */
	@Override
	public void setReleaseScan(Context context, boolean enable) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			if(isDebug){
				logI(TAG, "松开扫描按键是否停止扫描  enable"+enable);
			}
		}
		
		Intent intent = new Intent(ACTION_SCAN_RELEASESCAN);
		intent.putExtra("enable", enable);
		context.sendBroadcast(intent);
	}

	
	/**
	 * 扫描辅助灯
	 * @param context
	 * @param enable
	 */
	@Override
	public void enableAuxiliaryLight(Context context, boolean enable) {
		
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "开启扫描辅助灯  enable"+enable);
		}
		
		Intent intent = new Intent(ACTION_SCAN_AUXILIARYLIGHT);
		intent.putExtra("enable", enable);
		context.sendBroadcast(intent);
		
	
	}


	/**
	 * 是否可以输出重复标签
	 * @param context
	 * @param enable
	 */
	@Override
	public void enableBarcodeNotRepeat(Context context, boolean enable) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			if(isDebug){
				logI(TAG, "是否可以输出重复标签  enable"+enable);
			}
		}
		
		Intent intent = new Intent(ACTION_BARCODE_NOT_REPEAT);
		intent.putExtra("enable", enable);
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * set param for zebra
	 * @param context
	 * @param paramId
	 * @param paramValue
	 */
	@Override
	public void setParam_zebra(Context context, int paramId, int paramValue) {
		
		if(context == null){
			return;
		}
		// This log call has no isDebug check, unlike the others, but logI does nothing either way.
		logI(TAG, "setParam_zebra paramId="+paramId+" ,paramValue="+paramValue);

		Intent intent = new Intent(ACTION_SCAN_ZEBRA_PARAM_SET);
		// paramId and paramValue are sent as two int extras, unchecked; their meaning comes from
		// the receiver.
		intent.putExtra("paramId", paramId);
		intent.putExtra("paramValue", paramValue);
		context.sendBroadcast(intent);
		
	}
	
	
	/**
	 * Empty body: every log call in this class, debug-gated or not, produces no output.
	 */
	private  void logI(String tag, String msg) {
    }


	


	/**
	 * 设置uhf模式
	 * @param context
	 * @param mode
	 */
	@Override
	public void setUHFMode(Context context, int mode) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "设置uhf模式  mode"+mode);
		}
		
		Intent intent = new Intent(ACTION_UHF_MODE);
		// Shares the "mode" key with setOutputMode and setBarcodeContinuousMode; the action keeps
		// the three apart.
		intent.putExtra("mode", mode);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 设置扫描头连续扫描模式
	 * @param context
	 * @param mode
	 */
	@Override
	public void setBarcodeContinuousMode(Context context, int mode) {
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "设置扫描头连续扫描模式  mode"+mode);
		}
		
		Intent intent = new Intent(ACTION_BARCODE_CONTINUOUS_MODE);
		intent.putExtra("mode", mode);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 拦截扫描按键
	 * @param context
	 * @param enable
	 */
	@Override
	public void enableBlockScankey(Context context, boolean enable){
		if(context == null){
			return;
		}
		
		if(isDebug){
			logI(TAG, "拦截扫描按键  enable="+enable);
		}
		
		Intent intent = new Intent(ACTION_BLOCK_SCANKEY);
		// Sends the public ACTION_BLOCK_SCANKEY action with the flag under "enable".
		intent.putExtra("enable", enable);
		context.sendBroadcast(intent);
	}
}
