/*
 * Turns each scanner or RFID request into an Android broadcast intent, sent through the caller's
 * Context, with a fixed action string and the arguments copied into named extras. Callers get the
 * single shared instance from getScannerInerface and then call the setters in any order. Each
 * method that sends something first returns silently when the context is null. Nothing is read
 * back, and only enableFunction and disableFunction wait after sending. The isDebug flag gates
 * calls to logI, whose body is empty, so no log output is produced.
 */
package com.obmeren.utility;

import android.content.Context;
import android.content.Intent;

import com.obmeren.IScanner;

/**
 * Package-private, so only code in this package can reach the instance; everything else sees it
 * through IScanner.
 */
class ScannerOldActionUtility implements IScanner{

    /**
     * Passed as the tag argument to every logI call.
     */
    private String TAG = "ScannerInerface";
    /**
     * Private and never reassigned in this class, so every isDebug check skips its log call.
     */
    private boolean isDebug = false;
    /**
     * Holds the lazily created instance and is written only inside the synchronized block in
     * getScannerInerface.
     */
    private static ScannerOldActionUtility scannerInerface = null;
    //---------------------------------------------------------------------------
    //基础配置
    //打开
    private static final String ACTION_OPEN = "android.intent.action.OPEN_BARCODE_RFID";
    //关闭
    private static final String ACTION_CLOSE = "android.intent.action.CLOSE_BARCODE_RFID";
    //打开功能模块
    private static final String ACTION_ENABLE_FUNCTION = "android.intent.action.ENABLE_FUNCTION_BARCODE_RFID";
    //关闭功能模块
    private static final String ACTION_DISABLE_FUNCTION = "android.intent.action.DISABLE_FUNCTION_BARCODE_RFID";
    //开始识读
    private static final String ACTION_START = "android.intent.action.START_BARCODE_RFID";
    //结束识读
    private static final String ACTION_STOP = "android.intent.action.STOP_BARCODE_RFID";
    //提示音
    private static final String ACTION_SUCCESS_SOUND = "android.intent.action.SUCCESS_SOUND_BARCODE_RFID";
    /**
     * Sent by enablePlayFailureSound, paired with the success-sound action above.
     */
    private static final String ACTION_FAIL_SOUND = "android.intent.action.FAIL_SOUND_BARCODE_RFID";
    //震动
    private static final String ACTION_VIBRATE = "android.intent.action.VIBRATE_BARCODE_RFID";
    //输出模式
    private static final String ACTION_OUTPUT = "android.intent.action.OUTPUT_BARCODE_RFID";
    //格式选择
    private static final String ACTION_FORMAT_BARCODE = "android.intent.action.FORMAT_BARCODE";
    /**
     * Sent by setRFIDEncodingFormat. It uses the same "format" extra key as the barcode format
     * action, so only the action tells a receiver which encoding is meant.
     */
    private static final String ACTION_FORMAT_RFID = "android.intent.action.FORMAT_RFID";
    //回车
    private static final String ACTION_ENABLE_ENTER = "android.intent.action.ENABLE_ENTER_BARCODE_RFID";
    //分隔符Tab
    private static final String ACTION_ENABLE_TAB = "android.intent.action.ENABLE_TAB_BARCODE_RFID";
    //后缀字符
    private static final String ACTION_SUFFIX_CHARACTER = "android.intent.action.SUFFIX_CHARACTER_BARCODE_RFID";
    //前缀字符
    private static final String ACTION_PREFIX_CHARACTER = "android.intent.action.PREFIX_CHARACTER_BARCODE_RFID";
    //截取左边字符串
    private static final String ACTION_TRIM_LEFT_CHARACTER = "android.intent.action.TRIM_LEFT_CHARACTER_BARCODE_RFID";
    //截取右边字符串
    private static final String ACTION_TRIM_RIGHT_CHARACTER = "android.intent.action.TRIM_RIGHT_CHARACTER_BARCODE_RFID";
    //超时时间
    private static final String ACTION_TIMEOUT = "android.intent.action.TIMEOUT_BARCODE_RFID";
    //过滤字符
    private static final String ACTION_FILTER_CHARACTER = "android.intent.action.FILTER_CHARACTER_BARCODE_RFID";
    //连续扫描间隔时间
    private static final String ACTION_CONTINUOUS_SCAN_INTERVAL_TIME = "android.intent.action.CONTINUOUS_SCAN_INTERVAL_TIME_BARCODE_RFID";
    /**
     * The RFID variants below carry the same extra keys as their barcode counterparts
     * ("intervalTime", "timeOut", "isContinuous"), so the action string alone separates the two
     * modules.
     */
    private static final String ACTION_CONTINUOUS_SCAN_INTERVAL_TIME_RFID = "android.intent.action.CONTINUOUS_SCAN_INTERVAL_TIME_RFID";
    //连续扫描超时时间
    private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT = "android.intent.action.CONTINUOUS_SCAN_TIMEOUT_BARCODE_RFID";
    private static final String ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID = "android.intent.action.CONTINUOUS_SCAN_TIMEOUT_RFID";
    //连续扫描
    private static final String ACTION_CONTINUOUS_SCAN = "android.intent.action.CONTINUOUS_SCAN_BARCODE_RFID";
    private static final String ACTION_CONTINUOUS_SCAN_RFID = "android.intent.action.CONTINUOUS_SCAN_RFID";
    //恢复出厂设置
    private static final String ACTION_RESET_CONFIG = "android.intent.action.RESET_CONFIG_BARCODE_RFID";
    //配置扫描按键
    private static final String ACTION_SCAN_KEY_CONFIG = "android.intent.action.SCAN_KEY_CONFIG_BARCODE_RFID";
    //设置扫描失败是否发送广播
    private static final String ACTION_SCAN_FAILURE_BROADCAST = "android.intent.action.SCAN_FAILURE_BROADCAST";
    //设置扫描结束收取广播
    private static final String ACTION_SCAN_RESULT_BROADCAST = "android.intent.action.SCAN_RESULT_BROADCAST";
    /**
     * Sent by setScanResultBroadcastRFID with the same "resultAction" and "data" keys as the
     * barcode result action.
     */
    private static final String ACTION_SCAN_RESULT_BROADCAST_RFID = "android.intent.action.SCAN_RESULT_BROADCAST_RFID";
    private static final String ACTION_SCAN_BEGIN_SCANING = "android.intent.action.SCAN_BEGIN_SCANING";
    private static final String ACTION_SCAN_END_SCANING = "android.intent.action.SCAN_END_SCANING";
    private static final String ACTION_SCAN_BEGIN_SCANING_NEW = "com.rscja.SCAN_BEGIN_SCANING";
    private static final String ACTION_SCAN_END_SCANING_NEW = "com.rscja.SCAN_END_SCANING";
    //键盘助手
    private static final String ACTION_SCAN_KEYBOARD_HELPER_PARAM_REQUEST = "android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_REQUEST";
    private static final String ACTION_SCAN_KEYBOARD_HELPER_PARAM_RESPONSE = "android.intent.action.SCAN_KEYBOARD_HELPER_PARAM_RESPONSE";

    //松开扫描按键，停止扫描
    private static final String ACTION_SCAN_RELEASESCAN = "android.intent.action.SCAN_RELEASESCAN";
    //是否过滤分组符
    private static final String ACTION_SCAN_GROUPSEPARATOR = "android.intent.action.SCAN_GROUPSEPARATOR";
    //是否允许重复输出
    private static final String ACTION_BARCODE_NOT_REPEAT = "android.intent.action.BARCODE_NOT_REPEAT";
    //开启辅助灯
    private static final String ACTION_SCAN_AUXILIARYLIGHT = "android.intent.action.SCAN_AUXILIARYLIGHT";
    //斑马扫描头参数设置
    private static final String ACTION_SCAN_ZEBRA_PARAM_SET = "android.intent.action.SCAN_ZEBRA_PARAM_SET";
    //UHF功率
    private static final String ACTION_UHF_POWER = "android.intent.action.UHF_POWER";

    /**
     * Private so that getScannerInerface is the only way to get an instance.
     */
    private ScannerOldActionUtility() {
    }

    /**
     * The first null check lets calls after creation skip the lock. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    static ScannerOldActionUtility getScannerInerface(){
        if (scannerInerface == null) {
            synchronized(ScannerOldActionUtility.class)
            {
                if (scannerInerface == null) {
                    scannerInerface = new ScannerOldActionUtility();
                }
            }
        }
        return scannerInerface;
    }


    /**
     * Sends the open action with no extras. A null context makes the call a silent no-op instead
     * of throwing.
     */
    public void Open(Context context) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "打开键盘助手总开关");
        Intent intent= new Intent(ACTION_OPEN);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the close action with no extras, with the same null-context no-op.
     */
    public void Close(Context context) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "关闭键盘助手总开关");
        Intent intent= new Intent(ACTION_CLOSE);
        context.sendBroadcast(intent);
    }

    /**
     * The int is put under the "function" key, the same key startScan and stopScan use, so one
     * value picks the module across all four calls. No range check is done here.
     */
    public void enableFunction(Context context, int function) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "打开功能模块"+" function="+function);
        Intent intent= new Intent(ACTION_ENABLE_FUNCTION);
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
        // sendBroadcast returns before any receiver has run. The pause delays the caller's next
        // command, so the enable is not immediately followed by another request. An interrupt ends
        // the pause early, and the method still returns normally with the interrupt flag set again.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Mirrors enableFunction with the disable action, including the 100 ms pause. A call on the
     * main thread holds that thread for the pause.
     */
    public void disableFunction(Context context, int function) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "关闭功能模块"+" function="+function);
        Intent intent= new Intent(ACTION_DISABLE_FUNCTION);
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
        // Same pause and interrupt handling as in enableFunction.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns as soon as the broadcast is handed to the system and does not wait for the scan to
     * start.
     */
    public void startScan(Context context, int function) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "开始扫描或者读卡 function="+function);
        Intent intent= new Intent(ACTION_START);
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
    }

    /**
     * Uses the same "function" extra as startScan, so a stop needs the same value as the start to
     * address the same module.
     */
    public void stopScan(Context context, int function) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "停止扫描 function="+function);
        Intent intent= new Intent(ACTION_STOP);
        intent.putExtra("function", function);
        context.sendBroadcast(intent);
    }

    /**
     * The boolean goes under "successSound". The failure sound is set on its own by
     * enablePlayFailureSound.
     */
    public void enablePlaySuccessSound(Context context, boolean successSound) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "播放提示音 successSound="+successSound);
        Intent intent= new Intent(ACTION_SUCCESS_SOUND);
        intent.putExtra("successSound", successSound);
        context.sendBroadcast(intent);
    }

    public void enablePlayFailureSound(Context context, boolean failureSound) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "播放提示音 "+" failureSound="+failureSound);
        Intent intent= new Intent(ACTION_FAIL_SOUND);
        intent.putExtra("failureSound", failureSound);
        context.sendBroadcast(intent);
    }

    public void enableVibrate(Context context, boolean vibrate) {
        if(context == null)
            return;
        if(isDebug)
            if(isDebug)
                logI(TAG, "扫描成功是否震动提示 vibrate="+vibrate);
        Intent intent= new Intent(ACTION_VIBRATE);
        intent.putExtra("vibrate", vibrate);
        context.sendBroadcast(intent);
    }

    /**
     * The mode value is sent unchanged; this class gives it no meaning and does no range check.
     */
    public void setOutputMode(Context context, int mode) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "输出模式 mode="+mode);
        Intent intent= new Intent(ACTION_OUTPUT);
        intent.putExtra("mode", mode);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the format number unchanged under "format".
     */
    public void setBarcodeEncodingFormat(Context context, int format) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "设置条码编码格式 format="+format);
        Intent intent= new Intent(ACTION_FORMAT_BARCODE);
        intent.putExtra("format", format);
        context.sendBroadcast(intent);
    }

    public void setRFIDEncodingFormat(Context context, int format) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "设置RFID编码格式 format="+format);
        Intent intent= new Intent(ACTION_FORMAT_RFID);
        intent.putExtra("format", format);
        context.sendBroadcast(intent);
    }

    /**
     * The "enter" flag goes with the intent as is; enableTAB sends its own flag under "tab" with a
     * different action.
     */
    public void enableEnter(Context context, boolean enter) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "是否启用回车 enter="+enter);
        Intent intent= new Intent(ACTION_ENABLE_ENTER);
        intent.putExtra("enter", enter);
        context.sendBroadcast(intent);
    }

    public void enableTAB(Context context, boolean tab) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "是否启用TAB tab="+tab);
        Intent intent= new Intent(ACTION_ENABLE_TAB);
        intent.putExtra("tab", tab);
        context.sendBroadcast(intent);
    }

    /**
     * A null suffix is not filtered out here and is put into the intent as it is.
     */
    public void setSuffix(Context context, String suffix) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "设置后缀字符 "+"suffix="+suffix);
        Intent intent= new Intent(ACTION_SUFFIX_CHARACTER);
        intent.putExtra("suffix", suffix);
        context.sendBroadcast(intent);
    }

    /**
     * Same handling as setSuffix, with the "prefix" key and the prefix action.
     */
    public void setPrefix(Context context, String prefix) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "设置前缀字符 prefix="+prefix);
        Intent intent= new Intent(ACTION_PREFIX_CHARACTER);
        intent.putExtra("prefix", prefix);
        context.sendBroadcast(intent);
    }

    /**
     * The count goes out unchanged, so zero or negative values reach the receiver without any
     * check.
     */
    public void interceptTrimLeft(Context context, int num) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "截取左边字符串 num="+num);
        Intent intent= new Intent(ACTION_TRIM_LEFT_CHARACTER);
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

    /**
     * Same as interceptTrimLeft but with the right-trim action.
     */
    public void interceptTrimRight(Context context, int num) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "截取右边字符串 num="+num);
        Intent intent= new Intent(ACTION_TRIM_RIGHT_CHARACTER);
        intent.putExtra("num", num);
        context.sendBroadcast(intent);
    }

    /**
     * The time value is sent as given; this class does no unit conversion or range check.
     */
    public void setScanOutTime(Context context, int time) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "设置超时时间 time="+time);
        Intent intent= new Intent(ACTION_TIMEOUT);
        intent.putExtra("time", time);
        context.sendBroadcast(intent);
    }

    /**
     * The chars string is sent whole under "chars", without being split or checked; null is passed
     * through.
     */
    public void filterCharacter(Context context, String chars) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "过滤字符 chars="+chars);
        Intent intent= new Intent(ACTION_FILTER_CHARACTER);
        intent.putExtra("chars", chars);
        context.sendBroadcast(intent);
    }

    /**
     * The RFID counterpart of setContinuousScan. Both use the "isContinuous" key, so calling one
     * does not change the setting the other sends.
     */
    public void setContinuousScanRFID(Context context, boolean isContinuous) {
        if(context == null)
            return;
        if(isDebug)
            if(isDebug)
                logI(TAG, "设置连续扫描 isContinuous="+isContinuous);
        Intent intent= new Intent(ACTION_CONTINUOUS_SCAN_RFID);
        intent.putExtra("isContinuous", isContinuous);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the interval under "intervalTime" with the RFID action. setContinuousScanIntervalTime
     * is the barcode counterpart.
     */
    public void setContinuousScanIntervalTimeRFID(Context context, int intervalTime) {
        if(context == null)
            return;
        if(isDebug)
            if(isDebug)
                logI(TAG, "设置连续扫描间隔时间 intervalTime="+intervalTime);
        Intent intent= new Intent(ACTION_CONTINUOUS_SCAN_INTERVAL_TIME_RFID);
        intent.putExtra("intervalTime", intervalTime);
        context.sendBroadcast(intent);
    }

    /**
     * The value goes under the "timeOut" extra key, whatever the log text says.
     */
    public void setContinuousScanTimeOutRFID(Context context, int timeOut) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "设置连续扫描超时时间 intervalTime="+timeOut);
        Intent intent= new Intent(ACTION_CONTINUOUS_SCAN_TIMEOUT_RFID);
        intent.putExtra("timeOut", timeOut);
        context.sendBroadcast(intent);
    }

    /**
     * Sends no broadcast, so a call returns without any effect.
     */
    public void setUHFMode(Context context, int mode) {
    }

    /**
     * The power value is sent under "power" with no range check here.
     */
    public void setUHFPower(Context context, int power) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "uhf 功率="+power);
        Intent intent= new Intent(ACTION_UHF_POWER);
        intent.putExtra("power", power);
        context.sendBroadcast(intent);
    }

    /**
     * The barcode counterpart of setContinuousScanRFID, with the same extra key but a different
     * action.
     */
    public void setContinuousScan(Context context, boolean isContinuous) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "设置连续扫描 isContinuous="+isContinuous);
        Intent intent= new Intent(ACTION_CONTINUOUS_SCAN);
        intent.putExtra("isContinuous", isContinuous);
        context.sendBroadcast(intent);
    }

    /**
     * Barcode interval action. The value is sent unchanged under "intervalTime".
     */
    public void setContinuousScanIntervalTime(Context context, int intervalTime) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "设置连续扫描间隔时间 intervalTime="+intervalTime);
        Intent intent= new Intent(ACTION_CONTINUOUS_SCAN_INTERVAL_TIME);
        intent.putExtra("intervalTime", intervalTime);
        context.sendBroadcast(intent);
    }

    /**
     * Barcode timeout action. The value goes under "timeOut" like the RFID version.
     */
    public void setContinuousScanTimeOut(Context context, int timeOut) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "设置连续扫描超时时间 intervalTime="+timeOut);
        Intent intent= new Intent(ACTION_CONTINUOUS_SCAN_TIMEOUT);
        intent.putExtra("timeOut", timeOut);
        context.sendBroadcast(intent);
    }

    /**
     * Sends no broadcast, so a call has no effect.
     */
    public void setBarcodeContinuousMode(Context context, int mode){
    }


    /**
     * Sends the reset action with no extras; any settings it restores are up to the receiver.
     */
    public void resetScan(Context context) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "恢复出厂设置");
        Intent intent= new Intent(ACTION_RESET_CONFIG);
        context.sendBroadcast(intent);
    }

    /**
     * type is sent unchanged. scanKey is reshaped when it has two or more entries, and otherwise,
     * null or one entry, is sent as it is.
     */
    public void setScanKey(Context context, int type, int[] scanKey) {
        if(context == null)
            return;
        //两个按键码各自重复一次后发送
        if(scanKey != null && scanKey.length > 1) {
            int keycode1 = scanKey[0];
            int keycode2 = scanKey[1];
            // A new array is built, so the caller's array is not changed. For example {131, 132,
            // 133} becomes {131, 131, 132, 132}, and entries past the second are dropped.
            scanKey = new int[]{keycode1, keycode1, keycode2, keycode2};
        }
        if(isDebug)
            logI(TAG, "设置扫描按键");
        Intent intent= new Intent(ACTION_SCAN_KEY_CONFIG);
        intent.putExtra("type", type);
        // If scanKey was null it is still put under "scanKey" as a null int array.
        intent.putExtra("scanKey", scanKey);
        context.sendBroadcast(intent);
    }

    /**
     * The boolean goes under the "enable" key, which several other actions here also use.
     */
    public void setScanFailureBroadcast(Context context, boolean enable) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "扫描失败是否发送广播  enable"+enable);
        Intent intent= new Intent(ACTION_SCAN_FAILURE_BROADCAST);
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    /**
     * broadcastAction is sent under "resultAction" and data under "data". Neither is checked for
     * null or empty.
     */
    public void setScanResultBroadcast(Context context, String broadcastAction, String data) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "扫描结果接收广播  broadcastAction"+broadcastAction+"  data="+data);
        Intent intent= new Intent(ACTION_SCAN_RESULT_BROADCAST);
        intent.putExtra("resultAction", broadcastAction);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);
    }

    /**
     * Same extras as setScanResultBroadcast, with the RFID result action so the two modules can be
     * given different actions.
     */
    public void setScanResultBroadcastRFID(Context context, String broadcastAction, String data) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "扫描结果接收广播RFID  broadcastAction"+broadcastAction+"  data="+data);
        Intent intent= new Intent(ACTION_SCAN_RESULT_BROADCAST_RFID);
        intent.putExtra("resultAction", broadcastAction);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);
    }

    /**
     * The parameter is sent under the "disable" key, unlike the "enable" key of the neighbouring
     * setters, so true here means the disable flag is set.
     */
    public void setGroupSeparator(Context context, boolean disable) {
        if(context == null)
            return;
        if(isDebug)
            if(isDebug)
                logI(TAG, "是否去掉扫描分组符  enable"+disable);
        Intent intent= new Intent(ACTION_SCAN_GROUPSEPARATOR);
        intent.putExtra("disable", disable);
        context.sendBroadcast(intent);
    }

    /**
     * Sends the flag under "enable" with the release-scan action.
     */
    public void setReleaseScan(Context context, boolean enable) {
        if(context == null)
            return;
        if(isDebug)
            if(isDebug)
                logI(TAG, "松开扫描按键是否停止扫描  enable"+enable);
        Intent intent= new Intent(ACTION_SCAN_RELEASESCAN);
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    /**
     * Same "enable" key and shape as the setters around it; only the action differs.
     */
    public void enableAuxiliaryLight(Context context, boolean enable) {
        if(context == null)
            return;
        if(isDebug)
            logI(TAG, "开启扫描辅助灯  enable"+enable);
        Intent intent= new Intent(ACTION_SCAN_AUXILIARYLIGHT);
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    /**
     * The flag travels under "enable" with the not-repeat action, so its meaning is fixed by how
     * the receiver reads that action.
     */
    public void enableBarcodeNotRepeat(Context context, boolean enable) {
        if(context == null)
            return;
        if(isDebug)
            if(isDebug)
                logI(TAG, "是否可以输出重复标签  enable"+enable);
        Intent intent= new Intent(ACTION_BARCODE_NOT_REPEAT);
        intent.putExtra("enable", enable);
        context.sendBroadcast(intent);
    }

    /**
     * Empty body, so the tag and message are dropped. The message string is still built before the
     * call.
     */
    private void logI(String tag, String msg){
    }


    /**
     * 设置条码识别相关参数
     */
    public void setParam_zebra(Context context,int paramId, int paramValue){
        // Unlike the other senders, the log call below is not behind isDebug, so its message
        // string is built on every call, though logI discards it.
        if(context == null)
            return;
        logI(TAG,"setParam_zebra paramId="+paramId+" ,paramValue="+paramValue);
        // paramId and paramValue are both sent as raw ints and are not checked here.
        Intent intent= new Intent(ACTION_SCAN_ZEBRA_PARAM_SET);
        intent.putExtra("paramId", paramId);
        intent.putExtra("paramValue", paramValue);
        context.sendBroadcast(intent);
    }

    /**
     * Empty body, so a call sends no broadcast.
     */
    @Override
    public void enableBlockScankey(Context context, boolean isForbidding) {

    }
}
