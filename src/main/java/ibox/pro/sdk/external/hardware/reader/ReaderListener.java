/*
 * Declares the callback contract a card reader implementation uses to report back to the SDK:
 * connection state, card swipes and insertion, PIN entry, EMV processing and outcome, NFC and
 * Mifare operations, battery level, waiting for a card and auto-configuration. Two methods hand a
 * value back to the reader (onProcessOnline and onSelectApplication); the others only notify. The
 * softpos reader in this document reports a connect-then-initialize sequence through
 * onConnectionChanged, onStartInit and onStopInit, and reports configuration through
 * onAutoConfigFinished and onAutoConfigError.
 */
package ibox.pro.sdk.external.hardware.reader;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public interface ReaderListener {

	public enum PinPadKeyCode {KEY_NUM, KEY_CANCEL, KEY_OK}
    /**
     * Each outcome carries a fixed integer code, and the codes are not contiguous: negative values
     * for the NFC and EMV-availability cases, 1 for approval, 20 and 30 to 43 for the other EMV
     * outcomes, and 2001 to 2014 for command and input failures.
     */
    public enum TransactionResult {
        NFC_LIMIT_EXCEEDED  (-3),
        NFC_NOT_SUPPORTED   (-2),
        EMV_NOT_ALLOWED     (-1),
        ERROR               (20),
        APPROVED            (1),
        TERMINATED          (30),
        DECLINED            (31),
        CONDITION_NOT_SATISFIED (32),
        CANCEL				(33),
        CAPK_FAIL			(34),
        NOT_ICC				(35),
        MISSING_MANDATORY_DATA (36),
        INVALID_ICC_DATA	(37),
        NO_EMV_APPS			(38),
        CARD_BLOCKED		(39),
        APPLICATION_BLOCKED	(40),
        DEVICE_ERROR		(41),
        CARD_NOT_SUPPORTED  (42),
        SELECT_APP_FAIL     (43),
        CMD_NOT_AVAILABLE   (2001),
        TIMEOUT             (2002),     // command execution timeout
        DEVICE_RESET        (2003),
        DEVICE_BUSY         (2004),
        INPUT_OUT_OF_RANGE  (2005),
        INPUT_INVALID_FORMAT(2006),
        INPUT_ZERO_VALUES   (2007),
        INPUT_INVALID       (2008),
        CASHBACK_NOT_SUPPORTED (2009),
        CRC_ERROR           (2010),
        COMM_ERROR          (2011),
        ZERO_TRAN_EMV       (2012),
        CARD_SCHEME_NOT_MATCHED (2013),
        ICC_CARD_REMOVED    (2014);

        private int mValue;

        private TransactionResult(int value) {
            this.mValue = value;
        }

        public int getValue() {
            return this.mValue;
        }
        /**
         * Maps a numeric code back to its constant with a linear scan over values(). An unknown
         * code returns null rather than throwing, so callers must null-check: fromInt(2002) gives
         * TIMEOUT, but fromInt(0) gives null.
         */
        public static TransactionResult fromInt(int value) {
        	for(TransactionResult tr: TransactionResult.values())
        		if(tr.mValue == value)
        			return tr;
        	return null;
        }
    }
    public enum ReaderEvent {
        BAD_SWIPE,                      // bad swipe
        LOW_BATTERY,                    // low battery
        CARD_TIMEOUT                    // waiting card timeout
    }


	public void onConnectionChanged(boolean connected);
	public void onCardSwiped(String cardData);
	public void onTransferMifareData(String response);
	public void onError();
	public void onEMVInserted();
	public void onPinRequest();
	public void onPinTimeout();
	public void onEvent(ReaderEvent e);
	public String onProcessOnline(String onlineData);
	public void onEMVFinished(TransactionResult status, String data);
    public int onSelectApplication(List<String> applications);

	public void onPinEntered(String pinBlock);
	public void onPinPadPressed(PinPadKeyCode key);

	public void onStartInit();
	public void onHashPanReceived(String hashPan);
	/**
	 * deviceInfo may be null, because the softpos reader reports a successful init with no device
	 * info.
	 */
	public void onStopInit(boolean success, Map<String, String> deviceInfo);

	public void onBatteryStatus(int percent);

	public  void onNFCDetected();
	public void onOperateMifareCardResult(Hashtable<String, String> info);
	public void onReturnPowerOnNFCResult(boolean ok);
	public void onReturnPowerOffNFCResult(boolean ok);
	public void onReturnNFCApduResult(boolean ok, String apduResult, int apduResultLen);
	public void onSearchMifareCardResult(Hashtable<String, String> info);
	public void onReadMifareCardResult(Hashtable<String, String> info);
	public void onWriteMifareCardResult(boolean ok);
	public void onVerifyMifareCardResult(boolean ok);
	public void onFinishMifareCardResult(boolean ok);

    public void onWaitingForCard();
    public void onWaitingForCardCanceled();

    /**
     * The softpos reader in this document passes only an empty configuration name and forceUpdate
     * false here.
     */
    public void onAutoConfigFinished(String configurationName, boolean forceUpdate);
    public void onAutoConfigProgress(double percent);
    public void onAutoConfigError();
}
