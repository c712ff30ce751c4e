/*
 * Runs card payments and related operations for the app through one shared controller instance,
 * which holds the session data, the chosen reader and the current operation. Each card operation
 * runs on a background PaymentWorker thread. The worker prepares schedule or reverse data, asks
 * the reader for a card, and waits on a lock for the reader callbacks that ReaderHelper relays. It
 * then submits to the server through APIClient and confirms the EMV result. TTK and external-app
 * readers skip the card wait: they run a synchronous sale, void or refund and resubmit its result
 * to the server. Outcomes reach the app's PaymentControllerListener as messages through
 * PaymentHandler, while deferred operations are serialized, XOR-masked and hex-encoded for a later
 * call to submitDeferred.
 */
package ibox.pro.sdk.external;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APICreateLinkedCardResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.entities.APIPrepareResult;
import ibox.pro.sdk.external.entities.APIReadLinkedCardsResult;
import ibox.pro.sdk.external.entities.APIResult;
import ibox.pro.sdk.external.entities.APITryGetPaymentStatusResult;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.Configuration;
import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.Purchase;
import ibox.pro.sdk.external.entities.SettlementResult;
import ibox.pro.sdk.external.entities.TransactionItem;
import ibox.pro.sdk.external.hardware.reader.IExternalAppReaderHandler;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ITtkReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.external_app.softpos.SoftposReader;
import ibox.pro.sdk.external.hardware.reader.qpos.QPOSHandler;
import ibox.pro.sdk.external.hardware.reader.qpos.QPOSMiniHandler;
import ibox.pro.sdk.external.hardware.reader.ttk.Settings;
import ibox.pro.sdk.external.hardware.reader.ttk.TtkClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared controller reached through getInstance. The app forwards its lifecycle calls (onCreate,
 * onSaveInstanceState, onDestroy) so that session data and the chosen reader survive recreation.
 * Each card operation is started by one of the payment, reverse, attach or balance methods, and
 * its outcome arrives later through the listener.
 */
public class PaymentController {
	public static final String VERSIONCODE = "1.8.9-light";

	/**
	 * Passing this value as the device address puts a P17 reader into USB mode. For a reader type
	 * without USB support, setReaderHandler replaces it with an empty address. The comparison
	 * ignores case.
	 */
	public static final String USB_MODE_KEY = "usb_mode";
	private static final String LogTag = "sdk.external";
	/**
	 * Each constant carries a display name, a type code, and wireless, NFC and USB flags. The
	 * constructor takes the display name first and the type code second, the reverse of the field
	 * order, so new constants must follow the parameter order.
	 */
	public enum ReaderType {
		P17("CHIP&PIN NFC (P17)", "GARDAZO_QPOSMINI", true, true, true),
		TTK("TTK", "AZUR_KS8223", false, true, false),
		SOFTPOS("SOFTPOS", "com.tap2go.softpos", false, true, false),
		;
		private String type;
		private String name;
		private boolean isWireless;
		private boolean nfcSupported;
		private boolean usbSupported;

		ReaderType(String name, String type, boolean isWireless, boolean nfcSupported, boolean usbSupported) {
			this.name = name;
			this.type = type;
			this.isWireless = isWireless;
			this.nfcSupported = nfcSupported;
			this.usbSupported = usbSupported;
		}

		/**
		 * Package-private type code. submitDeferred sends the P17 code as the reader type when it
		 * submits deferred payments and linked cards.
		 */
		String getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		/**
		 * For wireless types, the position-based setReaderHandler overload resolves a bonded
		 * Bluetooth device address; other types pass a null address.
		 */
		public boolean isWireless() {
			return isWireless;
		}

		public boolean isNfcSupported() {
			return nfcSupported;
		}

		public boolean isUsbSupported() {
			return usbSupported;
		}

		/**
		 * Returns true for every constant; prepareReverse checks it before adding swipe as a
		 * fallback input.
		 */
		public boolean isMultiInputSupported() {
			return true;
		}

		/**
		 * Together with requireReader, isTTK and isExternalApp decide whether
		 * handleOperationResult treats the operation as run on an external reader and checks its
		 * external operation ID.
		 */
		public boolean isTTK() {
			return (this == ReaderType.TTK);
		}

		public boolean isExternalApp() {
			return (this == ReaderType.SOFTPOS);
		}

		public boolean isConfigSupported() {
			return false;
		}
	}

	/**
	 * Sent to the listener as ordinals in Message.arg1, which PaymentHandler maps back with
	 * values(). During a payment, handleReaderEvent passes on only CONNECTED and DISCONNECTED,
	 * while some events such as EJECT_CARD and BAD_SWIPE are posted straight to the handler.
	 */
	public enum ReaderEvent {
		CONNECTED,
		DISCONNECTED,
		START_INIT,
		INIT_SUCCESSFULLY,
		INIT_FAILED,
		EJECT_CARD_TIMEOUT,
		SWIPE_CARD,
		EMV_TRANSACTION_STARTED,
		NFC_TRANSACTION_STARTED,
		WAITING_FOR_CARD,
		PAYMENT_CANCELED,
		EJECT_CARD,
		BAD_SWIPE,
		LOW_BATTERY,
		CARD_TIMEOUT,
		PIN_TIMEOUT,
	}

	/**
	 * Errors travel as ordinals in a Bundle under ErrorOrdinal, and PaymentHandler.handleMessage
	 * reads them back with values().
	 */
	public enum PaymentError {
		CONNECTION_ERROR,
		SERVER_ERROR,

		TRANSACTION_NULL_OR_EMPTY,
		TTK_FAILED,
        EXT_APP_FAILED,
		NO_SUCH_TRANSACTION,
		INVALID_INPUT_TYPE,
		INVALID_AMOUNT,

		EMV_ERROR,
		EMV_TERMINATED,
		EMV_DECLINED,
		EMV_CANCEL,
		EMV_CARD_ERROR,
		EMV_CARD_BLOCKED,
		EMV_DEVICE_ERROR,
		EMV_CARD_NOT_SUPPORTED,
		EMV_ZERO_TRAN_EMV,
		EMV_NOT_ALLOWED,
		NFC_NOT_ALLOWED,
		NFC_LIMIT_EXCEEDED,
		SWIPE_NOT_ALLOWED,
		RESUBMIT_FAILED,
	}

	/**
	 * GetOrphanReverseTransaction writes these numeric values into the ReverseCPInputTypes array.
	 * fromValue inverts them and returns null for any number not listed, for example 5.
	 */
	public enum PaymentInputType {
		MANUAL(1),
		SWIPE(2),
		CHIP(3),
		NFC(4),
		OUTER_CARD(7),
		PREPAID(8),
		CREDIT(9),
		CASH(10),
		OTHER(30);

		private int value;

		PaymentInputType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static PaymentInputType fromValue(int value) {
			switch (value) {
				case 1:
					return MANUAL;
				case 2:
					return SWIPE;
				case 3:
					return CHIP;
				case 4:
					return NFC;
				case 7:
					return OUTER_CARD;
				case 8:
					return PREPAID;
				case 9:
					return CREDIT;
				case 10:
					return CASH;
				case 30:
					return OTHER;
				default:
					return null;
			}
		}
	}

	public enum PaymentMethod {
		CARD,
		CREDIT,
		CASH,
		OTHER,
		LINKED_CARD,
		OUTER_CARD,
		PREPAID;

		/**
		 * Maps the four card-reading inputs to CARD and every other input to the PaymentMethod
		 * constant with the same name, so OUTER_CARD, PREPAID, CREDIT, CASH and OTHER each map
		 * directly. A null input fails with a NullPointerException from toString.
		 */
		static PaymentMethod FromInputType(PaymentInputType inputType) {
			if (inputType == PaymentInputType.SWIPE ||
					inputType == PaymentInputType.CHIP ||
					inputType == PaymentInputType.NFC ||
					inputType == PaymentInputType.MANUAL
			) {
				return PaymentMethod.CARD;
			}
			return PaymentMethod.valueOf(inputType.toString());
		}
	}

	/**
	 * processTtk and processExtApp choose void for CANCEL and refund for RETURN.
	 * handleOperationResult switches a reverse from CANCEL to RETURN after a cancellation timeout
	 * that the listener accepts.
	 */
	public enum ReverseAction {
		CANCEL("Cancel"),
		RETURN("Return");

		private String value;

		ReverseAction(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum RegularEndType {
		BY_QUANTITY,
		AT_DAY
	}

	/**
	 * getValue gives the string for each repeat type; Never uses delayedOnce rather than its own
	 * name.
	 */
	public enum RegularRepeatType {
		Never("delayedOnce"),
		Weekly("weekly"),
		Monthly("monthly"),
		Quarterly("quarterly"),
		Annual("annual"),
		ArbitraryDates("arbitraryDates");

		private String value;

		RegularRepeatType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Each currency has a numeric code and e, its number of decimal places. e is the BigDecimal
	 * scale for amounts and goes to the reader together with the code as a string. IDH and IDR
	 * share one code, so the code alone does not identify a constant.
	 */
	public enum Currency {
		AED(784, 2),
		AFN(971, 2),
		ALL(8, 2),
		AMD(51, 2),
		ANG(532, 2),
		AOA(973, 2),
		ARS(32, 2),
		AUD(36, 2),
		AWG(533, 2),
		AZN(944, 2),
		BAM(977, 2),
		BBD(52, 2),
		BDT(50, 2),
		BGN(975, 2),
		BHD(48, 3),
		BIF(108, 0),
		BMD(60, 2),
		BND(96, 2),
		BOB(68, 2),
		BRL(986, 2),
		BSD(44, 2),
		BTN(64, 2),
		BWP(72, 2),
		BYR(974, 0),
		BZD(84, 2),
		CAD(124, 2),
		CDF(976, 2),
		CHF(756, 2),
		CLP(152, 0),
		CNY(156, 2),
		COP(170, 2),
		CRC(188, 2),
		CUP(192, 2),
		CVE(132, 2),
		CZK(203, 2),
		DJF(262, 0),
		DKK(208, 2),
		DOP(214, 2),
		DZD(12, 2),
		EGP(818, 2),
		ERN(232, 2),
		ETB(230, 2),
		EUR(978, 2),
		FJD(242, 2),
		FKP(238, 2),
		GBP(826, 2),
		GEL(981, 2),
		GHC(936, 2),
		GIP(292, 2),
		GMD(270, 2),
		GNF(324, 2),
		GTQ(320, 2),
		GYD(328, 2),
		HKD(344, 0),
		HNL(340, 2),
		HRK(191, 2),
		HTG(332, 2),
		HUF(348, 2),
		IDH(360, 2),
		IDR(360, 2),
		ILS(376, 2),
		INR(356, 2),
		IQD(368, 2),
		IRR(364, 2),
		ISK(352, 2),
		JMD(388, 3),
		JOD(400, 2),
		JPY(392, 0),
		KES(404, 2),
		KGS(417, 3),
		KHR(116, 0),
		KMF(174, 2),
		KPW(408, 2),
		KRW(410, 2),
		KWD(414, 0),
		KYD(136, 2),
		KZT(398, 0),
		LAK(418, 3),
		LBP(422, 2),
		LKR(144, 2),
		LRD(430, 2),
		LSL(426, 2),
		LTL(440, 2),
		LVL(428, 2),
		LYD(434, 2),
		MAD(504, 2),
		MDL(498, 3),
		MGA(969, 2),
		MKD(807, 2),
		MMK(104, 2),
		MNT(496, 2),
		MOP(446, 2),
		MRO(478, 2),
		MUR(480, 2),
		MVR(462, 2),
		MWK(454, 2),
		MXN(484, 2),
		MXV(979, 2),
		MYR(458, 2),
		MZN(943, 2),
		NAD(516, 2),
		NGN(566, 2),
		NIO(558, 2),
		NOK(578, 2),
		NPR(524, 2),
		NZD(554, 2),
		OMR(512, 2),
		PAB(590, 2),
		PEN(604, 2),
		PGK(598, 3),
		PHP(608, 2),
		PKR(586, 2),
		PLN(985, 2),
		PYG(600, 2),
		QAR(634, 2),
		RON(946, 2),
		RUB(643, 2),
		RWF(646, 2),
		SAR(682, 2),
		SBD(90, 2),
		SCR(690, 0),
		SEK(752, 2),
		SGD(702, 2),
		SHP(654, 2),
		SLL(694, 2),
		SOS(706, 2),
		SRD(968, 2),
		STD(678, 2),
		SVC(222, 2),
		SYP(760, 2),
		THB(764, 2),
		TJS(972, 2),
		TMT(934, 2),
		TND(788, 2),
		TOP(776, 2),
		TRY(949, 2),
		TTD(780, 3),
		TWD(901, 2),
		TZS(834, 2),
		UAH(980, 2),
		UGX(800, 2),
		USD(840, 2),
		UYU(858, 2),
		UZS(860, 2),
		VND(704, 0),
		VUV(548, 2),
		WST(882, 2),
		XAF(950, 0),
		XCD(951, 0),
		XOF(952, 0),
		XPF(953, 0),
		YER(886, 0),
		ZMK(894, 2),
		ZWD(932, 2);

		private int code;
		private int e;

		Currency(int code, int e) {
			this.code = code;
			this.e = e;
		}

		public int getCode() {
			return this.code;
		}

		public int getE() {
			return this.e;
		}
	}

	public enum PrintResult {
		SUCCESS,
		NO_PAPER,
		WRONG_CMD,
		OVERHEAT,
		TIMEOUT,
		PRINTER_ERROR;

		PrintResult() {
		}
	}

	public enum RequestType {
		MULTIPART,
		URLENCODED;
		RequestType() {
		}
	}

	/**
	 * Reader service operation in progress. startAutoConfig sets AUTOCONFIG, and
	 * isServiceOperation and the reader's onError read it.
	 */
	private enum ReaderServiceOperation {
		AUTOCONFIG,
		INJECT_KEYS,
		@Deprecated CONFIG_EMV,
		@Deprecated CONFIG_CAPK,
		CONFIG
	}

	/**
	 * startPayment rejects CARD payments whose amount is at or above this bound. At
	 * Double.MAX_VALUE, only that value and positive infinity fail the check.
	 */
	private static final double MAX_READER_AMOUNT = Double.MAX_VALUE;
	private static final boolean PARAM_SUPRESS_EMV_ERROR = false;
	/**
	 * Server error code that, for a reverse, makes handleOperationResult ask the listener whether
	 * to retry as a return instead of a cancel.
	 */
	private static final int CANCELLATION_TIMEOUT_ERROR = 5021;
	/**
	 * Milliseconds that retry waits after sending EJECT_CARD before a chip or NFC operation starts
	 * again.
	 */
	private static final int EMV_RETRY_TIMEOUT = 5000;
	private static final int READER_RESPONSE_TIMEOUT = 30 * 1000;
	private static final int QUANTITY_SCALE = 3;
	/**
	 * Public and mutable; it controls whether stack traces of caught exceptions are printed.
	 */
	public static boolean DEBUG = true;

	/**
	 * Once mEmvRetriesCount reaches this, the next worker allows swipe over chip and
	 * prepareReverse may offer swipe. With the default of 3, the fourth card attempt is the first
	 * to allow it.
	 */
	public static int MAX_EMV_RETRIES = 3;
	/**
	 * handleOperationResult uses this only when CONNECTION_LOST_TIMEOUT is zero or negative. It is
	 * the number of direct history lookups by transaction ID after a payment submit returned
	 * nothing.
	 */
	public static int CONNECTION_LOST_RETRIES = 3;
	/**
	 * Seconds that handleOperationResult keeps polling history for a payment whose submit returned
	 * nothing. A positive value takes precedence over CONNECTION_LOST_RETRIES.
	 */
	public static int CONNECTION_LOST_TIMEOUT = 30;
	/**
	 * Matches dotted IPv4 text with each of the four parts from 0 to 255, so a part of 256 or a
	 * trailing dot fails. applyTtkSettings checks the host part of the reader address against it.
	 */
	private static final Pattern ipPattern = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	/**
	 * encodeObject XORs these key bytes, cycled by index, over serialized deferred data, and
	 * decodeObject undoes it the same way. Changing them makes earlier encoded data unreadable.
	 */
	private static final byte[] MAGIC = "shemhamforash".getBytes();

	// Singleton
	private static PaymentController instance;

	/**
	 * Final so that every caller shares one session object; onCreate copies restored data into it
	 * with assignFrom instead of replacing it.
	 */
	private final SessionData mSessionData;
	private Context mAppContext;
	private ReaderHelper mReaderHelper;
	private PaymentHandler mPaymentHandler;
	/**
	 * Used to post reader handler setup to the main thread when setReaderHandler is called from
	 * another thread.
	 */
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Last device address given to setReaderHandler, possibly rewritten there for USB mode. For
	 * TTK readers it holds the host[:port] that applyTtkSettings parses. It is saved in
	 * onSaveInstanceState.
	 */
	private String mBtReaderAddress;
	private String mReaderConfig;
	private ReaderServiceOperation mReaderServiceOperation;
	/**
	 * Volatile because reader callbacks, the worker and the app thread all read it. It is set once
	 * the worker has a card or starts a transaction, and cleared by the worker's finally block, by
	 * interrupt and by the autoconfig callbacks. While it is true, reader card callbacks are
	 * ignored and only connection events reach the listener.
	 */
	private volatile boolean mIsPaymentInProgress;
	/**
	 * The running worker. A new worker joins the previous one before storing itself here, and
	 * clears the field when it finishes.
	 */
	private PaymentWorker mPaymentWorker;
	/**
	 * Operation that OperationFactory built for the current request. The is* helpers test its
	 * class, and reset clears it.
	 */
	private AbstractOperation mOperation;
	/**
	 * Counts finished chip or NFC attempts. processChip increments it in its finally block;
	 * initPaymentSession and handlePaymentFinish set it back to 0.
	 */
	private int mEmvRetriesCount;
	/**
	 * When true, processChip finishes with finishSingleStep. When false, only payments that are
	 * not attach, schedule or reverse use the two-step finishEMV.
	 */
	private volatile boolean mSingleStepEMV = true;
	/**
	 * When true, EMV errors, failed submits of card input and confirm failures start retry
	 * automatically.
	 */
	private volatile boolean mRepeatOnError = true;
	/**
	 * NFC limit in minor units of the payment currency; null means no limit. setPaymentData scales
	 * it by the currency's decimal places before comparing it with the amount.
	 */
	private BigDecimal mNfcLimitUnscaled = null;
	/**
	 * Static, so all uses share it; it is saved and restored with the instance state.
	 */
	private static String ProductCode;

	public static void setClientProductCode(String clientProductCode) {
		PaymentController.ProductCode = clientProductCode;
	}

	public static String getClientProductCode() {
		return PaymentController.ProductCode;
	}

	/**
	 * Stops the current flow. It interrupts the worker thread, wakes any thread waiting on the
	 * reader's online or application-selection lock, finalizes the reader transaction and clears
	 * the in-progress flag. Each new worker calls it first, so starting an operation cancels
	 * whatever was running.
	 */
	private void interrupt() {
		if (this.mPaymentWorker != null) {
			this.mPaymentWorker.interrupt();
		}
		if (this.mReaderHelper != null) {
			synchronized (this.mReaderHelper.lock) {
				this.mReaderHelper.lock.notifyAll();
			}
			synchronized (this.mReaderHelper.selectAppLock) {
				this.mReaderHelper.selectAppLock.notifyAll();
			}
			if (this.mReaderHelper.readerHandler != null) {
				this.mReaderHelper.readerHandler.finalizeTransaction();
			}
		}
		this.mIsPaymentInProgress = false;
	}

	/**
	 * Called before each new operation so that a stale operation and stale config data do not
	 * carry into the next one.
	 */
	private void reset() {
		this.mOperation = null;
		if (this.mReaderHelper != null) {
			this.mReaderHelper.configData = null;
		}
	}

	/**
	 * Creates the instance lazily with double-checked locking. The first call decides which
	 * thread's Looper the PaymentHandler uses.
	 */
	public static PaymentController getInstance() {
		if (PaymentController.instance == null) {
			synchronized (PaymentController.class) {
				if (PaymentController.instance == null) {
					PaymentController.instance = new PaymentController();
				}
			}
		}
		return PaymentController.instance;
	}

	/**
	 * PaymentHandler is built with Handler's no-argument constructor, so it binds to the Looper of
	 * the calling thread. Android throws if that thread has none, and every listener callback
	 * delivered by message runs on that thread.
	 */
	private PaymentController() {
		Log.i(LogTag, "PaymentController created. Version: " + VERSIONCODE);
		this.mSessionData = new SessionData();
		this.mReaderHelper = new ReaderHelper();
		this.mPaymentHandler = new PaymentHandler();
	}

	public static void setRequestType(RequestType requestType) {
		APIClient.setRequestType(requestType);
	}

	/**
	 * Bundle keys for the values that onSaveInstanceState writes and onCreate reads back; both
	 * must use the same key for each value.
	 */
	private static class SaveKey {
		private static final String SESSION = "ibox.pro.sdk.external.PaymentController.session";
		private static final String READER = "ibox.pro.sdk.external.PaymentController.reader";
		private static final String ADDRESS = "ibox.pro.sdk.external.PaymentController.address";
		private static final String CONFIG = "ibox.pro.sdk.external.PaymentController.config";
		private static final String SINGLESTEP = "ibox.pro.sdk.external.PaymentController.singlestep";
		private static final String REPEAT_ON_ERROR = "ibox.pro.sdk.external.PaymentController.repeat_on_error";
		private static final String PRODUCTCODE = "ibox.pro.sdk.external.PaymentController.productcode";
		private static final String NFC_LIMIT = "ibox.pro.sdk.external.PaymentController.nfc_limit";
	}

	/**
	 * When a bundle is given, restores the session, reader config and type, flags, product code
	 * and NFC limit. A saved reader type is rebuilt through setReaderHandler with its saved
	 * address; without one, the reader is reset to none. A SOFTPOS reader is subscribed even when
	 * no bundle is given.
	 */
	public void onCreate(Context context, Bundle savedInstanceState) throws IllegalStateException {
		if (savedInstanceState != null) {
			SessionData sessionData = (SessionData) savedInstanceState.getSerializable(SaveKey.SESSION);
			if (sessionData != null) {
				this.mSessionData.assignFrom(sessionData);
			}

			this.mReaderConfig = savedInstanceState.getString(SaveKey.CONFIG);
			String readerType = savedInstanceState.getString(SaveKey.READER);
			if (readerType != null) {
				// valueOf throws IllegalArgumentException for a saved name that is not a
				// ReaderType constant.
				ReaderType type = ReaderType.valueOf(readerType);
				this.mReaderHelper.setReaderHandler(context, type, savedInstanceState.getString(SaveKey.ADDRESS), this.mReaderConfig);
			} else {
				this.mReaderHelper.setReaderHandler(context, null, null, null);
			}
			// Bundle.getBoolean returns false for a missing key. A bundle without these keys
			// therefore turns both flags off, even though their field defaults are true.
			this.mSingleStepEMV = savedInstanceState.getBoolean(SaveKey.SINGLESTEP);
			this.mRepeatOnError = savedInstanceState.getBoolean(SaveKey.REPEAT_ON_ERROR);
			PaymentController.setClientProductCode(savedInstanceState.getString(SaveKey.PRODUCTCODE));
			this.mNfcLimitUnscaled = (BigDecimal) savedInstanceState.getSerializable(SaveKey.NFC_LIMIT);
		}
		if (this.mReaderHelper.readerType == ReaderType.SOFTPOS) {
			((SoftposReader) this.mReaderHelper.extAppReaderHandler).subscribe();
		}
	}

	/**
	 * Writes the values that onCreate reads; the reader type is stored by name, or as null when
	 * none is set.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(SaveKey.SESSION, this.mSessionData);
		outState.putString(SaveKey.READER, this.mReaderHelper.readerType == null ? null : this.mReaderHelper.readerType.name());
		outState.putString(SaveKey.ADDRESS, this.mBtReaderAddress);
		outState.putString(SaveKey.CONFIG, this.mReaderConfig);
		outState.putBoolean(SaveKey.SINGLESTEP, this.mSingleStepEMV);
		outState.putBoolean(SaveKey.REPEAT_ON_ERROR, this.mRepeatOnError);
		outState.putString(SaveKey.PRODUCTCODE, PaymentController.getClientProductCode());
		outState.putSerializable(SaveKey.NFC_LIMIT, this.mNfcLimitUnscaled);
	}

	/**
	 * Unsubscribes a SOFTPOS reader, stops every reader handler and drops the stored Context.
	 */
	public void onDestroy() {
		if (this.mReaderHelper.readerType == ReaderType.SOFTPOS) {
			((SoftposReader) this.mReaderHelper.extAppReaderHandler).unSubscribe();
		}

		this.mReaderHelper.stop();
		this.mAppContext = null;
	}

	/**
	 * Resets the EMV retry count so the swipe-over-chip fallback starts from zero; refuses while a
	 * payment is in progress.
	 */
	public void initPaymentSession() throws IllegalStateException {
		if (this.mIsPaymentInProgress) {
			throw new IllegalStateException("payment is already in progress");
		}
		this.mEmvRetriesCount = 0;
	}

	/**
	 * Starts the reader the first time, or resumes it when it is already connected; both paths
	 * attach ReaderHelper as the listener.
	 */
	public void enable() {
		if (!this.mReaderHelper.isConnected()) {
			this.mReaderHelper.start();
		} else {
			this.mReaderHelper.resume();
		}
	}

	/**
	 * Pauses the reader before interrupting, so that no new card callbacks arrive while the worker
	 * is being stopped.
	 */
	public void disable() {
		this.mReaderHelper.pause();
		interrupt();
	}

	public boolean isConnected() {
		return this.mReaderHelper != null && this.mReaderHelper.isConnected();
	}

	/**
	 * Returns a new list of bonded Bluetooth devices. With no adapter, no bonded set or any
	 * exception, the list is empty. The position-based setReaderHandler overload indexes into this
	 * list.
	 */
	public ArrayList<BluetoothDevice> getBluetoothDevices(Context context) {
		try {
			if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().getBondedDevices() != null) {
				return new ArrayList(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
			}
		} catch (Exception e) {
			if (DEBUG) e.printStackTrace();
		}
		return new ArrayList();
	}

	public void setPaymentControllerListener(PaymentControllerListener listener) {
		this.mPaymentHandler.setListener(listener);
	}

	/**
	 * Clears the whole session first, so any earlier auth result is dropped and auth must run
	 * again with the new credentials.
	 */
	public void setCredentials(String email, String password) {
		this.mSessionData.clear();
		this.mSessionData.setEmail(email);
		this.mSessionData.setPassword(password);
		this.mSessionData.setProcessing(null, false);
	}

	public void setReaderType(Context context, ReaderType readerType, String deviceAddress) throws IllegalStateException {
		setReaderType(context, readerType, deviceAddress, null);
	}

	/**
	 * Refused during a payment. The config string is kept for saving and passed to
	 * setReaderHandler, which blocks until the reader is set up on the main thread.
	 */
	public void setReaderType(Context context, ReaderType readerType, String deviceAddress, String config) throws IllegalStateException {
		if (this.mIsPaymentInProgress) {
			throw new IllegalStateException("payment is already in progress");
		}
		this.mReaderConfig = config;
		this.mReaderHelper.setReaderHandler(context, readerType, deviceAddress, this.mReaderConfig);
	}

	/**
	 * Returns null while no handler of the selected type exists, for example before setReaderType
	 * or after a null type.
	 */
	public ReaderType getReaderType() {
		return (this.mReaderHelper == null || (this.mReaderHelper.readerHandler == null && !this.mReaderHelper.isTTK() && !this.mReaderHelper.isExtApp())) ? null : this.mReaderHelper.readerType;
	}

	public void setSingleStepEMV(boolean singleStepEMV) {
		this.mSingleStepEMV = singleStepEMV;
	}

	public boolean isSingleStepEMV() {
		return this.mSingleStepEMV;
	}

	public void setRepeatOnError(boolean repeatOnError) {
		this.mRepeatOnError = repeatOnError;
	}

	public boolean isRepeatOnError() {
		return this.mRepeatOnError;
	}

	/**
	 * The limit is a whole number in minor units: with two decimal places, 50000 means 500.00.
	 * Zero is accepted, negative values throw, and null removes the limit.
	 */
	public void setNfcLimit(Long limit) throws IllegalArgumentException {
		if (limit != null && limit < 0) {
			throw new IllegalArgumentException("NFC limit must be positive");
		}
		this.mNfcLimitUnscaled = limit == null ? null : new BigDecimal(limit);
	}

	/**
	 * Returns the stored limit as a long with any fraction dropped, or null when no limit is set.
	 */
	public Long getNfcLimit() {
		return this.mNfcLimitUnscaled == null ? null : this.mNfcLimitUnscaled.toBigInteger().longValue();
	}

	/**
	 * Validates the request and starts a payment asynchronously. It checks that nothing is
	 * running, that the amount is positive and the currency and method are set, that deferred mode
	 * is used only with a P17 reader, and that purchases cover the amount. It then builds the
	 * operation and starts a PaymentWorker, returning at once; progress and results come through
	 * the listener.
	 */
	public void startPayment(Context context, PaymentContext paymentContext) throws PaymentException {
		if (this.isPaymentInProgress()) {
			throw new PaymentException("payment is already in progress");
		}
		if (paymentContext == null || paymentContext.getAmount() <= 0 || paymentContext.getCurrency() == null) {
			throw new PaymentException("invalid input data");
		}
		if (paymentContext.getMethod() == null) {
			throw new PaymentException("payment method not defined");
		}
		if (paymentContext.isDeferred() && getReaderType() != ReaderType.P17) {
			throw new PaymentException("Deferred authorisation for P17 only");
		}

		if ((paymentContext.getMethod() == PaymentMethod.CARD) && (paymentContext.getAmount() >= MAX_READER_AMOUNT))
		{
			throw new PaymentException("invalid input data");
		}

		// When aux data has a Purchases array, each item adds its title amount, or else price
		// times quantity. Price is rounded half-up to the currency's scale and quantity to three
		// places. Example with two decimals: price 33.333 and quantity 3 give 33.33 times 3.000 =
		// 99.99, so an amount of 100.00 is rejected.
		if (paymentContext.getAuxData() != null && paymentContext.getAuxData().has("Purchases")) {
			try {
				BigDecimal total = paymentContext.getAmountBig();
				JSONArray arPurchases = paymentContext.getAuxData().getJSONArray("Purchases");
				if (arPurchases != null && arPurchases.length() > 0) {
					BigDecimal totalPurchases = BigDecimal.ZERO;
					for (int i = 0; i < arPurchases.length(); i++) {
						Purchase purchase = new Purchase(arPurchases.getJSONObject(i));
						totalPurchases = totalPurchases.add(
								purchase.getTitleAmount() == null
								? BigDecimal.valueOf(purchase.getPrice()).setScale(paymentContext.getCurrency().getE(), RoundingMode.HALF_UP)
											.multiply(BigDecimal.valueOf(purchase.getQuantity()).setScale(QUANTITY_SCALE, RoundingMode.HALF_UP))
								: BigDecimal.valueOf(purchase.getTitleAmount().doubleValue()).setScale(paymentContext.getCurrency().getE(), RoundingMode.HALF_UP))
								.setScale(paymentContext.getCurrency().getE(), RoundingMode.HALF_UP);
					}
					// An amount above the purchase total fails, while an equal or smaller amount
					// passes. Like a JSON or parsing error, this exception is caught below and
					// rethrown wrapped as Invalid payment data.
					if (total.compareTo(totalPurchases) > 0) {
						throw new PaymentException("invalid payment data");
					}
				}
			}
			catch (Exception ex) {
				throw new PaymentException("Invalid payment data", ex);
			}
		}

		reset();

		this.mAppContext = context;
		// The factory picks the operation class from the context type. The is* helpers later test
		// that class to choose preparation and result handling.
		this.mOperation = OperationFactory.getOperation(this.mSessionData, paymentContext);

		// The worker registers itself in mPaymentWorker when it runs, not here, so
		// isPaymentInProgress can still be false right after this returns.
		new PaymentWorker(this.mAppContext, this.mOperation).start();
	}

	@Deprecated
	public void reversePayment(Context context, String transactionID, ReverseAction action, Double amountToReverse, Currency currency, String receiptPhone, String receiptEmail) throws PaymentException {

		reversePayment(context, transactionID, action, amountToReverse, currency, null, receiptPhone, receiptEmail);
	}

	@Deprecated
	public void reversePayment(Context context, String transactionID, ReverseAction action, Double amountToReverse, Currency currency, JSONObject auxData, String receiptPhone, String receiptEmail) throws PaymentException {
		ReversePaymentContext reversePaymentContext = new ReversePaymentContext();
		reversePaymentContext.setTransactionID(transactionID);
		reversePaymentContext.setAction(action);
		reversePaymentContext.setReturnAmount(amountToReverse);
		reversePaymentContext.setCurrency(currency);
		reversePaymentContext.setAuxData(auxData);
		reversePaymentContext.setReceiptPhone(receiptPhone);
		reversePaymentContext.setReceiptEmail(receiptEmail);

		reversePayment(context, reversePaymentContext);
	}

	/**
	 * Validates the reverse request, builds a ReverseOperation and starts a worker. A missing
	 * transaction ID makes it reverse a synthetic transaction instead of looking one up.
	 */
	public void reversePayment(Context context, ReversePaymentContext reversePaymentContext) throws PaymentException {
		if (this.isPaymentInProgress()) {
			throw new PaymentException("payment is already in progress");
		}
		if (reversePaymentContext == null || reversePaymentContext.getAction() == null || reversePaymentContext.getReturnAmount() == null) {
			throw new PaymentException("invalid input data");
		}
		if (reversePaymentContext.getReturnAmount() <= 0) {
			throw new PaymentException("invalid amount");
		}

		reset();

		this.mAppContext = context;
		this.mOperation = OperationFactory.getOperation(this.mSessionData, reversePaymentContext);
		ReverseOperation reverseOperation = (ReverseOperation) this.mOperation;
		// Without a transaction ID, a placeholder transaction with an empty ID is built from the
		// context. prepareReverse then skips the history lookup and works from its amount and
		// input types.
		if (reversePaymentContext.getTransactionID() == null) {
			reverseOperation.setTran2cancel(GetOrphanReverseTransaction(reversePaymentContext));
		}

		// Clears the previous online answer before the new reverse starts.
		this.mReaderHelper.reset();
		new PaymentWorker(this.mAppContext, this.mOperation).start();
	}

	/**
	 * This method and the wrappers that follow are thin synchronous calls to APIClient with the
	 * current session; they do not check mIsPaymentInProgress.
	 */
	public APIResult adjust(Context context, String transactionID, String rcptPhone, String rcptEmail, byte[] signature) {
		return APIClient.Payment.adjust(context, this.mSessionData, transactionID, rcptEmail, rcptPhone, signature);
	}

	public APIResult adjust(Context context, int regularID, byte[] signature) {
		return APIClient.Schedule.adjust(context, this.mSessionData, regularID, signature);
	}

	public APIResult adjustReverse(Context context, String transactionID, String rcptPhone, String rcptEmail, byte[] signature) {
		return APIClient.Reverse.adjust(context, this.mSessionData, transactionID, rcptEmail, rcptPhone, signature);
	}

	public APIGetHistoryResult getHistory(Context context, int page) {
		return APIClient.Report.getHistory(context, this.mSessionData, page, null);
	}

	public APIGetHistoryResult getTransactionByID(Context context, String ID) {
		return APIClient.Report.getTransactionByID(context, this.mSessionData, ID);
	}

	public APIGetHistoryResult getTransactionByInvoice(Context context, String Invoice) {
		return APIClient.Report.getTransactionByInvoice(context, this.mSessionData, Invoice);
	}

	public APIGetHistoryResult getTransactionByRRN(Context context, String RRN) {
		return APIClient.Report.getTransactionByRRN(context, this.mSessionData, RRN);
	}

	public APIResult submitFiscal(Context context, String transactionID, String printerID, int docID, int CVC, int shift) {
		return APIClient.Payment.submitFiscal(context, this.mSessionData, transactionID, printerID, shift, CVC, docID);
	}

	public APIResult submitFiscal(Context context, String transactionID, String printerID, int shift, int docID, String fdn, String fdm, String fs, Date fdt) {
		return APIClient.Payment.submitFiscal(context, this.mSessionData, transactionID, printerID, shift, docID, fdn, fdm, fs, fdt);
	}

	public APIResult submitEmailNotification(Context context, String email, String subj, String body, Map<String, byte[]> images) {
		return APIClient.Notification.sendEmail(context, this.mSessionData, email, subj, body, images);
	}

	/**
	 * Stores the auth result in the session, then pushes settings to a TTK reader (forced, so they
	 * are resent even if unchanged) or to an external-app reader. Those settings carry the login
	 * and the POS ID taken from this session.
	 */
	public APIAuthResult auth(Context context) {
		APIAuthResult authResult = APIClient.Account.AuthAccount(context, this.mSessionData);
		if (this.mSessionData != null) {
			this.mSessionData.setAuthResult(authResult);
		}
		if (this.mReaderHelper != null && this.mReaderHelper.isTTK()) {
			this.mReaderHelper.applyTtkSettings(this.mBtReaderAddress, true);
		}
		if (this.mReaderHelper != null && this.mReaderHelper.isExtApp()) {
			this.mReaderHelper.applyExtAppSettings();
		}
		return authResult;
	}

	/**
	 * Submits a cash payment synchronously under a new upper-case UUID, which is also written into
	 * the context. It returns the transaction with its signature flag and terminal name, or throws
	 * ProcessingException: Connection error for no answer, the server code and message for an
	 * invalid answer, and Data error when the transaction or its ID is missing.
	 */
	public PaymentResultContext submitCash(Context context, PaymentContext paymentContext) throws ProcessingException {
		String trID = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
		paymentContext.setTransactionID(trID);

		APIPaymentActionResult submitCashResult = APIClient.Payment.submit(
				context,
				this.mSessionData,
				trID,
				paymentContext.getCurrency().name(),
				paymentContext.getDescription(),
				paymentContext.getAmountBig(),
				paymentContext.getAmountCashGotBig(),
				null,
				null,
				null,
				PaymentInputType.CASH,
				false,
				paymentContext.getImagePath(),
				paymentContext.getPaymentProductCode(),
				paymentContext.getPaymentProductTextData(),
				paymentContext.getPaymentProductImageData(),
				false,
				paymentContext.getAuxData(),
				paymentContext.getAcquirerCode(),
				paymentContext.getReceiptEmail(),
				paymentContext.getReceiptPhone(),
				paymentContext.getExtID(),
				paymentContext.isSuppressSignatureWaiting()
		);

		if (submitCashResult == null) {
			throw new ProcessingException("Connection error");
		} else {
			if (!submitCashResult.isValid()) {
				throw new ProcessingException(submitCashResult.getErrorCode(), submitCashResult.getErrorMessage());
			} else if (submitCashResult.getTransaction() != null && StringUtils.isNotEmpty(submitCashResult.getTransaction().getID())) {
				TransactionItem transaction = submitCashResult.getTransaction();
				PaymentResultContext paymentResultContext = new PaymentResultContext();
				paymentResultContext.setTransactionItem(transaction);
				paymentResultContext.setRequiresSignature(transaction.getSignatureRequired());
				paymentResultContext.setTerminalName(transaction.getTerminalName());
				return paymentResultContext;
			} else {
				throw new ProcessingException("Data error");
			}
		}
	}

	public APITryGetPaymentStatusResult tryGetPaymentStatus(Context context, String tranID) {
		return APIClient.Payment.tryGetPaymentStatus(context, this.mSessionData, tranID);
	}

	public APITryGetPaymentStatusResult tryGetFiscalInfo(Context context, String tranID) {
		return APIClient.Payment.tryGetFiscalInfo(context, this.mSessionData, tranID);
	}

	public APITryGetPaymentStatusResult fiscalize(Context context, String tranID) {
		return APIClient.Payment.fiscalize(context, this.mSessionData, tranID);
	}

	public APIPrepareResult prepareProduct(Context context, String productCode,
										   Map<String, String> attachments) {
		return APIClient.Payment.prepare(context, this.mSessionData, productCode, attachments);
	}

	/**
	 * Submits data that a deferred operation produced earlier. The hex string decodes to a JSON
	 * string naming PaymentContext, to a PaymentContext, or to an AttachCardContext. A payment
	 * goes to submitOffline with the P17 reader type and a card goes to LinkedCard.Create; any
	 * other content throws PaymentException.
	 */
	public PaymentResultContext submitDeferred(Context context, String payData) throws PaymentException, ProcessingException {
		try {
			Object decoded = decodeObject(payData);
			// handleOperationResult encodes a PaymentContext as its JSON string. A String is
			// therefore parsed and turned back into a PaymentContext when its CLASS field names
			// that class. Any parse failure leaves the string unchanged, and it then falls through
			// to invalid data.
			if (decoded instanceof String) {
				try {
					JSONObject jsonObject = new JSONObject((String)decoded);
					if (jsonObject.has("CLASS")) {
						Class clazz = Class.forName(jsonObject.getString("CLASS"));
						if (clazz.equals(PaymentContext.class)) {
							PaymentContext paymentContext = new PaymentContext();
							paymentContext.fromJSON((String)decoded);
							decoded = paymentContext;
						}
					}
				}
				catch(Exception ignore) {
				}
			}
			APIPaymentActionResult result;
			if (decoded instanceof PaymentContext) {
				PaymentContext paymentContext = (PaymentContext) decoded;
				result = APIClient.Payment.submitOffline(
						context,
						mSessionData,
						paymentContext.getTransactionID(),
						paymentContext.getDeferredInvoice(),
						paymentContext.getCurrency().name(),
						paymentContext.getDescription(),
						paymentContext.getAmountBig(),
						paymentContext.getAmountCashGotBig(),
						ReaderType.P17.getType(),
						paymentContext.getReaderData(),
						paymentContext.getInputType(),
						true,
						paymentContext.getImagePath(),
						paymentContext.getPaymentProductCode(),
						paymentContext.getPaymentProductTextData(),
						paymentContext.getPaymentProductImageData(),
						true,
						paymentContext.getAuxData(),
						paymentContext.getAcquirerCode(),
						paymentContext.getReceiptEmail(),
						paymentContext.getReceiptPhone(),
						paymentContext.getExtID(),
						paymentContext.isSuppressSignatureWaiting(),
						paymentContext.getCreated()
				);
			}
			else if (decoded instanceof AttachCardContext) {
				AttachCardContext attachCardContext = (AttachCardContext) decoded;
				// With no auth result, 0 is sent as the POS ID.
				int posID = 0;
				if (mSessionData != null && mSessionData.getAuthResult() != null && mSessionData.getAuthResult().getAccount() != null) {
					posID = mSessionData.getAuthResult().getAccount().getID();
				}
				result = APIClient.LinkedCard.Create(
						context,
						this.mSessionData,
						posID,
						ReaderType.P17.getType(),
						attachCardContext.getReaderData(),
						attachCardContext.getInputType(),
						attachCardContext.getAcquirerCode()
				);
			}
			else {
				throw new PaymentException("invalid data");
			}

			if (result == null) {
				throw new ProcessingException("Connection error");
			} else if (!result.isValid()) {
				throw new ProcessingException(result.getErrorCode(), result.getErrorMessage());
			} else {
				// A payment returns the transaction with its signature flag, terminal name and EMV
				// data; a linked card returns the first created card, if any.
				PaymentResultContext paymentResultContext;
				if (decoded instanceof PaymentContext) {
					TransactionItem transaction = result.getTransaction();
					paymentResultContext = new PaymentResultContext();
					paymentResultContext.setTransactionItem(transaction);
					if (transaction != null) {
						paymentResultContext.setRequiresSignature(transaction.getSignatureRequired());
						paymentResultContext.setTerminalName(transaction.getTerminalName());
						paymentResultContext.setEmvData(transaction.getEMVData());
					}
				} else {
					APICreateLinkedCardResult createLinkedCardResult = (APICreateLinkedCardResult) result;

					paymentResultContext = new PaymentResultContext();
					if (createLinkedCardResult.getCreatedCards() != null && createLinkedCardResult.getCreatedCards().size() > 0) {
						paymentResultContext.setAttachedCard(createLinkedCardResult.getCreatedCards().get(0));
					}
				}
				return paymentResultContext;
			}
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new PaymentException("Invalid data");
		}
	}

	@Deprecated
	public void addLinkedCard(Context context, Currency currency) throws PaymentException {
		addLinkedCard(context, currency, null);
	}

	@Deprecated
	public void addLinkedCard(Context context, Currency currency, String acquirerCode) throws PaymentException {
		AttachCardContext attachCardContext = new AttachCardContext().setCurrency(currency).setAcquirerCode(acquirerCode);
		addLinkedCard(context, attachCardContext);
	}

	/**
	 * Starts linking a card asynchronously; deferred mode is limited to a P17 reader.
	 * attachCardContext must not be null, because isDeferred is read from it.
	 */
	public void addLinkedCard(Context context, AttachCardContext attachCardContext) throws PaymentException {
		if (this.isPaymentInProgress()) {
			throw new PaymentException("payment is already in progress");
		}
		if (attachCardContext.isDeferred() && getReaderType() != ReaderType.P17) {
			throw new PaymentException("Deferred authorisation for P17 only");
		}

		reset();

		this.mAppContext = context;
		this.mOperation = OperationFactory.getOperation(this.mSessionData, attachCardContext);

		new PaymentWorker(this.mAppContext, this.mOperation).start();
	}

	public APIResult removeLinkedCard(Context context, int linkedCardID) {
		return APIClient.LinkedCard.Delete(context, this.mSessionData, linkedCardID);
	}

	public APIReadLinkedCardsResult getLinkedCards(Context context) {
		int posID = 0;
		if (this.mSessionData != null && this.mSessionData.getAuthResult() != null && this.mSessionData.getAuthResult().getAccount() != null) {
			posID = this.mSessionData.getAuthResult().getAccount().getID();
		}
		return APIClient.LinkedCard.Read(context, this.mSessionData, posID);
	}

	public InputStream getImage(Context context, String imageURL) {
		return APIClient.GetImage(context, this.mSessionData, imageURL);
	}

	@Deprecated
	public void balanceInquiry(Context context, Currency currency) throws PaymentException {
		balanceInquiry(context, currency, null);
	}

	/**
	 * Starts a balance inquiry asynchronously for the currency and acquirer; the outcome comes
	 * through the listener.
	 */
	public void balanceInquiry(Context context, Currency currency, String acquirerCode) throws PaymentException {
		if (this.isPaymentInProgress()) {
			throw new PaymentException("payment is already in progress");
		}
		reset();
		this.mAppContext = context;
		BalanceInquiryContext balanceInquiryContext = new BalanceInquiryContext().setCurrency(currency).setAcquirerCode(acquirerCode);
		this.mOperation = OperationFactory.getOperation(this.mSessionData, balanceInquiryContext);
		new PaymentWorker(this.mAppContext, this.mOperation).start();
	}

	/**
	 * Runs TTK settlement synchronously with up to three attempts. For any other reader it returns
	 * a SettlementResult with no fields set.
	 */
	public SettlementResult settlement() {
		SettlementResult settlementResult = new SettlementResult();
		if (this.mReaderHelper != null && this.mReaderHelper.isTTK()) {
			String posID = String.valueOf(this.mSessionData != null && this.mSessionData.getAuthResult() != null && this.mSessionData.getAuthResult().getAccount() != null ? this.mSessionData.getAuthResult().getAccount().getID() : 0);
            ITtkReaderHandler.Result ttkResult = this.mReaderHelper.ttkSettlement(posID);
			if (ttkResult != null) {
				settlementResult.setSuccess(ttkResult.isSuccess());
				settlementResult.setErrorMessage(ttkResult.getErrorMsg());
			}
		}
		return settlementResult;
	}

	/**
	 * Starts reader autoconfig. Progress and the final result arrive as AUTOCONFIG_PROGRESS and
	 * AUTOCONFIG_FINISHED messages; with no suitable reader, the failure message is sent at once.
	 */
	public void startAutoConfig() throws IllegalStateException {
		if (this.mIsPaymentInProgress) {
			throw new IllegalStateException("payment is already in progress");
		}
		reset();
		this.mReaderServiceOperation = ReaderServiceOperation.AUTOCONFIG;
		this.mReaderHelper.autoConfig();
	}

	/**
	 * Forwards the parameters to the card reader handler and also to a SoftposReader when one is
	 * set.
	 */
	public void setCustomReaderParams(Hashtable<String, Object> input) throws IllegalStateException {
		if (this.mIsPaymentInProgress) {
			throw new IllegalStateException("payment is already in progress");
		}
		reset();
		this.mReaderHelper.setCustomReaderParams(input);
	}

	/**
	 * Beeps only on a QPOSHandler reader; other readers ignore the call.
	 */
	public void readerBeep(int n) {
		if (this.mReaderHelper != null) {
			this.mReaderHelper.beep(n);
		}
	}

	/**
	 * This method and the Mifare and NFC methods that follow forward to the card reader handler
	 * and do nothing without one. Their results arrive later through the matching listener
	 * callbacks.
	 */
	public void setMifareBlockaddr(String blockaddr) {
		if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null) {
			this.mReaderHelper.readerHandler.setMifareBlockaddr(blockaddr);
		}
	}

	public void setMifareKeyValue(String keyValue) {
		if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null) {
			this.mReaderHelper.readerHandler.setMifareKeyValue(keyValue);
		}
	}

	public void setMifareLen(int dataLen) {
		if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null) {
			this.mReaderHelper.readerHandler.setMifareLen(dataLen);
		}
	}

	public void doMifareCard(String paras, int timeout) {
		if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null) {
			this.mReaderHelper.readerHandler.doMifareCard(paras, timeout);
		}
	}

	public String getMifareStatusMsg() {
		return this.mReaderHelper != null && this.mReaderHelper.readerHandler != null ? this.mReaderHelper.readerHandler.getMifareStatusMsg() : null;
	}

	public void powerOnNFC(int isEncrypt, int timeout) {
		if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null) {
			this.mReaderHelper.readerHandler.powerOnNFC(isEncrypt, timeout);
		}
	}

	public void powerOffNFC(int timeout) {
		if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null) {
			this.mReaderHelper.readerHandler.powerOffNFC(timeout);
		}
	}

	public void sendApduByNFC(String apduString, int timeout) {
		if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null) {
			this.mReaderHelper.readerHandler.sendApduByNFC(apduString, timeout);
		}
	}

	public boolean isPaymentInProgress() {
		return this.mIsPaymentInProgress;
	}

	/**
	 * These helpers classify mOperation by class, and all of them return false when it is null.
	 */
	private boolean isPayment() {
		return this.mOperation instanceof PaymentOperation;
	}

	private boolean isRegularPayment() {
		return this.mOperation instanceof ScheduleOperation;
	}

	private boolean isPaymentReverse() {
		return this.mOperation instanceof ReverseOperation;
	}

	private boolean isAttach() {
		return this.mOperation instanceof AttachCardOperation;
	}

	private boolean isBalanceInquiry() {
		return this.mOperation instanceof BalanceOperation;
	}

	/**
	 * True once a reader service operation such as autoconfig has been requested; reset does not
	 * clear it.
	 */
	private boolean isServiceOperation() {
		return this.mReaderServiceOperation != null;
	}

	/**
	 * mOperation must not be null when this is called.
	 */
	private boolean isDeferred() {
		return this.mOperation.isDeferred();
	}

	/**
	 * Marks the payment as in progress before posting STARTED, so reader card callbacks are
	 * ignored from this point on.
	 */
	private void handleTransactionStarted(String transactionID) {
		this.mIsPaymentInProgress = true;
		this.mPaymentHandler.sendMessage(this.mPaymentHandler.obtainMessage(PaymentHandler.STARTED, transactionID));
	}

	/**
	 * Finalizes the card reader transaction, then posts ERROR with the error's ordinal and
	 * message. Returns whether the message was queued.
	 */
	private boolean handleError(PaymentError paymentError, String errorMessage) {
		Message msg = mPaymentHandler.obtainMessage(PaymentHandler.ERROR);
		Bundle bundle = new Bundle();
		bundle.putInt(PaymentHandler.ErrorOrdinal, paymentError.ordinal());
		bundle.putString(PaymentHandler.ErrorMessage, errorMessage);
		msg.setData(bundle);
		if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null) {
			this.mReaderHelper.readerHandler.finalizeTransaction();
		}
		return this.mPaymentHandler.sendMessage(msg);
	}

	/**
	 * With no answer, reports CONNECTION_ERROR and returns null. Otherwise joins the server
	 * message and each validation message with semicolons (message M with validations A and B
	 * gives M;A;B;), reports the text as SERVER_ERROR and returns it.
	 */
	private String handleServerError(APIResult serverAnswer) {
		String serverMessage = null;
		if (serverAnswer == null) {
			handleError(PaymentError.CONNECTION_ERROR, null);
		} else {
			StringBuilder errorMessage = new StringBuilder(serverAnswer.getErrorMessage());
			if (serverAnswer.getValidation() != null && serverAnswer.getValidation().size() > 0) {
				errorMessage.append(";");
				for (APIResult.Validation validation : serverAnswer.getValidation()) {
					errorMessage.append(validation.getMessage()).append(";");
				}
			}
			handleError(PaymentError.SERVER_ERROR, errorMessage.toString());
			serverMessage = errorMessage.toString();
		}
		return serverMessage;
	}

	private void handleReaderEvent(ReaderEvent readerEvent) {
		handleReaderEvent(readerEvent, null);
	}

	/**
	 * During a payment only CONNECTED and DISCONNECTED events are passed on; all others are
	 * dropped. readerInfo travels as Message.obj.
	 */
	private void handleReaderEvent(ReaderEvent readerEvent, Map<String, String> readerInfo) {
		if (!isPaymentInProgress() || readerEvent == ReaderEvent.CONNECTED || readerEvent == ReaderEvent.DISCONNECTED) {
			Message msg = this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, readerEvent.ordinal(), 0, readerInfo);
			this.mPaymentHandler.sendMessage(msg);
		}
	}

	/**
	 * Clears the operation, resets the retry count and pauses the reader before posting FINISHED,
	 * so the next operation starts from a clean state.
	 */
	private boolean handlePaymentFinish(PaymentResultContext paymentResultContext) {
		reset();
		this.mEmvRetriesCount = 0;
		this.mReaderHelper.pause();
		Message msg = this.mPaymentHandler.obtainMessage(PaymentHandler.FINISHED);
		Bundle bundle = new Bundle();
		bundle.putSerializable(PaymentHandler.PaymentResult, paymentResultContext);
		msg.setData(bundle);
		if (this.mReaderHelper != null && this.mReaderHelper.readerHandler != null) {
			this.mReaderHelper.readerHandler.finalizeTransaction();
		}
		return this.mPaymentHandler.sendMessage(msg);
	}

	/**
	 * This helper and the ones after it call the listener directly on the worker or reader thread,
	 * rather than posting a message, because they need its answer. With no listener they decline.
	 */
	private boolean handleScheduleCreationFailed(PaymentError error, String errorMessage) {
		return this.mPaymentHandler.mListener != null && this.mPaymentHandler.mListener.onScheduleCreationFailed(error, errorMessage);
	}

	private boolean handleConfirmSchedule(List<Map.Entry<Date, Double>> itemsList, double total) {
		return this.mPaymentHandler.mListener != null && this.mPaymentHandler.mListener.onConfirmSchedule(itemsList, total);
	}

	/**
	 * Picks the first application whose name starts with mir, ignoring case, without asking.
	 * Otherwise it asks the listener, or takes index 0 when there is none. Example: for [Credit,
	 * mir debit] it returns 1.
	 */
	private int handleSelectApplication(List<String> aidList) {
		int result;
		boolean mirExist = false;
		for (result = 0; result < aidList.size(); result++) {
			String aidName = aidList.get(result);
			if (aidName.toLowerCase().startsWith("mir")) {
				mirExist = true;
				break;
			}
		}

		if (!mirExist) {
			if (this.mPaymentHandler.mListener == null) {
				result = 0;
			} else {
				result = this.mPaymentHandler.mListener.onSelectApplication(aidList);
			}
		}

		return result;
	}

	private boolean handleCancellationTimeout() {
		return this.mPaymentHandler.mListener != null && this.mPaymentHandler.mListener.onCancellationTimeout();
	}

	/**
	 * Sends TTK_FAILED with the reader's message only when a listener is set, and returns false
	 * otherwise.
	 */
	private boolean handleTtkFailed(ITtkReaderHandler.PaymentOperationResult ttkReaderResult) {
		return this.mPaymentHandler.mListener != null && handleError(PaymentError.TTK_FAILED, ttkReaderResult == null ? null : ttkReaderResult.getErrorMsg());
	}

	private boolean handleExtAppFailed(IExternalAppReaderHandler.PaymentOperationResult extAppReaderResult) {
		return this.mPaymentHandler.mListener != null && handleError(PaymentError.EXT_APP_FAILED, extAppReaderResult == null ? null : extAppReaderResult.getErrorMsg());
	}

	/**
	 * Serializes the object, XORs each byte with MAGIC cycled by index, and returns lowercase hex
	 * without spaces. decodeObject reverses these steps, since XOR with the same key restores the
	 * bytes.
	 */
	private String encodeObject(Serializable object) {
		byte[] data = SerializationUtils.serialize(object);
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (data[i] ^ MAGIC[i % MAGIC.length]);
		}
		return Utils.byteArrayToHexString(data).replaceAll(" ", "").toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Reverses encodeObject: converts hex to bytes, XORs them with MAGIC, then deserializes with a
	 * stream that accepts only classes passing isDeferredDataClass and rejects every proxy class.
	 * Read and class errors become SerializationException, and the stream is closed in every case.
	 */
	private Object decodeObject(String data) {
		byte[] result = Utils.hexStringToByteArray(data);
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (result[i] ^ MAGIC[i % MAGIC.length]);
		}
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new ByteArrayInputStream(result)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Called for every class descriptor read, so one disallowed class anywhere in
					// the object graph fails the whole read.
					if (!isDeferredDataClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy classes are not expected");
				}
			};
			return in.readObject();
		} catch (ClassNotFoundException | IOException e) {
			throw new SerializationException(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Strips array dimensions, accepts primitive arrays such as [B and unwraps object arrays such
	 * as [Ljava.lang.String;. It then accepts classes whose package is exactly java.lang,
	 * java.util or java.math, or is ibox.pro.sdk.external or below it. Example:
	 * java.lang.reflect.Proxy is rejected, because its package only starts with java.lang.
	 */
	private static boolean isDeferredDataClass(String name) {
		String className = name;
		boolean isArray = false;
		while (className.startsWith("[")) {
			className = className.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (className.length() == 1) {
				return true;
			}
			if (className.startsWith("L") && className.endsWith(";")) {
				className = className.substring(1, className.length() - 1);
			}
		}
		int dot = className.lastIndexOf('.');
		String pkg = dot < 0 ? "" : className.substring(0, dot);
		return pkg.equals("java.lang")
				|| pkg.equals("java.util")
				|| pkg.equals("java.math")
				|| pkg.equals("ibox.pro.sdk.external")
				|| pkg.startsWith("ibox.pro.sdk.external.");
	}

	/**
	 * Runs one pass of an operation on its own thread: prepares schedule or reverse data, gets a
	 * card or an external-reader result, submits to the server and reports. retry starts a fresh
	 * worker with the same operation.
	 */
	private class PaymentWorker extends Thread {
		private final Context appContext;
		private final AbstractOperation operation;
		/**
		 * Guards trResult, batchData and the operation's reader data and input type. Reader
		 * callbacks set these through the notify methods while run and processChip wait on the
		 * lock.
		 */
		private final Object paymentLock = new Object();
		/**
		 * Answer to the online submit made during EMV processing; finishEMV and finishSingleStep
		 * base the outcome on it.
		 */
		private APIPaymentActionResult emvSubmitResult;
		/**
		 * Final EMV outcome from the reader; null until notifyEmvFinished runs.
		 */
		private ReaderListener.TransactionResult trResult;
		private String batchData;

		public PaymentWorker(Context context, AbstractOperation operation) {
			setName("PaymentWorker");
			this.appContext = context;
			this.operation = operation;
		}

		public void setReaderData(String readerData) {
			this.operation.setReaderData(readerData);
		}

		public void setInputType(PaymentInputType inputType) {
			this.operation.setInputType(inputType);
		}

		/**
		 * A valid answer counts as success. Otherwise, if the server set a critical flag, the
		 * answer is accepted when it is not critical and its code is not -1. With no flag, only
		 * codes 0, 5028, 5006 and 5000 are accepted.
		 */
		private boolean isEMVConfirmValid(APIClient.APISendMessageResult confirmAnswer) {
			boolean emvValid = false;
			if (confirmAnswer != null) {
				if (confirmAnswer.isValid()) {
					emvValid = true;
				} else if (confirmAnswer.isCritical() != null) {
					emvValid = !confirmAnswer.isCritical() && confirmAnswer.getErrorCode() != -1;
				} else {
					emvValid = confirmAnswer.getErrorCode() == 0
							|| confirmAnswer.getErrorCode() == 5028
							|| confirmAnswer.getErrorCode() == 5006
							|| confirmAnswer.getErrorCode() == 5000;
				}
			}

			return emvValid;
		}

		/**
		 * Maps the reader's transaction result to a PaymentError, using EMV_ERROR for a missing or
		 * unmapped result. It reports the error, then retries when repeat-on-error is on.
		 */
		private void handleEMVError() {
			if (this.trResult == null) {
				handleError(PaymentController.PaymentError.EMV_ERROR, null);
			} else {
				switch (this.trResult) {
					case DEVICE_ERROR:
						handleError(PaymentController.PaymentError.EMV_DEVICE_ERROR, null);
						break;
					case CARD_NOT_SUPPORTED:
						handleError(PaymentController.PaymentError.EMV_CARD_NOT_SUPPORTED, null);
						break;
					case MISSING_MANDATORY_DATA:
					case CAPK_FAIL:
					case INVALID_ICC_DATA:
					case NO_EMV_APPS:
					case NOT_ICC:
						handleError(PaymentController.PaymentError.EMV_CARD_ERROR, null);
						break;
					case TERMINATED:
						handleError(PaymentController.PaymentError.EMV_TERMINATED, null);
						break;
					case DECLINED:
					case CONDITION_NOT_SATISFIED:
						handleError(PaymentController.PaymentError.EMV_DECLINED, null);
						break;
					case CANCEL:
						handleError(PaymentController.PaymentError.EMV_CANCEL, null);
						break;
					case ZERO_TRAN_EMV:
						handleError(PaymentController.PaymentError.EMV_ZERO_TRAN_EMV, null);
						break;
					case EMV_NOT_ALLOWED:
						handleError(PaymentController.PaymentError.EMV_NOT_ALLOWED, null);
						break;
					case CARD_BLOCKED:
					case APPLICATION_BLOCKED:
						handleError(PaymentController.PaymentError.EMV_CARD_BLOCKED, null);
						break;
					case NFC_LIMIT_EXCEEDED:
						handleError(PaymentController.PaymentError.NFC_LIMIT_EXCEEDED, null);
						break;
					default:
						handleError(PaymentController.PaymentError.EMV_ERROR, null);
						break;
				}
			}

			if (isRepeatOnError()) retry();
		}

		/**
		 * A result other than APPROVED with no input type yet is treated as chip, so retry ejects
		 * the card and handleOperationResult's retry rule for card input applies. Waiters on
		 * paymentLock are woken to read the result.
		 */
		public void notifyEmvFinished(ReaderListener.TransactionResult transactionResult, String batchData) {
			synchronized (this.paymentLock) {
				if (this.operation.getInputType() == null && transactionResult != ReaderListener.TransactionResult.APPROVED) {
					setInputType(PaymentController.PaymentInputType.CHIP);
				}

				this.trResult = transactionResult;
				this.batchData = batchData;
				this.paymentLock.notifyAll();
			}
		}

		/**
		 * The swipe data goes straight into the operation as reader data, and run later submits it
		 * as a non-chip operation.
		 */
		public void notifyCardSwiped(String data) {
			synchronized (this.paymentLock) {
				setInputType(PaymentController.PaymentInputType.SWIPE);
				setReaderData(data);
				this.paymentLock.notifyAll();
			}
		}

		/**
		 * Only sets the input type. processChip then starts EMV for a chip, while a tap waits for
		 * the reader's online request.
		 */
		public void notifyCardInserted() {
			synchronized (this.paymentLock) {
				setInputType(PaymentController.PaymentInputType.CHIP);
				this.paymentLock.notifyAll();
			}
		}

		public void notifyCardTapped() {
			synchronized (this.paymentLock) {
				setInputType(PaymentController.PaymentInputType.NFC);
				this.paymentLock.notifyAll();
			}
		}

		/**
		 * Requests the schedule steps from the server. On no answer or an invalid one it reports
		 * the failure, retries if the listener's onScheduleCreationFailed returns true, and the
		 * worker stops. On success the listener confirms the list of dates and amounts, and its
		 * answer decides whether the worker goes on.
		 */
		private boolean prepareSchedule() {
			ScheduleOperation scheduleOperation = (ScheduleOperation) this.operation;
			APIClient.APIScheduleStepResult scheduleStepResult = scheduleOperation.requestSteps(this.appContext);
			if (scheduleStepResult == null) {
				if (PaymentController.this.handleScheduleCreationFailed(PaymentError.CONNECTION_ERROR, null)
						) retry();
				return false;
			} else if (!scheduleStepResult.isValid()) {
				String errorMessage = PaymentController.this.handleServerError(scheduleStepResult);
				if (PaymentController.this.handleScheduleCreationFailed(PaymentError.SERVER_ERROR, errorMessage)
						) retry();
				return false;
			} else {
				ArrayList<APIClient.ScheduleStep> stepsList = scheduleStepResult.getSteps();
				List<Map.Entry<Date, Double>> itemsList = new ArrayList(stepsList.size());
				for (int i = 0; i < stepsList.size(); i++) {
					itemsList.add(new AbstractMap.SimpleEntry(stepsList.get(i).getDateTry(), stepsList.get(i).getAmount()));
				}

				scheduleOperation.setStepsConfirmed(PaymentController.this.handleConfirmSchedule(itemsList, scheduleStepResult.getAmount()));
				return scheduleOperation.isStepsConfirmed();
			}
		}

		/**
		 * Finds the transaction to reverse, looking it up by ID when not already set; the history
		 * must then hold exactly one. It rejects an amount above the transaction's effective
		 * amount, then works out which input types the reverse may use and sets one or asks for
		 * one. Returns false after reporting any error.
		 */
		private boolean prepareReverse() {
			ReverseOperation reverseOperation = (ReverseOperation) this.operation;
			if (reverseOperation.getTran2Cancel() == null) {
				APIGetHistoryResult getHistoryResult = APIClient.Report.getTransactionByID(this.appContext, PaymentController.this.mSessionData, reverseOperation.getTransactionID());
				if (getHistoryResult == null || !getHistoryResult.isValid()) {
					PaymentController.this.handleServerError(getHistoryResult);
					return false;
				}

				if (getHistoryResult.getTransactions() != null && getHistoryResult.getTransactions().size() == 1) {
					TransactionItem tran2cancel = getHistoryResult.getTransactions().get(0);
					reverseOperation.setTran2cancel(tran2cancel);
				}
			}

			TransactionItem tran2cancel = reverseOperation.getTran2Cancel();
			if (tran2cancel != null) {
				if (reverseOperation.getAmount() > tran2cancel.getAmountEff()) {
					PaymentController.this.handleError(PaymentController.PaymentError.INVALID_AMOUNT, "");
					return false;
				} else {
					HashSet<PaymentController.PaymentInputType> allowedInputTypes = reverseOperation.getAllowedInputTypes();
					// Chip and NFC are dropped from the allowed set when the card reader cannot
					// handle them.
					if (PaymentController.this.mReaderHelper.readerHandler != null) {
						if (!PaymentController.this.mReaderHelper.readerHandler.isEMVSupported()) {
							allowedInputTypes.remove(PaymentController.PaymentInputType.CHIP);
						}
						if (!PaymentController.this.mReaderHelper.readerHandler.isNFCSupported()) {
							allowedInputTypes.remove(PaymentController.PaymentInputType.NFC);
						}
					}

					// Swipe is offered as a fallback for a chip or NFC original only after
					// MAX_EMV_RETRIES card attempts, or when no input type is left. Example: the
					// original allows CHIP, the allowed set is {CHIP}, and the retry count is 3
					// with a maximum of 3, so swipe stays and the set becomes {CHIP, SWIPE}.
					boolean allowSwipeOver = false;
					if (tran2cancel.getCancelReturnTypes() != null) {
						allowSwipeOver = tran2cancel.getCancelReturnTypes().contains(PaymentController.PaymentInputType.CHIP) || tran2cancel.getCancelReturnTypes().contains(PaymentController.PaymentInputType.NFC);
						if (allowSwipeOver
								&& PaymentController.this.mEmvRetriesCount < PaymentController.MAX_EMV_RETRIES
								&& !allowedInputTypes.isEmpty()) {
							allowSwipeOver = false;
						}
					}

					if (allowSwipeOver && !allowedInputTypes.contains(PaymentController.PaymentInputType.SWIPE)) {
						if (!PaymentController.this.getReaderType().isMultiInputSupported()) {
							this.setInputType(null);
						}
						allowedInputTypes.add(PaymentController.PaymentInputType.SWIPE);
					}

					// With no allowed type the reverse fails, unless it is card-not-present.
					// Exactly one type is chosen outright. With several, the listener picks and
					// must return one of them. When only card input is allowed, no type is set
					// here and the reader decides.
					if (allowedInputTypes.size() == 0 && !reverseOperation.isCNP()) {
						PaymentController.this.handleError(PaymentController.PaymentError.INVALID_INPUT_TYPE, null);
						return false;
					} else if (allowedInputTypes.size() == 1 && !reverseOperation.onlyCardInputAllowed()) {
						this.setInputType(allowedInputTypes.iterator().next());
						return true;
					} else {
						if (allowedInputTypes.size() > 1 && !reverseOperation.onlyCardInputAllowed() && PaymentController.this.mPaymentHandler.mListener != null) {
							PaymentController.PaymentInputType inputType = PaymentController.this.mPaymentHandler.mListener.onSelectInputType(new ArrayList(allowedInputTypes));
							if (inputType == null || !allowedInputTypes.contains(inputType)) {
								PaymentController.this.handleError(PaymentController.PaymentError.INVALID_INPUT_TYPE, null);
								return false;
							}
							this.setInputType(inputType);
						}

						return true;
					}
				}
			} else {
				PaymentController.this.handleError(PaymentController.PaymentError.NO_SUCH_TRANSACTION, "");
				return false;
			}
		}

		/**
		 * Stops any earlier flow and waits for the previous worker to end, so that its finally
		 * block runs before this one registers. It then prepares, obtains card data or an external
		 * result, and submits. The finally block clears the in-progress flag and the registration
		 * however the run ends.
		 */
		public void run() {
			PaymentController.this.interrupt();

			if (PaymentController.this.mPaymentWorker != null) {
				try {
					PaymentController.this.mPaymentWorker.join();
				} catch (InterruptedException iex) {
					if (DEBUG) iex.printStackTrace();
					return;
				}
			}

			PaymentController.this.mPaymentWorker = this;
			try {
				// Only a schedule that is not yet prepared requests and confirms its steps.
				if (isRegularPayment() && !((ScheduleOperation) this.operation).isPrepared()) {
					if (!this.prepareSchedule()) {
						return;
					}
				}

				// A reverse that cannot be prepared has already reported its error.
				if (isPaymentReverse() && !this.prepareReverse()) {
					return;
				}

				boolean readerGotOK = true;
				if (this.operation.requireReader()) {
					// TTK and external-app readers do the card work themselves and return
					// synchronously, so the flag is set at once and the worker returns after
					// processing.
					if (PaymentController.this.mReaderHelper.isTTK()) {
						PaymentController.this.mIsPaymentInProgress = true;
						PaymentController.this.mReaderHelper.setPaymentData(this.operation);
						processTtk();
						return;
					}
                    else if (PaymentController.this.mReaderHelper.isExtApp()) {
                        PaymentController.this.mIsPaymentInProgress = true;
                        PaymentController.this.mReaderHelper.setPaymentData(this.operation);
                        processExtApp();
						return;
                    } else {
						synchronized (this.paymentLock) {
							try {
								// Swipe over chip is allowed once the retry count reaches
								// MAX_EMV_RETRIES.
								this.operation.setAllowSwipeOwerChip(PaymentController.this.mEmvRetriesCount >= PaymentController.MAX_EMV_RETRIES);
								PaymentController.this.mReaderHelper.reset();
								PaymentController.this.mReaderHelper.startEMVonInsert = true;
								PaymentController.this.mReaderHelper.setPaymentData(this.operation);
								PaymentController.this.mReaderHelper.requestInsertCard();
								// Waits until a reader callback reports a card or an EMV result; a
								// result that is already present skips the wait. An interrupt
								// abandons the operation without submitting.
								if (this.trResult == null) {
									this.paymentLock.wait();
								}
							} catch (InterruptedException iex) {
								if (DEBUG) iex.printStackTrace();
								readerGotOK = false;
							}
						}
					}
				}

				if (readerGotOK) {
					PaymentController.this.mIsPaymentInProgress = true;
					// A reverse keeps the ID set for it; every other operation gets a new
					// upper-case UUID as its transaction ID.
					if (!isPaymentReverse()) {
						this.operation.setTransactionID(UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH));
					}

					// Chip and NFC go through the reader's EMV flow; any other input is submitted
					// directly.
					if (this.operation.getInputType() == PaymentInputType.NFC || this.operation.getInputType() == PaymentInputType.CHIP) {
						processChip();
					} else {
						PaymentController.this.handleTransactionStarted(this.operation.getTransactionID());
						// A card-not-present reverse also tells the listener that it switched to
						// CNP.
						if (isPaymentReverse() && ((ReverseOperation) this.operation).isCNP()) {
							mPaymentHandler.sendMessage(mPaymentHandler.obtainMessage(PaymentHandler.SWITCH_TO_CNP));
						}
						APIPaymentActionResult paymentResult = this.operation.submit(PaymentController.this.mAppContext);
						this.handleOperationResult(paymentResult);
					}
				}
			} finally {
				PaymentController.this.mIsPaymentInProgress = false;
				PaymentController.this.mPaymentWorker = null;
			}
		}

		/**
		 * Drives one chip or NFC transaction. It starts EMV for a chip, waits for the reader's
		 * online request or final result, submits online and hands the answer back to the reader,
		 * then waits for the final result. It finishes in single or two steps, or encodes the data
		 * when the operation is deferred. The retry count grows after every attempt.
		 */
		private void processChip() {
			boolean isFinish = true;
			try {
				IReaderHandler.ChipTransactionType chipTransactionType = this.operation.getChipTransactionType();

				if (this.trResult == null) {
					synchronized (this.paymentLock) {
						try {
							if (this.operation.getInputType() == PaymentController.PaymentInputType.CHIP) {
								PaymentController.this.mReaderHelper.startEMV(chipTransactionType,
										this.operation.getAmount(),
										String.valueOf(this.operation.getCurrency().getCode()),
										this.operation.getCurrency().getE());
							}
							// Loops so that spurious or unrelated wake-ups do not end the wait
							// before data or a result exists.
							while (this.operation.getReaderData() == null && this.trResult == null) {
								this.paymentLock.wait();
							}
						} catch (InterruptedException iex) {
							if (DEBUG) iex.printStackTrace();
							isFinish = false;
						}
					}

					// Stores the online answer and wakes onProcessOnline, which is blocked on the
					// reader lock, then waits on paymentLock for notifyEmvFinished.
					if (isFinish && this.operation.getReaderData() != null && this.trResult == null) {
						synchronized (this.paymentLock) {
							synchronized (PaymentController.this.mReaderHelper.lock) {
								PaymentController.this.mReaderHelper.processOnlineResult = processOnline();
								PaymentController.this.mReaderHelper.lock.notifyAll();
							}
							try {
								this.paymentLock.wait();
							} catch (InterruptedException iex) {
								if (DEBUG) iex.printStackTrace();
								isFinish = false;
							}
						}
					}
				}

				// Deferred operations skip server confirmation and are encoded for later
				// submission.
				if (!PaymentController.this.isDeferred()) {
					boolean singleStep = (PaymentController.this.isSingleStepEMV()
							|| PaymentController.this.isAttach()
							|| PaymentController.this.isRegularPayment()
							|| PaymentController.this.isPaymentReverse());
					if (singleStep) {
						this.finishSingleStep();
					} else {
						this.finishEMV();
					}
				} else {
					this.handleOperationResult(null);
				}
			}
			finally {
				// startEMVonInsert is restored so that the next inserted card starts EMV again.
				PaymentController.this.mEmvRetriesCount++;
				PaymentController.this.mReaderHelper.startEMVonInsert = true;
			}
		}

		/**
		 * Signals the start, then submits the reader data and returns the server's processing
		 * result for the reader, or null when the submit fails. A successful answer replaces the
		 * transaction ID with the server's. Deferred operations get a fixed answer without
		 * contacting the server.
		 */
		private String processOnline() {
			String onlineData = null;

			PaymentController.this.handleTransactionStarted(this.operation.getTransactionID());

			if (isDeferred()) {
				onlineData = "8A023030";
			} else {
				this.emvSubmitResult = this.operation.submit(PaymentController.this.mAppContext);
				if (this.emvSubmitResult != null && this.emvSubmitResult.isValid()) {
					onlineData = this.emvSubmitResult.getProcessingResult();
					if (this.emvSubmitResult.getTransaction() != null) {
						TransactionItem transaction = this.emvSubmitResult.getTransaction();
						this.operation.setTransactionID(transaction.getID());
					}
				}
			}

			return onlineData;
		}

		/**
		 * Sends the final EMV result and batch data for the transaction, with up to three attempts
		 * while there is no answer or the code is -1.
		 */
		private APIClient.APISendMessageResult emvConfirm() {
			APIClient.APISendMessageResult confirmResult = null;
			int i = 0;
			while ((confirmResult == null || confirmResult.getErrorCode() == -1) && i++ < 3) {
				confirmResult = APIClient.Payment.emvConfirm(PaymentController.this.mAppContext, PaymentController.this.mSessionData, this.operation.getTransactionID(), this.trResult, this.batchData);
				// no answer or error code -1: pause before the next attempt
				if (confirmResult == null || confirmResult.getErrorCode() == -1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			return confirmResult;
		}

		/**
		 * Two-step finish: confirm first, then decide. A failed submit reports an EMV error when
		 * no card data was read, and the submit result otherwise. A card the reader did not
		 * approve reports the confirm answer (with retry) or an EMV error. An approved card is
		 * judged by the confirm answer through isEMVConfirmValid.
		 */
		private void finishEMV() {
			APIClient.APISendMessageResult confirmResult = this.emvConfirm();

			if (this.emvSubmitResult == null || !this.emvSubmitResult.isValid()) {
				if (this.operation.getReaderData() == null) {
					this.handleEMVError();
				} else {
					this.handleOperationResult(this.emvSubmitResult);
				}
			} else if (this.trResult != ReaderListener.TransactionResult.APPROVED) {
				if (confirmResult != null) {
					handleServerError(confirmResult);
					if (isRepeatOnError()) retry();
				} else {
					this.handleEMVError();
				}
			} else {
				this.handleOperationResult(confirmResult);
			}
		}

		/**
		 * Single-step finish: the confirm runs on its own thread and its answer is not used. The
		 * outcome comes from the online submit, with an EMV error only when neither a submit
		 * answer nor card data exists.
		 */
		private void finishSingleStep() {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					emvConfirm();
				}
			}, "SingleStepFinalizeThread");
			t.start();

			if (this.emvSubmitResult == null && this.operation.getReaderData() == null) {
				this.handleEMVError();
			} else {
				this.handleOperationResult(this.emvSubmitResult);
			}
		}

		/**
		 * TTK flow, for payments and reverses only. It posts STARTED without a transaction ID,
		 * then runs void for a cancel, refund for a return, or sale. A success with a non-blank
		 * RRN stores the RRN as the external operation ID and submits the operation to the server;
		 * anything else reports TTK_FAILED.
		 */
		private void processTtk() {
			if (isPayment() || isPaymentReverse()) {
				PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.STARTED));

                ITtkReaderHandler.PaymentOperationResult ttkOperationResult;
                if (PaymentController.this.isPaymentReverse()) {
                    if (((ReverseOperation) this.operation).getAction() == ReverseAction.CANCEL) {
                        ttkOperationResult = PaymentController.this.mReaderHelper.ttkVoid();
                    } else {
                        ttkOperationResult = PaymentController.this.mReaderHelper.ttkRefund();
                    }
                } else {
                    ttkOperationResult = PaymentController.this.mReaderHelper.ttkSale();
                }

                if (ttkOperationResult != null
                        && ttkOperationResult.isSuccess()
                        && ttkOperationResult.getRrn() != null
                        && ttkOperationResult.getRrn().trim().length() > 0) {
                    this.operation.setExtOperationID(ttkOperationResult.getRrn());
                    APIPaymentActionResult resubmitResult = this.operation.submit(this.appContext);
                    this.handleOperationResult(resubmitResult);
                } else {
                    PaymentController.this.handleTtkFailed(ttkOperationResult);
                }
            } else {
                PaymentController.this.handleTtkFailed(null);
            }
        }

        /**
         * External-app flow. Linking a card converts the app's result directly. Payments and
         * reverses run sale, void or refund in the app and, given a non-empty result ID, store it
         * as the external operation ID and submit to the server. Every other case reports
         * EXT_APP_FAILED.
         */
        private void processExtApp() {
            if (PaymentController.this.isAttach()) {
                IExternalAppReaderHandler.PaymentOperationResult op
						= PaymentController.this.mReaderHelper.extAppCreateLinkedCard((AttachCardContext) this.operation.getOperationContext());
                if (op != null && op.isSuccess())
                {
                    this.handleOperationResult(APICreateLinkedCardResult.FromExtApp(op));
                }
                else
                {
                    PaymentController.this.handleExtAppFailed(op);
                }
            }
            else if (PaymentController.this.isPayment() || PaymentController.this.isPaymentReverse()) {
                PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.STARTED));

                IExternalAppReaderHandler.PaymentOperationResult extAppOperationResult;
                if (PaymentController.this.isPaymentReverse()) {
                    if (((ReverseOperation) this.operation).getAction() == ReverseAction.CANCEL) {
                        extAppOperationResult = PaymentController.this.mReaderHelper.extAppVoid((ReversePaymentContext)this.operation.getOperationContext());
                    } else {
                        extAppOperationResult = PaymentController.this.mReaderHelper.extAppRefund((ReversePaymentContext)this.operation.getOperationContext());
                    }
                } else {
                    extAppOperationResult = PaymentController.this.mReaderHelper.extAppSale((PaymentContext)this.operation.getOperationContext());
                }
                if (extAppOperationResult != null
                        && extAppOperationResult.isSuccess()
                        && StringUtils.isNotEmpty(extAppOperationResult.getResultTranID())) {
                    this.operation.setExtOperationID(extAppOperationResult.getResultTranID());
                    APIPaymentActionResult resubmitResult = this.operation.submit(this.appContext);
                    this.handleOperationResult(resubmitResult);
                } else {
                    PaymentController.this.handleExtAppFailed(extAppOperationResult);
                }
            } else {
                PaymentController.this.handleExtAppFailed(null);
            }
        }

        /**
         * Turns a submit or confirm answer into FINISHED or ERROR and decides on retries. Deferred
         * operations are encoded instead. A payment with no answer first tries to recover its
         * transaction from history.
         */
        private void handleOperationResult(APIPaymentActionResult submitResult) {
            PaymentResultContext paymentResultContext;

            if (PaymentController.this.isDeferred()) {
                paymentResultContext = new PaymentResultContext()
                        .setCardHash(operation.getHashPan())
						.setTranId(operation.getTransactionID());

                // A PaymentContext is encoded as its JSON string, with a deferred invoice built
                // from the POS ID and creation time when both exist. Other contexts, or a failed
                // JSON build, are encoded as the object itself.
                Serializable data = null;
                if (operation.getOperationContext() instanceof PaymentContext) {
                    try {
                        PaymentContext paymentContext = (PaymentContext)operation.getOperationContext();
                        Date created = paymentContext.getCreated();
                        int posID = 0;
                        if (mSessionData != null && mSessionData.getAuthResult() != null && mSessionData.getAuthResult().getAccount() != null) {
                            posID = mSessionData.getAuthResult().getAccount().getID();
                        }
                        if (created != null && posID > 0) {
                            paymentContext.setDeferredInvoice(InvoiceBuilder.build(posID, created));
                        }
                        JSONObject jDeferredData = paymentContext.toJSON();
                        if (jDeferredData != null) {
                            data = jDeferredData.toString();
                        }
                    }
                    catch (JSONException ignore) {
                    }
                }

                String deferredData = PaymentController.this.encodeObject(data == null ? operation.getOperationContext() : data);
                paymentResultContext.setDeferredData(deferredData);
                PaymentController.this.handlePaymentFinish(paymentResultContext);
            }
            else {
                ReaderType readerType = PaymentController.this.getReaderType();
				// External when the operation needs a reader and the reader is TTK or an external
				// app; the external operation ID is then used to find and check the transaction.
				boolean extReader = ((this.operation.requireReader()
						&& (readerType.isTTK() || readerType.isExternalApp())
					));

                // A payment with no answer and a known ID may still have gone through, so the
                // history is checked for it. The lookup is by RRN for TTK, by the app's ID for an
                // external app, and by the local transaction ID otherwise.
                if (submitResult == null
                        && PaymentController.this.isPayment()
                        && !StringUtils.isEmpty(extReader ? this.operation.getExtOperationID() : this.operation.getTransactionID())) {

					checkHistory:
					{
						// With a positive timeout, the lookup repeats every 500 ms on one pool
						// thread until a result with no in-process transactions comes back,
						// bounded by CONNECTION_LOST_TIMEOUT seconds. On timeout or error the task
						// is cancelled and submitResult stays null. With a timeout of 0 or less,
						// up to CONNECTION_LOST_RETRIES immediate lookups take the first non-null
						// result.
						if (PaymentController.CONNECTION_LOST_TIMEOUT > 0) {

                        	final boolean isExternal = extReader;
							Callable<APIGetHistoryResult> taskGetHistory = new Callable<APIGetHistoryResult>() {
								@Override
								public APIGetHistoryResult call() throws Exception {
									APIGetHistoryResult res;
									for(;;) {
										if (isExternal && readerType.isTTK()) {
											res = APIClient.Report.getTransactionByRRN(appContext, mSessionData, operation.getExtOperationID());
										}
										else if (isExternal) {
											res = APIClient.Report.getTransactionByID(appContext, mSessionData, operation.getExtOperationID());
										}
										else {
											res = APIClient.Report.getTransactionByID(appContext, mSessionData, operation.getTransactionID());
										}
										if (res != null && (res.getInProcessTransactions() == null || res.getInProcessTransactions().size() == 0)) {
											break;
										}
										Thread.sleep(500);
									}
									return res;
								}
							};

							FutureTask<APIGetHistoryResult> futureTask = null;
							ExecutorService threadPool = null;
							try {
								futureTask = new FutureTask<>(taskGetHistory);
								threadPool = Executors.newFixedThreadPool(1);
								threadPool.execute(futureTask);

								APIGetHistoryResult getHistoryResult = futureTask.get(PaymentController.CONNECTION_LOST_TIMEOUT, TimeUnit.SECONDS);
								if (getHistoryResult != null) {
									submitResult = APIPaymentActionResult.FromGetHistory(getHistoryResult);
								}
							}
							catch (Exception ex) {
								if (DEBUG) ex.printStackTrace();
							}
							finally {
								if (futureTask != null && !futureTask.isDone()) {
									futureTask.cancel(true);
								}
								if (threadPool != null) {
									threadPool.shutdown();
								}
							}
						} else if (PaymentController.CONNECTION_LOST_RETRIES > 0) {
							for (int i = 0; i < PaymentController.CONNECTION_LOST_RETRIES; i++) {
								APIGetHistoryResult getHistoryResult = APIClient.Report.getTransactionByID(this.appContext, PaymentController.this.mSessionData, this.operation.getTransactionID());
								if (getHistoryResult != null) {
									submitResult = APIPaymentActionResult.FromGetHistory(getHistoryResult);
									break;
								}
							}
						}
					}
                    // A recovered result without a transaction means the payment was not found.
                    // External readers report RESUBMIT_FAILED with the external ID; others report
                    // CONNECTION_ERROR. A result that is still null falls through to the error
                    // branch below.
                    if (submitResult != null && submitResult.getTransaction() == null) {
                        if (extReader) {
                            PaymentController.this.handleError(PaymentController.PaymentError.RESUBMIT_FAILED, this.operation.getExtOperationID());
                        } else {
                            PaymentController.this.handleError(PaymentController.PaymentError.CONNECTION_ERROR, null);
                        }
                        return;
                    }
                }
                // Confirm answers are judged by the EMV rules in isEMVConfirmValid instead of by
                // isValid.
                boolean isValid = (submitResult != null && submitResult.isValid());
                if (submitResult instanceof APIClient.APISendMessageResult) {
                    isValid = isEMVConfirmValid((APIClient.APISendMessageResult)submitResult);
                }
                if (isValid) {
                    paymentResultContext = new PaymentResultContext();
                    // Linked cards report the first created card, schedules report their schedule
                    // item with a signature always required, and payments report their
                    // transaction.
                    if (PaymentController.this.isAttach()) {
                        APICreateLinkedCardResult createLinkedCardResult = (APICreateLinkedCardResult) submitResult;
                        if (createLinkedCardResult.getCreatedCards() != null && createLinkedCardResult.getCreatedCards().size() > 0) {
                            paymentResultContext.setAttachedCard(createLinkedCardResult.getCreatedCards().get(0));
                        }
                    } else if (PaymentController.this.isRegularPayment()) {
                        paymentResultContext.setScheduleItem(((APIClient.APIScheduleSubmitResult) submitResult).getSchedule());
                        paymentResultContext.setRequiresSignature(true);
                    } else {
                        TransactionItem resultTran = submitResult.getTransaction();
                        if (resultTran != null && !StringUtils.isEmpty(resultTran.getID())) {
							// For external readers, the returned transaction must match the
							// external ID: its RRN for TTK, or its ID for an external app. A
							// mismatch is reported as TRANSACTION_NULL_OR_EMPTY.
							if (this.operation.getExtOperationID() != null) {
								String tranExtOperationID = null;
								if (PaymentController.this.mReaderHelper.isTTK()) {
									tranExtOperationID = resultTran.getRRN();
								}
								else if (PaymentController.this.mReaderHelper.isExtApp()) {
									tranExtOperationID = resultTran.getID();
								}
								if (!this.operation.getExtOperationID().equals(tranExtOperationID)) {
									PaymentController.this.handleError(PaymentController.PaymentError.TRANSACTION_NULL_OR_EMPTY, null);
									return;
								}
							}

                            paymentResultContext.setTransactionItem(resultTran);
                            paymentResultContext.setEmvData(resultTran.getEMVData());
                            paymentResultContext.setTerminalName(resultTran.getTerminalName());
                            paymentResultContext.setRequiresSignature(resultTran.getSignatureRequired());
                        } else {
                            PaymentController.this.handleError(PaymentController.PaymentError.TRANSACTION_NULL_OR_EMPTY, null);
                            return;
                        }
                    }
                    PaymentController.this.handlePaymentFinish(paymentResultContext);
                } else if (PaymentController.this.isPaymentReverse()
                        && submitResult != null
                        && submitResult.getErrorCode() == PaymentController.CANCELLATION_TIMEOUT_ERROR
                        && PaymentController.this.handleCancellationTimeout()) {
                    ((ReverseOperation) this.operation).setAction(ReverseAction.RETURN);
                    // Once the listener agrees to the cancellation timeout, the same operation is
                    // retried as a return.
                    retry();
                } else {
                    // Other failures are reported, and operations with card input (swipe, chip or
                    // NFC) retry when repeat-on-error is on.
                    if (extReader) {
                        PaymentController.this.handleError(PaymentController.PaymentError.RESUBMIT_FAILED, this.operation.getExtOperationID());
                    } else {
                        PaymentController.this.handleServerError(submitResult);
                    }
                    if (PaymentController.this.isRepeatOnError() && (
                            this.operation.getInputType() == PaymentController.PaymentInputType.SWIPE ||
                                    this.operation.getInputType() == PaymentController.PaymentInputType.CHIP ||
                                    this.operation.getInputType() == PaymentController.PaymentInputType.NFC)) retry();

                }
            }
        }

		/**
		 * For chip and NFC, the listener is told to eject the card and the worker sleeps
		 * EMV_RETRY_TIMEOUT so the card can be removed; an interrupt cancels the retry. The
		 * operation then resets itself with prepareRetry, and a new worker runs it after joining
		 * this one.
		 */
		private void retry() {
			if (this.operation.getInputType() == PaymentInputType.CHIP || this.operation.getInputType() == PaymentInputType.NFC) {
				PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, ReaderEvent.EJECT_CARD.ordinal(), 0));
				try {
					Thread.sleep(EMV_RETRY_TIMEOUT);
				} catch (InterruptedException iex) {
					if (DEBUG) iex.printStackTrace();
					return;
				}
			}

			this.operation.prepareRetry();
			new PaymentWorker(this.appContext, this.operation).start();
		}
	}

	/**
	 * Delivers controller events to the listener on the Looper this handler was created on.
	 * Message codes select the callback, and the string keys name Bundle entries. Messages are
	 * dropped when no listener is set.
	 */
	private static class PaymentHandler extends Handler {
		public static final int ERROR = 1;
		public static final int FINISHED = 3;
		public static final int STARTED = 4;
		public static final int PIN_REQUEST = 5;
		public static final int PIN_ENTERED = 6;
		public static final int AUTOCONFIG_PROGRESS = 7;
		public static final int AUTOCONFIG_FINISHED = 8;
		public static final int CHARGE_LEVEL = 9;
		public static final int SWITCH_TO_CNP = 10;
		public static final int INJECTION_FINISHED = 11;
		public static final int EMV_CONFIG_FINISHED = 12;
		public static final int CAPK_CONFIG_FINISHED = 13;
		public static final int BARCODE_SCANNED = 14;
		public static final int CONFIG_FINISHED = 15;
		public static final int READER_EVENT = 2;

		public static final int SEARCHMIFARECARD = 50;
		public static final int VERIFYMIFARECARD = 51;
		public static final int WRITEMIFARECARD = 52;
		public static final int READMIFARECARD = 53;
		public static final int OPERATEMIFARECARD = 54;
		public static final int TRANSFERMIFAREDATA = 55;
		public static final int FINISHMIFARECARD = 56;
		public static final int POWERONNFC = 57;
		public static final int POWEROFFNFC = 58;
		public static final int APDUNFC = 59;

		public static final String ErrorOrdinal = "errorOrdinal";
		public static final String ErrorMessage = "errorMessage";
		public static final String PaymentResult = "paymentResult";
		public static final String AutoconfigSuccess = "autoconfigSuccess";
		public static final String AutoconfigString = "autoconfigString";
		public static final String AutoconfigDefault = "autoconfigDefault";
		public static final String NFCresult = "NFCresult";
		public static final String NFCapdu = "NFCapdu";
		public static final String NFCapdulen = "NFCapdulen";

		private PaymentControllerListener mListener;

		public void setListener(PaymentControllerListener lsn) {
			this.mListener = lsn;
		}

		/**
		 * Unpacks each code's payload from obj, arg1 or the Bundle, as the sender wrote it;
		 * ordinals are mapped back to enum constants with values().
		 */
		@Override
		public void handleMessage(Message msg) {
			if (this.mListener != null) {
				if (msg.what == ERROR) {
					Bundle data = msg.getData();
					PaymentController.PaymentError paymentError = PaymentController.PaymentError.values()[data.getInt(ErrorOrdinal)];
					String errorMessage = data.getString(ErrorMessage);
					this.mListener.onError(paymentError, errorMessage);
				} else if (msg.what == READER_EVENT) {
					PaymentController.ReaderEvent readerEvent = PaymentController.ReaderEvent.values()[msg.arg1];

					@SuppressWarnings("unchecked")
					Map<String, String> readerInfo = (Map<String, String>) msg.obj;

					this.mListener.onReaderEvent(readerEvent, readerInfo);
				} else if (msg.what == FINISHED) {
					Bundle data = msg.getData();
					PaymentResultContext paymentResultContext = (PaymentResultContext) data.getSerializable(PaymentResult);
					this.mListener.onFinished(paymentResultContext);
				} else if (msg.what == STARTED) {
					String transactionID = (String) msg.obj;
					this.mListener.onTransactionStarted(transactionID);
				} else if (msg.what == PIN_REQUEST) {
					this.mListener.onPinRequest();
				} else if (msg.what == PIN_ENTERED) {
					this.mListener.onPinEntered();
				} else if (msg.what == AUTOCONFIG_PROGRESS) {
					Double progress = (Double) msg.obj;
					this.mListener.onAutoConfigUpdate(progress);
				} else if (msg.what == AUTOCONFIG_FINISHED) {
					Bundle data = msg.getData();
					this.mListener.onAutoConfigFinished(
							data.getBoolean(AutoconfigSuccess),
							data.getString(AutoconfigString),
							data.getBoolean(AutoconfigDefault));
				} else if (msg.what == CHARGE_LEVEL) {
					Double chargeLevel = (Double) msg.obj;
					this.mListener.onBatteryState(chargeLevel);
				} else if (msg.what == SWITCH_TO_CNP) {
					this.mListener.onSwitchedToCNP();
				} else if (msg.what == SEARCHMIFARECARD) {
					Hashtable<String, String> decodeData = (Hashtable<String, String>) msg.obj;
					this.mListener.onSearchMifareCard(decodeData);
				} else if (msg.what == VERIFYMIFARECARD) {
					boolean result = (Boolean) msg.obj;
					this.mListener.onVerifyMifareCard(result);
				} else if (msg.what == WRITEMIFARECARD) {
					boolean result = (Boolean) msg.obj;
					this.mListener.onWriteMifareCard(result);
				} else if (msg.what == READMIFARECARD) {
					Hashtable<String, String> result = (Hashtable<String, String>) msg.obj;
					this.mListener.onReadMifareCard(result);
				} else if (msg.what == OPERATEMIFARECARD) {
					Hashtable<String, String> result = (Hashtable<String, String>) msg.obj;
					this.mListener.onOperateMifareCard(result);
				} else if (msg.what == TRANSFERMIFAREDATA) {
					String val = (String) msg.obj;
					this.mListener.onTransferMifareData(val);
				} else if (msg.what == FINISHMIFARECARD) {
					boolean result = (Boolean) msg.obj;
					this.mListener.onFinishMifareCard(result);
				} else if (msg.what == POWERONNFC) {
					boolean result = (Boolean) msg.obj;
					this.mListener.onReturnPowerOnNFCResult(result);
				} else if (msg.what == POWEROFFNFC) {
					boolean result = (Boolean) msg.obj;
					this.mListener.onReturnPowerOffNFCResult(result);
				} else if (msg.what == APDUNFC) {
					Bundle b = msg.getData();
					this.mListener.onReturnNFCApduResult(b.getBoolean(NFCresult), b.getString(NFCapdu), b.getInt(NFCapdulen));
				}
			}
		}
	}

	/**
	 * Builds the invoice for deferred payments: the seconds since a fixed UTC origin as seven
	 * base-32 characters, followed by five characters derived from the POS ID.
	 */
	private static class InvoiceBuilder {
		/**
		 * 32 characters, so each character is one base-32 digit, with A standing for zero.
		 */
		static final private String baseChars = "ABCDEFGHKLMNOPQRSTUVXYZ123456789";
		static final private Calendar m_dtOrigin = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		static {
			// clear resets every field before the origin is set, so no current time of day remains
			// in it.
			m_dtOrigin.clear();
			m_dtOrigin.set(2012, 1, 1);
		}

		/**
		 * Writes v in base 32 using baseChars, pads it on the left with A, and keeps the last
		 * digits characters. Example: 33 with 3 digits gives BB, padded to AAABB and cut to ABB. A
		 * value that needs more digits loses its high characters.
		 */
		static private String numToString(long v, int digits) {
			String ret = "";
			long format = baseChars.length();
			do {
				ret = baseChars.charAt((int) (v % format)) + ret;
				v /= format;
			} while (v > 0L);

			char[] pad = new char[digits];
			Arrays.fill(pad, baseChars.charAt(0));
			String padding = new String(pad);
			ret = padding + ret;
			ret = ret.substring(ret.length() - digits, ret.length());

			return ret;
		}

		/**
		 * Seven characters hold up to 32^7 - 1 seconds. The POS part is (posId % 32) ^ 5, because
		 * % binds tighter than ^, so it is one character padded to five: posId 7 gives 7 ^ 5 = 2,
		 * which is AAAAC.
		 */
		static private String build(int posId, Date ftime) {
			long secs = (ftime.getTime() - m_dtOrigin.getTimeInMillis()) / 1000L;
			return numToString(secs, 7) + numToString(posId % baseChars.length() ^ 5, 5);
		}
	}

	/**
	 * Owns the active reader handler (card reader, TTK or external app), relays its callbacks to
	 * the controller and the worker, and pushes operation data to it. After setReaderHandler, at
	 * most one handler field is non-null.
	 */
	private final class ReaderHelper implements ReaderListener {
		/**
		 * selectAppLock pairs onSelectApplication with its helper thread; lock pairs
		 * onProcessOnline with processChip.
		 */
		final private Object selectAppLock = new Object();
		final private Object lock = new Object();
		private ConfigData configData;
		private ReaderType readerType;
		private IReaderHandler readerHandler;
		private ITtkReaderHandler ttkReaderHandler;
        private IExternalAppReaderHandler extAppReaderHandler;
		/**
		 * When true, a chip insert or a tap notifies the worker. startEMV clears it so the
		 * explicit EMV start is not doubled, and processChip and connection changes set it again.
		 */
		private boolean startEMVonInsert = true;
		/**
		 * Online answer handed from processChip to the reader through onProcessOnline; cleared by
		 * reset.
		 */
		private String processOnlineResult;
		/**
		 * Default configuration loaded once; null if loading fails.
		 */
		private Configuration configuration;

		public ReaderHelper() {
			try {
				this.configuration = Configuration.getDefault();
			} catch (JSONException e) {
				if (DEBUG) e.printStackTrace();
			}
		}

		/**
		 * Synchronized so that reader switches do not overlap. The handlers are rebuilt only when
		 * the type changes or the address is null or different: old handlers are detached and
		 * stopped, then a new one is created for the type. Setup runs on the main thread, and
		 * callers on other threads post it there and wait.
		 */
		private synchronized void setReaderHandler(final Context context, final ReaderType readerType, final String deviceAddress, final String config) {
			Object initMonitor = new Object();
			Runnable init = new Runnable() {
				@Override
				public void run() {
					if (ReaderHelper.this.readerType != readerType || deviceAddress == null || !deviceAddress.equals(PaymentController.this.mBtReaderAddress)) {
						if (ReaderHelper.this.readerHandler != null) {
							ReaderHelper.this.readerHandler.setListener(null);
							ReaderHelper.this.readerHandler.stop();
						}
						if (ReaderHelper.this.ttkReaderHandler != null) {
							ReaderHelper.this.ttkReaderHandler.setListener(null);
							ReaderHelper.this.ttkReaderHandler.stop();
						}
						if (ReaderHelper.this.extAppReaderHandler != null) {
                            ReaderHelper.this.extAppReaderHandler.setListener(null);
                            ReaderHelper.this.extAppReaderHandler.stop();
                        }

						String readerConfig = config;
						if (readerConfig == null && ReaderHelper.this.configuration != null) {
							readerConfig = ReaderHelper.this.configuration.getConfiguration(Build.MANUFACTURER, Build.MODEL);
						}

						ReaderHelper.this.readerType = readerType;
						ReaderHelper.this.readerHandler = null;
						ReaderHelper.this.ttkReaderHandler = null;
                        ReaderHelper.this.extAppReaderHandler = null;

						PaymentController.this.mBtReaderAddress = deviceAddress;
						// A reader without USB support gets an empty address instead of the USB
						// mode key.
						if (readerType != null && !readerType.isUsbSupported() && PaymentController.this.mBtReaderAddress != null && PaymentController.this.mBtReaderAddress.equalsIgnoreCase(PaymentController.USB_MODE_KEY)) {
							PaymentController.this.mBtReaderAddress = "";
						}

						if (readerType != null) {
                            switch (readerType) {
                                case P17:
                                    ReaderHelper.this.readerHandler = new QPOSMiniHandler(
                                            context,
                                            PaymentController.this.mBtReaderAddress,
                                            ReaderHelper.this,
                                            PaymentController.this.mBtReaderAddress != null && PaymentController.this.mBtReaderAddress.equalsIgnoreCase(PaymentController.USB_MODE_KEY));
                                    break;
                                case TTK:
                                    ReaderHelper.this.ttkReaderHandler = TtkClient.getInstance(context, ReaderHelper.this);
                                    break;
                                case SOFTPOS:
                                    ReaderHelper.this.extAppReaderHandler = SoftposReader.getInstance(context);
                                    break;
                            }
                        } else {
							ReaderHelper.this.readerHandler = null;
						}
					} else {
						if (ReaderHelper.this.readerType.isTTK()) {
							PaymentController.this.mBtReaderAddress = deviceAddress;
						}
					}
				}
			};

			// On the main thread setup runs inline. Otherwise the caller holds initMonitor while
			// posting, so the posted code cannot notify before wait releases the monitor. The
			// caller then blocks until setup ends, even if setup throws.
			if(Looper.getMainLooper() == Looper.myLooper()) {
				init.run();
			}
			else {
				synchronized (initMonitor) {
					try {
						PaymentController.this.mainThreadHandler.post(new Runnable() {
							@Override
							public void run() {
								synchronized (initMonitor) {
									try {
										init.run();
									} catch (Exception e) {
										if (DEBUG) e.printStackTrace();
									} finally {
										initMonitor.notifyAll();
									}
								}
							}
						});
						initMonitor.wait();
					} catch (Exception e) {
						if (DEBUG) e.printStackTrace();
					}
				}
			}
		}

		/**
		 * For wireless types, resolves the address from the bonded-device list by position, which
		 * must be a valid index. A null type does nothing.
		 */
		public void setReaderHandler(Context context, ReaderType readerType, int position, String config) {
			if (readerType != null) {
				this.setReaderHandler(
						context,
						readerType,
						(readerType.isWireless() ? PaymentController.this.getBluetoothDevices(context).get(position).getAddress() : null),
						config
				);
			}
		}

		public boolean isTTK() {
			return this.ttkReaderHandler != null;
		}

		public boolean isExtApp() {
			return this.extAppReaderHandler != null;
		}

		public boolean applyTtkSettings(String readerAddress) {
			return applyTtkSettings(readerAddress, false);
		}

		/**
		 * Builds TTK settings from the session's email, password and POS ID, plus an optional
		 * host[:port] reader address. The host must be IPv4 and the port must parse and be at most
		 * 65535; bad input throws IllegalArgumentException. Settings are sent only when they
		 * differ from the reader's or force is set, and success is reported otherwise.
		 * ttkReaderHandler must be set.
		 */
		public boolean applyTtkSettings(String readerAddress, boolean force) {
			boolean success = false;

			String login = PaymentController.this.mSessionData == null ? "" : PaymentController.this.mSessionData.getEmail();
			String pass = PaymentController.this.mSessionData == null ? "" : PaymentController.this.mSessionData.getPassword();
			int posId = (PaymentController.this.mSessionData == null || PaymentController.this.mSessionData.getAuthResult() == null || PaymentController.this.mSessionData.getAuthResult().getAccount() == null ? 0 : PaymentController.this.mSessionData.getAuthResult().getAccount().getID());

			Settings settings = new Settings().setEmail(login).setPassword(pass).setPosID(String.valueOf(posId));

			// validate address
			int port = settings.getPort();
			String host = settings.getHost();
			if (readerAddress != null && readerAddress.trim().length() > 0) {
				String tokens[] = readerAddress.split(":", 2);
				if (tokens.length <= 0) throw new IllegalArgumentException("invalid address");
				if (!ipPattern.matcher(tokens[0]).matches()) throw new IllegalArgumentException("invalid host address");
				host = tokens[0];
				if (tokens.length > 1) {
					try {
						port = Integer.parseInt(tokens[1]);
					}
					catch (NumberFormatException nfe) {
						throw new IllegalArgumentException("invalid port");
					}
				}
				if (port > 65535) throw new IllegalArgumentException("invalid port");
			}

			settings.setHost(host);
			settings.setPort(port);

			if (!settings.equals(this.ttkReaderHandler.getSettings()) || force) {
				success = this.ttkReaderHandler.setSettings(settings);
			} else {
				success = true;
			}

			return success;
		}

        /**
         * For SOFTPOS only, sends the session email as the login, or email:instance when an
         * instance is set; returns false for other types.
         */
        public boolean applyExtAppSettings() {
            boolean res = false;
            if (this.readerType == ReaderType.SOFTPOS) {
                String login = (PaymentController.this.mSessionData == null ? "" :
                        PaymentController.this.mSessionData.getInstance() == null ? PaymentController.this.mSessionData.getEmail() :
                            PaymentController.this.mSessionData.getEmail() + ":" + PaymentController.this.mSessionData.getInstance());
                ibox.pro.sdk.external.hardware.reader.external_app.softpos.Settings settings = new ibox.pro.sdk.external.hardware.reader.external_app.softpos.Settings()
                        .setLogin(login);
                res = this.extAppReaderHandler.setSettings(settings);
            }
            return res;
        }

		/**
		 * Checks the external app first, then TTK, then the card reader; returns false when none
		 * is set.
		 */
		public boolean isConnected() {
            if (isExtApp()) {
                return this.extAppReaderHandler.isConnected();
            }
            else {
                return this.isTTK() ? this.ttkReaderHandler.isConnected() : this.readerHandler != null && this.readerHandler.isConnected();
            }
        }

		/**
		 * Pushes one operation's data to the reader. For a card reader, the operation's accept
		 * flags are narrowed to the input types the account allows for its acquirer code. Then the
		 * amount, currency code, scale (2 when there is no currency) and, for a reverse, the
		 * original RRN go to the TTK or card reader. External-app readers receive nothing here.
		 */
		public void setPaymentData(AbstractOperation operation) {
			if (this.readerHandler != null || this.isTTK()) {
				if (this.readerHandler != null) {
					boolean acceptNFC = operation.acceptNFC();
					boolean acceptEMV = operation.acceptEMV();
					boolean acceptSwipe = operation.acceptSwipe();

					if (!this.isTTK() && !this.isExtApp()) {
						String acqCode = operation.getAcquirerCode();
						// Only payment options with the same acquirer code count; any failure
						// leaves the operation's own flags in place.
						if (acqCode != null && acqCode.length() > 0 && PaymentController.this.mSessionData != null && PaymentController.this.mSessionData.getAuthResult() != null) {
							try {
								List<Account.PaymentOption> paymentOptions = PaymentController.this.mSessionData.getAuthResult().getAccount().getPaymentOptions();
								if (paymentOptions != null) {
									Set<PaymentInputType> acceptablePaymentInputTypes = new HashSet<PaymentInputType>();
									for (Account.PaymentOption option : paymentOptions) {
										if (option.getCode().equals(acqCode)) {
											acceptablePaymentInputTypes.add(option.getInputType());
										}
									}

									acceptNFC &= acceptablePaymentInputTypes.contains(PaymentInputType.NFC);
									acceptEMV &= acceptablePaymentInputTypes.contains(PaymentInputType.CHIP);
									acceptSwipe &= acceptablePaymentInputTypes.contains(PaymentInputType.SWIPE);
								}
							}
							catch (Exception e) {
								if (DEBUG) e.printStackTrace();
							}
						}
					}
					this.readerHandler.setAcceptEMV(acceptEMV);
					this.readerHandler.setAcceptNFC(acceptNFC);
					this.readerHandler.setAcceptSwipe(acceptSwipe);
				}

				if (operation != null) {
					double amount = operation.getAmount();
					int scale = operation.getCurrency() == null ? 2 : operation.getCurrency().getE();
					String code = operation.getCurrency() == null ? null : String.valueOf(operation.getCurrency().getCode());
					String currencyName = operation.getCurrency() == null ? null : operation.getCurrency().name();
					int operationNumber = operation.getERN();
					String description = operation.getDescription();
					String extOperationID = null;

					if (PaymentController.this.isPaymentReverse()){
						TransactionItem tran2cancel = ((ReverseOperation) operation).getTran2Cancel();
						// prepareReverse set the transaction to reverse; its RRN identifies that
						// transaction to the reader.
						extOperationID = tran2cancel.getRRN();
					}

					if (!this.isExtApp()) {
						if (this.isTTK()) {
							int posId = (PaymentController.this.mSessionData == null || PaymentController.this.mSessionData.getAuthResult() == null || PaymentController.this.mSessionData.getAuthResult().getAccount() == null ? 0 : PaymentController.this.mSessionData.getAuthResult().getAccount().getID());

							// TTK gets the amount cut, not rounded, to the currency scale: 10.129
							// with scale 2 gives 10.12.
							this.ttkReaderHandler.setTransactionData(String.valueOf(posId), operationNumber, extOperationID, BigDecimal.valueOf(amount).setScale(scale, RoundingMode.DOWN), code, description);
						} else {
							// NFC is turned off when the limit, converted from minor units, is at
							// or below the amount. Example: a limit of 100000 with scale 2 is
							// 1000.00, so 999.99 keeps NFC and 1000.00 disables it.
							if (PaymentController.this.mNfcLimitUnscaled != null
									&& PaymentController.this.mNfcLimitUnscaled.setScale(scale, RoundingMode.HALF_UP)
									.scaleByPowerOfTen(scale * -1)
									.compareTo(
											BigDecimal.valueOf(amount).setScale(scale, RoundingMode.HALF_UP)
									) <= 0) {
								this.readerHandler.setAcceptNFC(false);
							}

							this.readerHandler.setAmount(operation.getChipTransactionType(), amount, code, scale);
							this.readerHandler.setCurrencyName(currencyName);
						}
					}
				}
			}
		}

		public void reset() {
			this.processOnlineResult = null;
		}

		/**
		 * Attaches this helper as the listener and starts the active handler. A TTK reader that is
		 * already connected reports a successful init at once instead of restarting.
		 */
		public void start() {
			if (this.readerHandler != null) {
				this.readerHandler.setListener(this);
				this.readerHandler.start();
			} else if (this.ttkReaderHandler != null) {
				this.ttkReaderHandler.setListener(this);
				if (this.ttkReaderHandler.isConnected()) {
					this.onStopInit(true, null);
				} else {
					this.ttkReaderHandler.start();
				}
			} else if (this.extAppReaderHandler != null) {
                this.extAppReaderHandler.setListener(this);
                this.extAppReaderHandler.start();
            }
		}

		public void stop() {
			if (this.readerHandler != null) {
				this.readerHandler.stop();
			}
			if (this.isTTK()) {
				this.ttkReaderHandler.stop();
			}
			if (this.isExtApp()) {
                this.extAppReaderHandler.stop();
            }
		}

		/**
		 * Like start, except that a card reader resumes instead of restarting.
		 */
		public void resume() {
			if (this.readerHandler != null) {
				this.readerHandler.setListener(this);
				this.readerHandler.resume();
			}
			else if (this.isTTK()) {
				this.ttkReaderHandler.setListener(this);
				if (this.ttkReaderHandler.isConnected()) {
					this.onStopInit(true, null);
				} else {
					ttkReaderHandler.start();
				}
			}
            else if (this.isExtApp()) {
                this.extAppReaderHandler.setListener(this);
                this.extAppReaderHandler.start();
            }
		}

		/**
		 * Card readers pause; TTK and external-app readers only lose their listener, so their
		 * callbacks stop reaching the controller.
		 */
		public void pause() {
			if (this.readerHandler != null) {
				this.readerHandler.pause();
			} else if (this.isTTK()) {
				this.ttkReaderHandler.setListener(null);
			}
			else if (this.isExtApp()) {
                this.extAppReaderHandler.setListener(null);
            }
		}

		/**
		 * Each TTK operation first applies settings from the current address. If that fails or no
		 * TTK reader is set, it returns null, which processTtk reports as TTK_FAILED.
		 */
		public ITtkReaderHandler.PaymentOperationResult ttkSale() {
			return this.isTTK() && this.applyTtkSettings(PaymentController.this.mBtReaderAddress) ? this.ttkReaderHandler.sale() : null;
		}

		public ITtkReaderHandler.PaymentOperationResult ttkVoid() {
			return this.isTTK() && this.applyTtkSettings(PaymentController.this.mBtReaderAddress) ? this.ttkReaderHandler.void_() : null;
		}

		public ITtkReaderHandler.PaymentOperationResult ttkRefund() {
			return this.isTTK() && this.applyTtkSettings(PaymentController.this.mBtReaderAddress) ? this.ttkReaderHandler.refund() : null;
		}

		/**
		 * Makes up to three attempts while the reader returns null, 3 seconds apart. It stops
		 * early if settings cannot be applied or the thread is interrupted.
		 */
		public ITtkReaderHandler.Result ttkSettlement(String posID) {
			ITtkReaderHandler.Result ttkSettlementResult = null;
			for (int i = 0; ttkSettlementResult == null && i < 3; i++) {
				if (this.isTTK() && this.applyTtkSettings(PaymentController.this.mBtReaderAddress)) {
					ttkSettlementResult = this.ttkReaderHandler.settlement(posID);
					if (ttkSettlementResult == null) {
						try {
							Thread.sleep(3000L);
						} catch (InterruptedException iex) {
							if (DEBUG) iex.printStackTrace();
							break;
						}
					}
				} else {
					break;
				}
			}

			return ttkSettlementResult;
		}

        /**
         * Each external-app operation first applies the login; it returns null when that fails or
         * no such reader is set.
         */
        public IExternalAppReaderHandler.PaymentOperationResult extAppSale(PaymentContext paymentContext) {
            return this.isExtApp() && this.applyExtAppSettings() ? this.extAppReaderHandler.sale(paymentContext) : null;
        }

        public IExternalAppReaderHandler.PaymentOperationResult extAppVoid(ReversePaymentContext reversePaymentContext) {
            return this.isExtApp() && this.applyExtAppSettings() ? this.extAppReaderHandler.void_(reversePaymentContext) : null;
        }

        public IExternalAppReaderHandler.PaymentOperationResult extAppRefund(ReversePaymentContext reversePaymentContext) {
            return this.isExtApp() && this.applyExtAppSettings() ? this.extAppReaderHandler.refund(reversePaymentContext) : null;
        }

        public IExternalAppReaderHandler.PaymentOperationResult extAppCreateLinkedCard(AttachCardContext attachCardContext) {
            return this.isExtApp() && this.applyExtAppSettings() ? this.extAppReaderHandler.createLinkedCard(attachCardContext) : null;
        }

		public void beep(int n) {
			if (this.readerHandler != null && this.readerHandler instanceof QPOSHandler) {
				((QPOSHandler)this.readerHandler).beep(n);
			}
		}

		// reader listener implementation
		@Override public void onConnectionChanged(boolean connectionOk) {
			// A lost connection aborts the running operation. The event is sent even during a
			// payment, and startEMVonInsert follows the connection state.
			if (!connectionOk) {
				PaymentController.this.interrupt();
			}

			PaymentController.this.handleReaderEvent(connectionOk ? PaymentController.ReaderEvent.CONNECTED : PaymentController.ReaderEvent.DISCONNECTED);
			this.startEMVonInsert = connectionOk;
		}

		@Override public void onCardSwiped(String value) {
			// Card callbacks act only while the worker has not yet marked the payment in progress.
			// A swipe the operation does not accept is reported as SWIPE_NOT_ALLOWED; otherwise
			// the listener sees SWIPE_CARD and the worker gets the data.
			if (!PaymentController.this.isPaymentInProgress()) {
				if (!PaymentController.this.mOperation.acceptSwipe()) {
					handleError(PaymentError.SWIPE_NOT_ALLOWED, null);
				} else {
					PaymentController.this.handleReaderEvent(PaymentController.ReaderEvent.SWIPE_CARD);
					if (PaymentController.this.mPaymentWorker != null) {
						PaymentController.this.mPaymentWorker.notifyCardSwiped(value);
					}
				}
			}
		}

		@Override public void onEMVInserted() {
			if (!PaymentController.this.isPaymentInProgress()) {
				if (!PaymentController.this.mOperation.acceptEMV()) {
					handleError (PaymentError.EMV_NOT_ALLOWED, null);
				}
				else {
					// An insert notifies the worker only when the reader can detect a chip, EMV
					// start on insert is enabled and a worker exists.
					if (this.readerHandler.canDetectChip()) {
						if (this.startEMVonInsert && PaymentController.this.mPaymentWorker != null) {
							PaymentController.this.handleReaderEvent(PaymentController.ReaderEvent.EMV_TRANSACTION_STARTED);
							PaymentController.this.mPaymentWorker.notifyCardInserted();
						}
					}
				}
			}
		}

		@Override public void onNFCDetected() {
			if (!PaymentController.this.isPaymentInProgress()) {
				// A tap that the operation does not accept is reported as NFC_NOT_ALLOWED.
				if (!PaymentController.this.mOperation.acceptNFC()) {
					handleError (PaymentError.NFC_NOT_ALLOWED, null);
				}
				else if (this.startEMVonInsert && PaymentController.this.mPaymentWorker != null) {
					PaymentController.this.handleReaderEvent(PaymentController.ReaderEvent.NFC_TRANSACTION_STARTED);
					PaymentController.this.mPaymentWorker.notifyCardTapped();
				}
			}
		}

		@Override public void onEMVFinished(ReaderListener.TransactionResult transactionResult, String batchData) {
			if (PaymentController.this.mPaymentWorker != null) {
				PaymentController.this.mPaymentWorker.notifyEmvFinished(transactionResult, batchData);
			}
		}

		/**
		 * Runs on the reader's thread. With one application or none, 0 is returned at once. With
		 * several, a helper thread asks handleSelectApplication while this thread waits on
		 * selectAppLock, and an interrupt yields -1.
		 */
		@Override public int onSelectApplication(List<String> aidList) {
			int result = 0;

			if (aidList.size() > 1) {
				synchronized (this.selectAppLock) {
					class ResultWrapper {Integer result = null;} ;
					final ResultWrapper resultWrapper = new ResultWrapper();
					new Thread(new Runnable() {
						@Override
						public void run() {
							synchronized (ReaderHelper.this.selectAppLock) {
								resultWrapper.result = PaymentController.this.handleSelectApplication(aidList);
								ReaderHelper.this.selectAppLock.notifyAll();
							}
						}
					}, "SelectAppThread").start();
					while (resultWrapper.result == null) {
						try {
							this.selectAppLock.wait();
						} catch (InterruptedException iex) {
							if (DEBUG) iex.printStackTrace();
							resultWrapper.result = -1;
						}
					}
					result = resultWrapper.result == null ? -1 : resultWrapper.result;
				}
			}

			return result;
		}

		@Override public void onBatteryStatus(int power) {
			PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.CHARGE_LEVEL, new Double(power)));
		}

		@Override public void onError() {
			if (PaymentController.this.mReaderServiceOperation != null) {
				switch (PaymentController.this.mReaderServiceOperation) {
					case CONFIG:
						break;
				}
			}
		}

		@Override public void onPinRequest() {
			if (PaymentController.this.mPaymentHandler != null) {
				PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.PIN_REQUEST));
			}
		}

		/**
		 * Only bad swipe, low battery and card timeout are passed on; other reader events are
		 * ignored.
		 */
		@Override public void onEvent(ReaderListener.ReaderEvent event) {
			if (PaymentController.this.mPaymentHandler != null) {
				if (event == ReaderListener.ReaderEvent.BAD_SWIPE) {
					PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.BAD_SWIPE.ordinal(), 0));
				} else if (event == ReaderListener.ReaderEvent.LOW_BATTERY) {
					PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.LOW_BATTERY.ordinal(), 0));
				} else if (event == ReaderListener.ReaderEvent.CARD_TIMEOUT) {
					PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.CARD_TIMEOUT.ordinal(), 0));
				}
			}
		}
		@Override public void onPinEntered(String result) {
			if (PaymentController.this.mPaymentHandler != null) {
				PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.PIN_ENTERED));
			}
		}

		@Override
		public void onPinPadPressed(PinPadKeyCode keyCode) {
			// Cancel on the PIN pad ends the reader transaction and reports PAYMENT_CANCELED.
			if (keyCode == PinPadKeyCode.KEY_CANCEL) {
				PaymentController.this.mReaderHelper.readerHandler.finalizeTransaction();
				PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.PAYMENT_CANCELED.ordinal(), 0));
			}
		}

		@Override
		public void onPinTimeout() {
			PaymentController.this.mReaderHelper.readerHandler.finalizeTransaction();
			PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.PIN_TIMEOUT.ordinal(), 0));
		}

		/**
		 * Reader-thread half of the online handshake. It stores the request as reader data, wakes
		 * the worker waiting in processChip, then waits on lock until processChip stores
		 * processOnlineResult and notifies. Returns that answer, or null when interrupted; a
		 * worker must exist.
		 */
		@Override public String onProcessOnline(final String request) {
			synchronized (this.lock) {
				synchronized (PaymentController.this.mPaymentWorker.paymentLock) {
					PaymentController.this.mPaymentWorker.setReaderData(request);
					PaymentController.this.mPaymentWorker.paymentLock.notifyAll();
					if (PaymentController.this.mPaymentWorker.operation.getInputType() == PaymentInputType.NFC) {
						PaymentController.this.mPaymentWorker.paymentLock.notifyAll();
					}
				}

				try {
					this.lock.wait();
				} catch (InterruptedException iex) {
					if (DEBUG) iex.printStackTrace();
					return null;
				}
			}

			return this.processOnlineResult;
		}

		@Override public void onStartInit() {
			if (!PaymentController.this.isPaymentInProgress()) {
				PaymentController.this.handleReaderEvent(PaymentController.ReaderEvent.START_INIT);
			}
		}

		/**
		 * Init results are reported only while no payment runs, and configData goes to the
		 * listener as reader info.
		 */
		@Override public void onStopInit(boolean initialized, Map<String, String> configData) {
			if (!PaymentController.this.isPaymentInProgress())
				PaymentController.this.handleReaderEvent(initialized ? PaymentController.ReaderEvent.INIT_SUCCESSFULLY : PaymentController.ReaderEvent.INIT_FAILED, configData);
		}

		@Override public void onWaitingForCard() {
			if (!PaymentController.this.isPaymentInProgress()) {
				PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.WAITING_FOR_CARD.ordinal(), 0));
			}
		}

		@Override public void onWaitingForCardCanceled() {
			PaymentController.this.mReaderHelper.readerHandler.finalizeTransaction();
			PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READER_EVENT, PaymentController.ReaderEvent.PAYMENT_CANCELED.ordinal(), 0));
		}

		/**
		 * Clears startEMVonInsert before starting, so the reader's insert callback does not notify
		 * the worker a second time.
		 */
		public void startEMV(IReaderHandler.ChipTransactionType chipTransactionType, double amount, String currency, int E) {
			this.startEMVonInsert = false;
			if (this.readerHandler != null) {
				this.readerHandler.startEMVTransaction(chipTransactionType, amount, currency, E);
			}
		}

		public void requestInsertCard() {
			if (this.readerHandler != null) {
				this.readerHandler.requestInsertCard();
			}
		}

		/**
		 * Held in configData, which reset clears before each operation.
		 */
		private class ConfigData {
			Hashtable<String, Object> configData;
			Hashtable<String, String> keysData;
			String host;
			String readerInjectId;
		}

		/**
		 * Runs autoconfig on a card reader, or else on a SoftposReader whose settings apply.
		 * Otherwise the failure is reported at once through onAutoConfigError.
		 */
		public void autoConfig() {
			if (this.readerHandler != null) {
				this.readerHandler.startAutoConfig();
			}
            else if (this.extAppReaderHandler instanceof SoftposReader && PaymentController.this.mReaderHelper.applyExtAppSettings()) {
                ((SoftposReader)this.extAppReaderHandler).startAutoConfig();
            }
			else {
				onAutoConfigError();
			}
		}

		public void setCustomReaderParams(Hashtable<String, Object> inputParams) {
			if (this.readerHandler != null) {
				this.readerHandler.setCustomReaderParams(inputParams);
			}
            if (this.extAppReaderHandler != null && this.extAppReaderHandler instanceof SoftposReader) {
                ((SoftposReader)this.extAppReaderHandler).setCustomReaderParams(inputParams);
            }
		}

		@Override
		public void onAutoConfigProgress(double progress) {
			PaymentController.this.mPaymentHandler.sendMessage(PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_PROGRESS, new Double(progress)));
		}

		/**
		 * Clears the in-progress flag and posts AUTOCONFIG_FINISHED with success, the config
		 * string and whether it is the default configuration.
		 */
		@Override
		public void onAutoConfigFinished(String config, boolean defaultConfig) {
			PaymentController.this.mIsPaymentInProgress = false;
			Bundle b = new Bundle();
			b.putBoolean(PaymentHandler.AutoconfigSuccess, true);
			b.putString(PaymentHandler.AutoconfigString, config);
			b.putBoolean(PaymentHandler.AutoconfigDefault, defaultConfig);
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_FINISHED);
			msg.setData(b);
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		/**
		 * Posts AUTOCONFIG_FINISHED with success false and no config.
		 */
		@Override
		public void onAutoConfigError() {
			PaymentController.this.mIsPaymentInProgress = false;
			Bundle b = new Bundle();
			b.putBoolean(PaymentHandler.AutoconfigSuccess, false);
			b.putString(PaymentHandler.AutoconfigString, null);
			b.putBoolean(PaymentHandler.AutoconfigDefault, false);
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.AUTOCONFIG_FINISHED);
			msg.setData(b);
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		/**
		 * This callback and the Mifare and NFC callbacks after it forward the reader's result
		 * unchanged to the handler, with booleans boxed in obj and APDU results in a Bundle.
		 */
		@Override
		public void onSearchMifareCardResult(Hashtable<String, String> data) {
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.SEARCHMIFARECARD);
			msg.obj = data;
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		@Override
		public void onVerifyMifareCardResult(boolean data) {
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.VERIFYMIFARECARD);
			msg.obj = data;
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		@Override
		public void onWriteMifareCardResult(boolean data) {
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.WRITEMIFARECARD);
			msg.obj = data;
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		@Override
		public void onReadMifareCardResult(Hashtable<String, String> data) {
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.READMIFARECARD);
			msg.obj = data;
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		@Override
		public void onOperateMifareCardResult(Hashtable<String, String> data) {
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.OPERATEMIFARECARD);
			msg.obj = data;
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		@Override
		public void onTransferMifareData(String data) {
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.TRANSFERMIFAREDATA);
			msg.obj = data;
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		@Override
		public void onFinishMifareCardResult(boolean data) {
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.FINISHMIFARECARD);
			msg.obj = data;
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		@Override
		public void onReturnPowerOnNFCResult(boolean data) {
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.POWERONNFC);
			msg.obj = data;
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		@Override
		public void onReturnNFCApduResult(boolean flag, String data, int len) {
			Bundle b = new Bundle();
			b.putBoolean(PaymentHandler.NFCresult, flag);
			b.putString(PaymentHandler.NFCapdu, data);
			b.putInt(PaymentHandler.NFCapdulen, len);
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.APDUNFC);
			msg.setData(b);
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		@Override
		public void onReturnPowerOffNFCResult(boolean data) {
			Message msg = PaymentController.this.mPaymentHandler.obtainMessage(PaymentHandler.POWEROFFNFC);
			msg.obj = data;
			PaymentController.this.mPaymentHandler.sendMessage(msg);
		}

		/**
		 * The card hash is kept only for deferred operations, where handleOperationResult puts it
		 * into the result.
		 */
		@Override
		public void onHashPanReceived(String hashPan) {
			if (PaymentController.this.isDeferred()) {
				PaymentController.this.mOperation.setHashPan(hashPan);
			}
		}
	}

    /**
     * Builds a placeholder transaction for a reverse without a transaction ID. It has an empty ID,
     * the return amount, the aux data, the flag for the requested action, and ReverseCPInputTypes
     * taken from the account's payment options. Returns null when building fails.
     */
    private final TransactionItem GetOrphanReverseTransaction(ReversePaymentContext reversePaymentContext) {
		TransactionItem tran2cancel = null;

		try {
			JSONObject jsonTran = new JSONObject();
			jsonTran.put("ID", "");
			jsonTran.put("Amount", reversePaymentContext.getReturnAmount());

			if (reversePaymentContext.getAuxData() != null) {
				jsonTran.put("AuxData", reversePaymentContext.getAuxData());
			}

			if (reversePaymentContext.getAction() == ReverseAction.CANCEL) {
				jsonTran.put("CanCancel", true);
			} else if (reversePaymentContext.getAction() == ReverseAction.RETURN) {
				jsonTran.put("CanReturn", true);
			}

			if (this.mSessionData != null && this.mSessionData.getAuthResult() != null && this.mSessionData.getAuthResult().getAccount() != null) {
				Account acc = this.mSessionData.getAuthResult().getAccount();
				HashSet<PaymentInputType> accInputTypes = new HashSet<PaymentInputType>();
				for (Account.PaymentOption po : acc.getPaymentOptions()) {
					// When an acquirer code is given, options for other acquirers are skipped. NFC
					// options always count; swipe and chip count only when the reverse is not
					// NFC-only. Example: options NFC and CHIP with getNFC() true give [4]; with
					// false they give 4 and 3 in HashSet order.
					if (reversePaymentContext.getAcquirerCode() != null && !reversePaymentContext.getAcquirerCode().equals(po.getCode())) {
						continue;
					}
					if (po.getInputType() == PaymentInputType.NFC || (!reversePaymentContext.getNFC() && (po.getInputType() == PaymentInputType.SWIPE || po.getInputType() == PaymentInputType.CHIP))) {
						accInputTypes.add(po.getInputType());
					}
				}
				JSONArray jaInputTypes = new JSONArray();
				for (PaymentInputType inputType : accInputTypes) {
					// The numeric value is written rather than the name, so CHIP becomes 3.
					jaInputTypes.put(inputType.value);
				}

				jsonTran.put("ReverseCPInputTypes", jaInputTypes);
			}

			tran2cancel = new TransactionItem(jsonTran);
		} catch (Exception exc) {
			if (DEBUG)
				exc.printStackTrace();
		}

		return tran2cancel;
	}
}
