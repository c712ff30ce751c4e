/*
 * Each request to the terminal first records in pending which operation it starts, then goes
 * through call, which repeats it while the terminal reports busy. The terminal's answers arrive on
 * the on... methods below. They read pending to choose the ReaderListener call and set it back to
 * NONE once the operation ends. Settings such as the amount, timeouts and the Mifare block, key
 * and length sit in volatile fields and are used by the next request. Subclasses supply only
 * open(), the channel to the terminal.
 */
package ibox.pro.sdk.external.hardware.reader.qpos;

import android.content.Context;

import com.gardazo.xpos.QPOSService;

import ibox.pro.sdk.external.hardware.reader.IReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The card terminal adapter: drives the terminal through QPOSService and turns its callbacks
 * (which come on the service's worker thread) into ReaderListener calls. The terminal answers one
 * operation at a time; a call it refuses as busy is tried again shortly.
 * <p>
 * Card data: a swiped or tapped card goes on as the JSON of the fields the terminal decoded; a
 * chip card goes online with the terminal's TLV. The host's answer (TLV, "8A023030" approves) goes
 * back to the chip; no answer declines ("8A023035"). The terminal asks the host for a PIN only when
 * it can't take one itself: this adapter has no PIN entry, so it lets the terminal go on without
 * (PIN bypass) and the card decides.
 * <p>
 * Mifare cards are worked through the contactless field with the storage-card APDUs (class FF):
 * doMifareCard takes "search", "verify", "read", "write:&lt;hex&gt;", "add:&lt;value&gt;",
 * "reduce:&lt;value&gt;", "transfer:&lt;apdu&gt;" or "finish", on the block, key and length set before.
 */
public abstract class QPOSHandler implements IReaderHandler, QPOSService.QPOSServiceListener {
    /**
     * Default for tradeTimeout, in seconds; a TradeTimeout entry given to setCustomReaderParams
     * replaces it for later trades.
     */
    private static final int TRADE_TIMEOUT = 60;
    /**
     * This is the number of attempts call makes while the terminal reports busy. With a 20 ms
     * sleep between attempts, that is at most about one second before call gives up without
     * reporting anything.
     */
    private static final int BUSY_RETRIES = 50;
    private static final String DECLINE = "8A023035";
    private static final String APPROVAL = "8A023030";
    /**
     * Status word of a successful card command; it is also stored as mifareStatus when the field
     * powers on or off for a Mifare operation.
     */
    private static final String SW_OK = "9000";

    /**
     * Records which operation the next answer or error belongs to, so onError and the NFC answers
     * can route the same terminal callback to different listener calls. Each request sets it
     * before calling the terminal, and each final answer sets it back to NONE.
     */
    private enum Pending {NONE, INFO, TRADE, EMV, NFC_ON, NFC_OFF, NFC_APDU, MIFARE}

    protected final Context context;
    protected final QPOSService pos;
    /**
     * These fields are written by the app's threads and read on the service's worker thread, so
     * volatile makes each write visible to the other side. Every use of listener copies it into a
     * local first, so a setListener(null) between the null check and the call cannot cause a
     * NullPointerException.
     */
    private volatile ReaderListener listener;
    private volatile boolean connected;
    /**
     * onError sets this when the terminal answers DEVICE_BUSY, and call clears it before each
     * attempt and checks it afterwards to decide on a retry.
     */
    private volatile boolean busy;
    private volatile Pending pending = Pending.NONE;

    private volatile boolean acceptEMV = true, acceptNFC = true, acceptSwipe = true;
    /**
     * The amount in minor units, as a plain decimal string from setAmount and "0" until set.
     * Together with currencyCode and transactionType, it is what the next doTrade sends.
     */
    private volatile String amount = "0";
    private volatile String currencyCode = "";
    private volatile String currencyName;
    private volatile String transactionType = "01";
    private volatile int tradeTimeout = TRADE_TIMEOUT;
    /**
     * Holds the chip TLV from onRequestBatchData or onReturnReversalData, whichever came last. It
     * is handed over with the chip's final result and cleared there, and also when a new card wait
     * starts.
     */
    private volatile String batchData;

    /**
     * Defaults for the Mifare commands: block 00, a key of twelve hex digits (six bytes, matching
     * the length byte 06 of the key-load APDU) and 16 bytes to read.
     */
    private volatile String mifareBlock = "00";
    private volatile String mifareKey = "FFFFFFFFFFFF";
    private volatile int mifareLen = 16;
    /**
     * Holds the last status word (the reply's final four hex digits) or a short error text;
     * getMifareStatusMsg returns it and it goes into result tables.
     */
    private volatile String mifareStatus;
    /**
     * The whole command string of the current Mifare operation, whose part before the colon tells
     * mifareResult which listener call to make. Verification rewrites it to verify-key while the
     * key loads, then to verify for the authenticate step.
     */
    private volatile String mifareOp;

    /**
     * Registers this object as the service's listener, so the terminal's answers arrive on the
     * on... methods below. The ReaderListener may be null, and every report checks for that.
     */
    protected QPOSHandler(Context context, ReaderListener listener, QPOSService pos) {
        this.context = context;
        this.listener = listener;
        this.pos = pos;
        pos.initListener(this);
    }

    /**
     * Opens the channel to the terminal; true when it opened.
     */
    protected abstract boolean open();

    // runs a call of the terminal again while it answers busy
    private void call(Runnable op) {
        // Because busy is cleared before each run, only a DEVICE_BUSY reported for this attempt
        // triggers another. Any other outcome, including an error, ends the loop and is left to
        // the answer callbacks.
        for (int i = 0; i < BUSY_RETRIES; i++) {
            busy = false;
            op.run();
            if (!busy) {
                return;
            }
            // An interrupt stops the retries quietly, and nothing is reported to the listener.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // a call made from inside one of the terminal's answers waits on its own thread until that answer is done
    private static void later(Runnable op) {
        new Thread(op, "QPOSHandler-next").start();
    }

    @Override
    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    /**
     * Connects on a new thread, then reads the terminal's info: onStartInit, onStopInit with the
     * info and the battery level.
     */
    @Override
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If open fails, nothing is reported and pending is left as it was. On success,
                // pending becomes INFO before the request, so an error while reading the info ends
                // in onStopInit(false, null).
                if (open()) {
                    ReaderListener l = listener;
                    if (l != null) l.onStartInit();
                    pending = Pending.INFO;
                    call(new Runnable() {
                        public void run() {
                            pos.getQposInfo();
                        }
                    });
                }
            }
        }, "QPOSHandler-start").start();
    }

    @Override
    public void stop() {
        finalizeTransaction();
        pos.disconnect();
    }

    @Override
    public void pause() {
        // Unlike stop, this keeps the connection, so resume only reconnects if the terminal
        // dropped it in the meantime.
        finalizeTransaction();
    }

    @Override
    public void resume() {
        // Reconnects only when the disconnect callback has cleared connected; a paused but still
        // connected terminal is left as it is.
        if (!connected) {
            start();
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void finalizeTransaction() {
        // Only a card wait or a chip flow is cancelled, and NFC and Mifare operations keep
        // running. pending is cleared before cancelTrade, so an error that arrives afterwards is
        // no longer mapped to a transaction result.
        if (pending == Pending.TRADE || pending == Pending.EMV) {
            pending = Pending.NONE;
            pos.cancelTrade();
        }
    }

    @Override
    public boolean canDetectChip() {
        return true;
    }

    @Override
    public boolean isEMVSupported() {
        return true;
    }

    @Override
    public boolean isNFCSupported() {
        return true;
    }

    @Override
    public void setAcceptEMV(boolean accept) {
        acceptEMV = accept;
    }

    @Override
    public void setAcceptNFC(boolean accept) {
        acceptNFC = accept;
    }

    @Override
    public void setAcceptSwipe(boolean accept) {
        acceptSwipe = accept;
    }

    /**
     * The amount in minor units; a sale goes as goods ("01"), a cancel or return as refund ("14").
     */
    @Override
    public void setAmount(ChipTransactionType chipTransactionType, double amount, String currencyCode, int currencyE) {
        // Example: 10.015 with currencyE 2 moves to 1001.5 and rounds half up to "1002", and 12.5
        // gives "1250". BigDecimal.valueOf starts from the double's shortest decimal form, 10.015,
        // rather than its binary approximation.
        this.amount = BigDecimal.valueOf(amount).movePointRight(currencyE).setScale(0, RoundingMode.HALF_UP).toPlainString();
        // A null currency code is sent as an empty string.
        this.currencyCode = currencyCode == null ? "" : currencyCode;
        // Any type other than SALE, that is CANCEL and RETURN, maps to "14".
        this.transactionType = chipTransactionType == ChipTransactionType.SALE ? "01" : "14";
    }

    @Override
    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    /**
     * Waits for a card to be swiped, inserted or tapped.
     */
    @Override
    public void requestInsertCard() {
        // pending and batchData are reset before the request. This matches the trade's answers and
        // errors to it, and keeps TLV left from the previous trade out of the chip result.
        pending = Pending.TRADE;
        batchData = null;
        ReaderListener l = listener;
        if (l != null) l.onWaitingForCard();
        call(new Runnable() {
            public void run() {
                // Uses the amount, currency code and type from the last setAmount and the current
                // tradeTimeout. acceptNFC is applied only when a tap is reported, in
                // onDoTradeResult.
                pos.doTrade(amount, currencyCode, transactionType, tradeTimeout);
            }
        });
    }

    /**
     * Runs the chip's EMV flow for the inserted card.
     */
    @Override
    public void startEMVTransaction(ChipTransactionType chipTransactionType, double amount, String currencyCode, int currencyE) {
        // setAmount runs first, so the chip flow and any later card wait use this amount and type.
        setAmount(chipTransactionType, amount, currencyCode, currencyE);
        pending = Pending.EMV;
        call(new Runnable() {
            public void run() {
                pos.doEmvApp(QPOSService.EmvOption.START);
            }
        });
    }

    /**
     * The terminal keeps no configuration to fetch: reported as failed.
     */
    @Override
    public void startAutoConfig() {
        ReaderListener l = listener;
        if (l != null) l.onAutoConfigError();
    }

    /**
     * "TradeTimeout": seconds to wait for a card; "SleepTime": seconds before the terminal sleeps.
     */
    @Override
    public void setCustomReaderParams(Hashtable<String, Object> params) {
        if (params == null) {
            return;
        }
        // The instanceof checks skip both missing keys and values of another type, such as a Long
        // or a String, without any report.
        if (params.get("TradeTimeout") instanceof Integer) {
            tradeTimeout = (Integer) params.get("TradeTimeout");
        }
        if (params.get("SleepTime") instanceof Integer) {
            // Unlike TradeTimeout, which is only stored, the sleep time is sent to the terminal at
            // once.
            final int seconds = (Integer) params.get("SleepTime");
            call(new Runnable() {
                public void run() {
                    pos.setSleepTime(seconds);
                }
            });
        }
    }

    /**
     * Sounds the buzzer for n milliseconds.
     */
    public void beep(final int n) {
        call(new Runnable() {
            public void run() {
                pos.setBuzzer(n);
            }
        });
    }

    @Override
    public void setMifareBlockaddr(String blockaddr) {
        mifareBlock = blockaddr;
    }

    @Override
    public void setMifareKeyValue(String keyValue) {
        mifareKey = keyValue;
    }

    @Override
    public void setMifareLen(int dataLen) {
        mifareLen = dataLen;
    }

    @Override
    public void doMifareCard(String paras, final int timeout) {
        // A null command becomes empty, which falls to the default case and reports an error.
        mifareOp = paras == null ? "" : paras;
        pending = Pending.MIFARE;
        // The verb is the text before the first colon, in any case, and the argument is everything
        // after it. For example, "Write:0A0B" gives the verb "write" and the argument "0A0B".
        String op = mifareOp.split(":", 2)[0].toLowerCase(Locale.ENGLISH);
        String arg = mifareOp.contains(":") ? mifareOp.substring(mifareOp.indexOf(':') + 1) : "";
        final String apdu;
        switch (op) {
            // search and finish only switch the contactless field. Because pending is MIFARE,
            // their answers go to onSearchMifareCardResult and onFinishMifareCardResult rather
            // than to the plain NFC callbacks.
            case "search":
                call(new Runnable() {
                    public void run() {
                        pos.powerOnNFC(timeout);
                    }
                });
                return;
            case "finish":
                call(new Runnable() {
                    public void run() {
                        pos.powerOffNFC(timeout);
                    }
                });
                return;
            case "verify":
                // Verification takes two APDUs. This one loads the key, and onReturnNFCApduResult
                // sends the authenticate command for mifareBlock once the key load returns 9000.
                mifareOp = "verify-key";
                apdu = "FF82000006" + mifareKey;
                break;
            case "read":
                // Example with the defaults: block "00" and length 16 give "FFB000" + "00" + "10",
                // that is "FFB0000010".
                apdu = "FFB000" + mifareBlock + hexByte(mifareLen);
                break;
            case "write":
                // The length byte is half the hex digit count: "write:00112233" on block 04 gives
                // "FFD600040400112233".
                apdu = "FFD600" + mifareBlock + hexByte(arg.length() / 2) + arg;
                break;
            case "add":
            case "reduce":
                // The value is decimal and is sent as eight hex digits, after the block, the
                // length 05 and the opcode 01 (add) or 02 (reduce). For example, "add:100" on
                // block 00 gives "FFD700000501" followed by "00000064". A non-numeric value makes
                // Long.parseLong throw NumberFormatException to the caller.
                apdu = "FFD700" + mifareBlock + "05" + ("add".equals(op) ? "01" : "02") + String.format(Locale.ENGLISH, "%08X", Long.parseLong(arg));
                break;
            case "transfer":
                // The argument is sent unchanged as the APDU, and its reply goes to
                // onTransferMifareData.
                apdu = arg;
                break;
            default:
                // An unknown verb sends nothing to the terminal: the text goes into mifareStatus
                // and the listener gets onError.
                mifareStatus = "unknown operation " + paras;
                pending = Pending.NONE;
                ReaderListener l = listener;
                if (l != null) l.onError();
                return;
        }
        sendNfc(apdu, timeout);
    }

    private static String hexByte(int value) {
        // Masks to the low byte, so 300 gives "2C" and -1 gives "FF".
        return String.format(Locale.ENGLISH, "%02X", value & 0xFF);
    }

    private void sendNfc(final String apdu, final int timeout) {
        call(new Runnable() {
            public void run() {
                pos.sendNFCApdu(apdu, timeout);
            }
        });
    }

    /**
     * The status word or error of the last Mifare operation.
     */
    @Override
    public String getMifareStatusMsg() {
        return mifareStatus;
    }

    @Override
    public void powerOnNFC(int isEncrypt, final int timeout) {
        // NFC_ON sends the answer to the listener's plain onReturnPowerOnNFCResult rather than the
        // Mifare search result.
        pending = Pending.NFC_ON;
        call(new Runnable() {
            public void run() {
                pos.powerOnNFC(timeout);
            }
        });
    }

    @Override
    public void powerOffNFC(final int timeout) {
        pending = Pending.NFC_OFF;
        call(new Runnable() {
            public void run() {
                pos.powerOffNFC(timeout);
            }
        });
    }

    @Override
    public void sendApduByNFC(String apduString, int timeout) {
        // The reply shares sendNfc with the Mifare commands and is told apart only by pending.
        // With NFC_APDU it is passed through unchanged.
        pending = Pending.NFC_APDU;
        sendNfc(apduString, timeout);
    }

    // ---- the terminal's answers ----

    private static String sha256(String text) {
        try {
            // Produces the digest as 64 upper-case hex digits, with the spaces of
            // byteArrayToHexString removed; returns null if SHA-256 is not available.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Utils.byteArrayToHexString(hash).replace(" ", "");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    // the decoded card fields as a JSON object, keys sorted
    private static String readerData(Hashtable<String, String> decodeData) {
        // A null table gives null, which is passed on to onCardSwiped or onProcessOnline as it is.
        return decodeData == null ? null : new JSONObject(new TreeMap<String, String>(decodeData)).toString();
    }

    private static boolean approves(String answer) {
        // A case-insensitive search for the approval tag anywhere in the answer: "910A...8a023030"
        // approves, while a null or empty answer does not.
        return answer != null && answer.toUpperCase(Locale.ENGLISH).contains(APPROVAL);
    }

    @Override
    public void onRequestQposConnected() {
        connected = true;
        ReaderListener l = listener;
        if (l != null) l.onConnectionChanged(true);
    }

    @Override
    public void onRequestQposDisconnected() {
        connected = false;
        ReaderListener l = listener;
        if (l != null) l.onConnectionChanged(false);
    }

    @Override
    public void onRequestNoQposDetected() {
        // Handled as a disconnect: connected becomes false and the listener hears
        // onConnectionChanged(false).
        onRequestQposDisconnected();
    }

    @Override
    public void onQposInfoResult(Hashtable<String, String> info) {
        // INFO is cleared even when no listener is set, so a later error is not taken as a failed
        // info read.
        pending = Pending.NONE;
        ReaderListener l = listener;
        if (l == null) {
            return;
        }
        l.onStopInit(true, new HashMap<String, String>(info));
        try {
            // Example: "85%" parses as 85. "7 %" gives 7, so both onBatteryStatus(7) and
            // LOW_BATTERY are reported. A missing key or a non-number throws a RuntimeException,
            // and then neither is reported.
            int percent = Integer.parseInt(info.get("batteryPercentage").replace("%", "").trim());
            l.onBatteryStatus(percent);
            if (percent < 10) l.onEvent(ReaderListener.ReaderEvent.LOW_BATTERY);
        } catch (RuntimeException ignored) {
            // no battery level reported
        }
    }

    @Override
    public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
        ReaderListener l = listener;
        if (l == null) {
            return;
        }
        // pending is cleared only for outcomes that end the card wait. A bad swipe keeps TRADE
        // because the wait starts again, and a result not listed here changes nothing.
        switch (result) {
            case MCR:
                pending = Pending.NONE;
                // The masked PAN is hashed before the card data is passed on, so the listener gets
                // onHashPanReceived first; no hash is sent when the field is missing.
                if (decodeData != null && decodeData.get("maskedPAN") != null) l.onHashPanReceived(sha256(decodeData.get("maskedPAN")));
                l.onCardSwiped(readerData(decodeData));
                break;
            case ICC:
                pending = Pending.NONE;
                // Only reports the inserted chip; this handler starts the chip flow only in
                // startEMVTransaction.
                l.onEMVInserted();
                break;
            case NFC_ONLINE:
            case NFC_OFFLINE:
                pending = Pending.NONE;
                l.onNFCDetected();
                // With acceptNFC off, the tap is reported but nothing goes online and nothing more
                // is reported here. With it on, the host's answer goes through approves, so a tap
                // yields only APPROVED or DECLINED, with no batch data.
                if (acceptNFC) {
                    if (decodeData != null && decodeData.get("maskedPAN") != null) l.onHashPanReceived(sha256(decodeData.get("maskedPAN")));
                    String answer = l.onProcessOnline(readerData(decodeData));
                    l.onEMVFinished(approves(answer) ? ReaderListener.TransactionResult.APPROVED : ReaderListener.TransactionResult.DECLINED, null);
                }
                break;
            case NOT_ICC:
                pending = Pending.NONE;
                l.onEMVFinished(ReaderListener.TransactionResult.NOT_ICC, null);
                break;
            case BAD_SWIPE:
                l.onEvent(ReaderListener.ReaderEvent.BAD_SWIPE);
                // Restarted on its own thread through later, so requestInsertCard, which also
                // reports onWaitingForCard again, does not run inside this callback.
                later(new Runnable() {
                    public void run() {
                        requestInsertCard();
                    }
                });
                break;
            case NO_RESPONSE:
                pending = Pending.NONE;
                // A card wait that timed out is reported twice: first as an event, then as a
                // cancelled wait.
                l.onEvent(ReaderListener.ReaderEvent.CARD_TIMEOUT);
                l.onWaitingForCardCanceled();
                break;
        }
    }

    @Override
    public void onRequestSelectEmvApp(ArrayList<String> appList) {
        ReaderListener l = listener;
        // Without a listener, the first application (index 0) is chosen. A negative answer cancels
        // the selection, and any other value goes to the terminal unchecked.
        int index = l == null ? 0 : l.onSelectApplication(appList);
        if (index < 0) {
            pos.cancelSelectEmvApp();
        } else {
            pos.selectEmvApp(index);
        }
    }

    @Override
    public void onRequestSetPin() {
        ReaderListener l = listener;
        // The listener is only told about the request: no PIN is taken from it, and the bypass
        // string follows at once.
        if (l != null) l.onPinRequest();
        pos.sendPin("EMPTYPIN");
    }

    @Override
    public void onRequestDisplay(QPOSService.Display display) {
        ReaderListener l = listener;
        // Other display messages are ignored, and PIN_OK reports onPinEntered with a null
        // argument.
        if (display == QPOSService.Display.PIN_OK && l != null) l.onPinEntered(null);
    }

    /**
     * The chip's data goes online; its PAN (tag 5A) is reported hashed first.
     */
    @Override
    public void onRequestOnlineProcess(String tlv) {
        ReaderListener l = listener;
        try {
            // Parses the hex TLV and looks up tag 5A. A parse failure that throws a
            // RuntimeException is swallowed, so the data still goes online, only without a hash.
            BerTLVTag pan = BerTLVTag.Parse(Utils.hexStringToByteArray(tlv)).find(0x5A);
            // The tag's bytes become hex digits with the F padding removed before hashing. For
            // example, bytes 12 34 56 78 90 12 34 5F give "123456789012345".
            if (pan != null && l != null) l.onHashPanReceived(sha256(Utils.byteArrayToHexString(pan.getArray()).replace(" ", "").replace("F", "")));
        } catch (RuntimeException ignored) {
            // no readable PAN in the chip's data
        }
        String answer = l == null ? null : l.onProcessOnline(tlv);
        // A missing listener, a null answer or an empty one all decline. Any other answer goes to
        // the chip as it is, without the approves check that the tap path uses.
        pos.sendOnlineProcessResult(answer == null || answer.length() == 0 ? DECLINE : answer);
    }

    @Override
    public void onGetCardNoResult(String cardNo) {
        ReaderListener l = listener;
        if (l != null && cardNo != null) l.onHashPanReceived(sha256(cardNo.trim()));
        // This call is made whether or not a listener is set and whether or not a card number
        // came.
        pos.setKeepRunStu(1);
    }

    @Override
    public void onRequestBatchData(String tlv) {
        // Both this callback and onReturnReversalData write the same field, so the later of the
        // two is what onRequestTransactionResult passes on.
        batchData = tlv;
    }

    @Override
    public void onReturnReversalData(String tlv) {
        batchData = tlv;
    }

    @Override
    public void onRequestTransactionResult(QPOSService.TransactionResult result) {
        pending = Pending.NONE;
        ReaderListener.TransactionResult mapped;
        switch (result) {
            case APPROVED: mapped = ReaderListener.TransactionResult.APPROVED; break;
            case DECLINED: mapped = ReaderListener.TransactionResult.DECLINED; break;
            case TERMINATED: mapped = ReaderListener.TransactionResult.TERMINATED; break;
            case CANCEL: mapped = ReaderListener.TransactionResult.CANCEL; break;
            case CAPK_FAIL: mapped = ReaderListener.TransactionResult.CAPK_FAIL; break;
            case CARD_BLOCKED_OR_NO_EMV_APPS: mapped = ReaderListener.TransactionResult.CARD_BLOCKED; break;
            case SELECT_APP_FAIL: mapped = ReaderListener.TransactionResult.SELECT_APP_FAIL; break;
            // Any result without a listed counterpart becomes DEVICE_ERROR.
            default: mapped = ReaderListener.TransactionResult.DEVICE_ERROR; break;
        }
        String batch = batchData;
        // The data is taken and cleared before the listener check, so it is dropped even when no
        // listener is set.
        batchData = null;
        ReaderListener l = listener;
        if (l != null) l.onEMVFinished(mapped, batch);
    }

    @Override
    public void onRequestWaitingUser() {
        ReaderListener l = listener;
        if (l != null) l.onWaitingForCard();
    }

    @Override
    public void onError(QPOSService.Error error) {
        if (error == QPOSService.Error.DEVICE_BUSY) {
            // Only flags the busy state for call's retry loop; pending is left alone so the
            // retried request keeps its place.
            busy = true;
            return;
        }
        // The pending operation is read and cleared first, so the error ends it even when no
        // listener is set. For example, TIMEOUT during TRADE reports onEMVFinished(TIMEOUT, null),
        // and any error with nothing pending reports onError().
        Pending was = pending;
        pending = Pending.NONE;
        ReaderListener l = listener;
        if (l == null) {
            return;
        }
        switch (was) {
            case INFO:
                l.onStopInit(false, null);
                break;
            case TRADE:
            case EMV:
                ReaderListener.TransactionResult result;
                switch (error) {
                    case TIMEOUT: case CMD_TIMEOUT: case ICC_ONLINE_TIMEOUT: result = ReaderListener.TransactionResult.TIMEOUT; break;
                    case APP_SELECT_TIMEOUT: result = ReaderListener.TransactionResult.SELECT_APP_FAIL; break;
                    case DEVICE_RESET: result = ReaderListener.TransactionResult.DEVICE_RESET; break;
                    case CMD_NOT_AVAILABLE: result = ReaderListener.TransactionResult.CMD_NOT_AVAILABLE; break;
                    case INPUT_INVALID_FORMAT: result = ReaderListener.TransactionResult.INPUT_INVALID_FORMAT; break;
                    case MAC_ERROR: case WR_DATA_ERROR: result = ReaderListener.TransactionResult.COMM_ERROR; break;
                    default: result = ReaderListener.TransactionResult.ERROR; break;
                }
                l.onEMVFinished(result, null);
                break;
            case NFC_ON:
                l.onReturnPowerOnNFCResult(false);
                break;
            case NFC_OFF:
                l.onReturnPowerOffNFCResult(false);
                break;
            case NFC_APDU:
                l.onReturnNFCApduResult(false, null, 0);
                break;
            case MIFARE:
                // The error's enum name, such as TIMEOUT, becomes the status that
                // getMifareStatusMsg returns.
                mifareStatus = error.name();
                mifareResult(l, false, null);
                break;
            default:
                l.onError();
                break;
        }
    }

    @Override
    public void onReturnPowerOnNFCResult(boolean ok, String atr, String uid, int cardType) {
        Pending was = pending;
        pending = Pending.NONE;
        ReaderListener l = listener;
        if (l == null) {
            return;
        }
        // An empty table reports a search that found no card, with the status "no card"; on
        // success the table holds uid, atr and cardType.
        if (was == Pending.MIFARE) {
            mifareStatus = ok ? SW_OK : "no card";
            Hashtable<String, String> card = new Hashtable<>();
            if (ok) {
                card.put("uid", uid);
                card.put("atr", atr);
                card.put("cardType", String.valueOf(cardType));
            }
            l.onSearchMifareCardResult(card);
        } else {
            l.onReturnPowerOnNFCResult(ok);
        }
    }

    @Override
    public void onReturnPowerOffNFCResult(boolean ok) {
        Pending was = pending;
        pending = Pending.NONE;
        ReaderListener l = listener;
        if (l == null) {
            return;
        }
        if (was == Pending.MIFARE) {
            mifareStatus = ok ? SW_OK : "failed";
            l.onFinishMifareCardResult(ok);
        } else {
            l.onReturnPowerOffNFCResult(ok);
        }
    }

    @Override
    public void onReturnNFCApduResult(boolean ok, String apdu, int apduLength) {
        ReaderListener l = listener;
        // Anything other than a Mifare operation passes through unchanged, including replies that
        // carry an error status.
        if (pending != Pending.MIFARE) {
            pending = Pending.NONE;
            if (l != null) l.onReturnNFCApduResult(ok, apdu, apduLength);
            return;
        }
        String reply = apdu == null ? "" : apdu.toUpperCase(Locale.ENGLISH);
        // Success needs both the transport flag and a reply ending in 9000. For example,
        // "0102030405060708090A0B0C0D0E0F109000" gives the status "9000" and the data without
        // those last four digits. A reply shorter than four characters sets the status to
        // "failed".
        boolean success = ok && reply.endsWith(SW_OK);
        mifareStatus = reply.length() >= 4 ? reply.substring(reply.length() - 4) : "failed";
        // After the key loads, pending stays MIFARE and the authenticate APDU for mifareBlock is
        // sent on its own thread with timeout 5; its answer comes back here under the verb verify.
        // A failed key load keeps verify-key and reports onVerifyMifareCardResult(false).
        if ("verify-key".equals(mifareOp) && success) {
            mifareOp = "verify";
            later(new Runnable() {
                public void run() {
                    sendNfc("FF860000050100" + mifareBlock + "6000", 5);
                }
            });
            return;
        }
        pending = Pending.NONE;
        // On failure, the whole reply, status word included, is handed over as the data.
        if (l != null) mifareResult(l, success, success ? reply.substring(0, reply.length() - 4) : reply);
    }

    // the outcome of a Mifare operation to its listener call
    private void mifareResult(ReaderListener l, boolean ok, String data) {
        // Called from onError and from onReturnNFCApduResult; the verb is taken the same way as in
        // doMifareCard.
        String op = mifareOp == null ? "" : mifareOp.split(":", 2)[0].toLowerCase(Locale.ENGLISH);
        Hashtable<String, String> result = new Hashtable<>();
        result.put("status", mifareStatus == null ? "" : mifareStatus);
        if (data != null) result.put("data", data);
        switch (op) {
            // When reached for search or finish, the report is always an empty table or false.
            case "search": l.onSearchMifareCardResult(new Hashtable<String, String>()); break;
            case "finish": l.onFinishMifareCardResult(false); break;
            case "verify": case "verify-key": l.onVerifyMifareCardResult(ok); break;
            case "read": l.onReadMifareCardResult(result); break;
            case "write": l.onWriteMifareCardResult(ok); break;
            case "add": case "reduce": l.onOperateMifareCardResult(result); break;
            // Any other verb, transfer included, hands over only the data, which is null after an
            // error.
            default: l.onTransferMifareData(data); break;
        }
    }

    // ---- answers this adapter does not use ----

    @Override public void onEmvICCExceptionData(String tlv) { }
    @Override public void onReturniccCashBack(Hashtable<String, String> result) { }
    @Override public void onQposIdResult(Hashtable<String, String> posId) { }
    @Override public void onQposKsnResult(Hashtable<String, String> ksn) { }
    @Override public void onQposGenerateSessionKeysResult(Hashtable<String, String> keys) { }
    @Override public void onRsaKeyCheckResult(boolean ok) { }
    @Override public void onSetBuzzerResult(boolean ok) { }
    @Override public void onSetBuzzerTimeResult(boolean ok) { }
    @Override public void onSetBuzzerStatusResult(boolean ok) { }
    @Override public void onGetBuzzerStatusResult(String status) { }
    @Override public void onReturnSetSleepTimeResult(boolean ok) { }
    @Override public void onSetSleepModeTime(boolean ok) { }
    @Override public void onGetSleepModeTime(String time) { }
    @Override public void onGetShutDownTime(String time) { }
    @Override public void onSetManagementKey(boolean ok) { }
    @Override public void onAddKey(boolean ok) { }
    @Override public void onEncryptData(String data) { }
    @Override public void onGetKeyCheckValue(List<String> values) { }
    @Override public void onGetDevicePubKey(String key) { }
    @Override public void onSetPosBlePinCode(boolean ok) { }
    @Override public void onReturnSignature(boolean ok, String signature) { }
    @Override public void onMPPESLMessageResult(byte resultCode, byte[] data) { }
    @Override public void onReturnConverEncryptedBlockFormat(String block) { }
    @Override public void onQposIsCardExist(boolean exists) { }
    @Override public void onQposIsCardExistInOnlineProcess(boolean exists) { }
    @Override public void onQposDoTradeLog(boolean ok) { }
    @Override public void onQposDoGetTradeLogNum(String count) { }
    @Override public void onQposDoGetTradeLog(String iccData, String tag) { }
    @Override public void onUpdatePosFirmwareResult(String result) { }
    @Override public void onNeedPermissionDevice() { }
    @Override public void onGetPosComm(int mod, String command, String data) { }
    @Override public void onReturnPowerOnIccResult(boolean ok, String ksn, String atr, int atrLength) { }
    @Override public void onReturnPowerOffIccResult(boolean ok) { }
    @Override public void onReturnApduResult(boolean ok, String apdu, int apduLength) { }
    @Override public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> results) { }
}
