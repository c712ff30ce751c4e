/*
 * Bridges the SDK's reader interface to an external softpos app on the device. Each sale, void,
 * refund or card-linking call launches that app through an explicit-package activity intent
 * carrying authorization and operation extras, then blocks the calling thread until the app
 * answers through a broadcast. The singleton registers a broadcast receiver in start() and removes
 * it in stop(). The receiver routes payment and attach notifications into one result field guarded
 * by a monitor and wakes the waiting caller; config notifications go straight to the listener.
 * start() must have run and a listener must be set, because the receiver ignores broadcasts while
 * not running and the handlers do nothing without a listener.
 */
package ibox.pro.sdk.external.hardware.reader.external_app.softpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.Nullable;

import ibox.pro.sdk.external.AttachCardContext;
import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.hardware.reader.IExternalAppReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ISettings;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class SoftposReader implements IExternalAppReaderHandler {

    /**
     * Created lazily by getInstance. It is volatile so that the double-checked locking there
     * publishes a fully built object.
     */
    private static volatile SoftposReader instance;
    /**
     * Static, so the running state belongs to the class. start() sets it, stop() clears it, and
     * the receiver checks it before handling any broadcast.
     */
    private static volatile boolean mRunning;

    /**
     * Application context taken from the first getInstance call; later calls with other contexts
     * do not replace it.
     */
    private Context mContext;
    private ReaderListener mReaderListener;
    private Settings mSettings;
    /**
     * Tracks receiver registration so that subscribe and unSubscribe each act at most once per
     * cycle. Android throws when unregistering a receiver that is not registered.
     */
    private volatile boolean mSubscribed;
    /**
     * Applied to the settings only inside setSettings, so these parameters must be set before the
     * settings for the AccessCode override to take effect.
     */
    private Hashtable<String, Object> customReaderParams;
    private PaymentEventReceiver softposReceiver = new PaymentEventReceiver();

    /**
     * Set when the external app cannot be launched or the waiting thread is interrupted. It makes
     * the wait loop exit, and the operation then returns a failed result.
     */
    private volatile boolean mOperationCancelled;
    /**
     * Written by the broadcast handlers and read by the waiting operation. Each operation resets
     * it to null before launching, so an earlier answer is never returned.
     */
    private PaymentOperationResult mOperationResult;
    /**
     * Guards the result and the cancel flag. wait() on it releases the lock, which is what lets a
     * broadcast handler enter and post a result.
     */
    private final Object mOperationMonitor = new Object();

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    public static SoftposReader getInstance(Context context) {
        if(instance == null) {
            synchronized (SoftposReader.class) {
                if(instance == null) {
                    instance = new SoftposReader(context);
                }
            }
        }
        return instance;
    }
    private SoftposReader(Context context) {

        // Only the application context is kept. A null context leaves mContext null; start() then
        // reports a disconnect, and each operation turns this into a failed result.
        mContext = context != null ? context.getApplicationContext() : null;
    }

    private Context getContext() {

        return mContext;
    }

    private boolean isRunning() {

        return mRunning;
    }

    public boolean isSubscribed() {

        return mSubscribed;
    }

    /**
     * Registers the receiver for the three notification actions. From Android 13 (TIRAMISU), a
     * receiver registered at runtime must declare whether it is exported, and RECEIVER_EXPORTED
     * lets broadcasts sent by the other app reach it.
     */
    public void subscribe() {

        if (!mSubscribed) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Broadcast.ActionPayment);
            intentFilter.addAction(Broadcast.ActionConfig);
            intentFilter.addAction(Broadcast.ActionAttach);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                mContext.registerReceiver(softposReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            else
                mContext.registerReceiver(softposReceiver, intentFilter);
            mSubscribed = true;
        }
    }

    public void unSubscribe() {

        if (mSubscribed) {
            mContext.unregisterReceiver(softposReceiver);
            mSubscribed = false;
        }
    }

    /**
     * Does nothing without a listener. With a context, it marks the reader running and registers
     * the receiver, then reports connected and an immediate successful init with no device info.
     * Without a context, it only reports a disconnect.
     */
    @Override
    public void start() {

        if (mReaderListener != null) {
            Context context = getContext();
            if (context != null) {

                mRunning = true;
                subscribe();
                mReaderListener.onConnectionChanged(true);
                mReaderListener.onStartInit();
                mReaderListener.onStopInit(true, null);
            }
            else {
                mReaderListener.onConnectionChanged(false);
            }
        }
    }

    /**
     * Unregisters only when the receiver is registered and a context exists. The running flag is
     * then cleared in every case, so later broadcasts are ignored even if unregistering was
     * skipped.
     */
    @Override
    public void stop() {

        if (isSubscribed()) {
            Context context = getContext();
            if (context != null) {
                unSubscribe();
            }
        }
        mRunning = false;
    }

    /**
     * Reports only whether start() ran with a context; the external app's state is not checked.
     */
    @Override
    public boolean isConnected() {

        return mRunning;
    }

    @Override
    public void setListener(ReaderListener listener) {

        mReaderListener = listener;
    }

    /**
     * Accepts only this package's Settings type. Any other type, or null, returns false and keeps
     * the previous settings. Accepted settings get the current custom parameters applied, which
     * may overwrite their access code.
     */
    @Override
    public boolean setSettings(ISettings settings) {

        boolean result;
        if (result = ((settings instanceof Settings))) {
            mSettings = (Settings)settings;
            mSettings.updateFromCustomParams(customReaderParams);
        }
        return result;
    }

    @Override
    public ISettings getSettings() {

        return mSettings;
    }

    @Override
    public PaymentOperationResult sale(PaymentContext paymentContext) {

        synchronized (mOperationMonitor) {

            Context context = getContext();
            if (context != null) {

                // Clears the previous result and the cancel flag before launching, so the loop
                // below waits for this operation's own answer.
                mOperationResult = null;
                mOperationCancelled = false;

                Intent intent = new Intent(Actions.Payment.Action);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(Actions.Package);
                if (mSettings != null) {   //set authorization params
                    intent.putExtra(Actions.Login, mSettings.getLogin());
                    intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
                }
                if (paymentContext != null) {   //set payment params
                    intent.putExtra(Actions.Amount, paymentContext.getAmount());
                    // getCurrency() is dereferenced without a check, so a non-null payment context
                    // must carry a currency.
                    intent.putExtra(Actions.Currency, paymentContext.getCurrency().getCode());
                    intent.putExtra(Actions.Description, paymentContext.getDescription());
                    // Aux data is sent as its string form, and as an empty string when absent
                    // rather than being left out.
                    intent.putExtra(Actions.Purchases,
                            paymentContext.getAuxData() == null ? "" : paymentContext.getAuxData().toString());
                    intent.putExtra(Actions.ReceiptEmail, paymentContext.getReceiptEmail());
                    intent.putExtra(Actions.ReceiptPhone, paymentContext.getReceiptPhone());
                    intent.putExtra(Actions.ExtID, paymentContext.getExtID());
                    intent.putExtra(Actions.SuppressSignatureWarning, paymentContext.isSuppressSignatureWaiting());
                    // Product text data is sent only together with a non-empty product code;
                    // without a code, both are left out.
                    if (StringUtils.isNotEmpty(paymentContext.getPaymentProductCode())) {
                        intent.putExtra(Actions.Payment.ProductCode, paymentContext.getPaymentProductCode());
                        if ((paymentContext.getPaymentProductTextData() != null))
                            intent.putExtra(Actions.Payment.ProductTextData, paymentContext.getPaymentProductTextData());
                        if (paymentContext.getPaymentProductImageData() != null) {
                            // image data is not passed to the external app
                        }
                    }
                }

                // When Utils.isAccessible rejects the intent, the operation is marked cancelled
                // before the wait loop and the listener is told the reader is disconnected, so the
                // loop never waits.
                if (Utils.isAccessible(context, intent)) {
                    context.startActivity(intent);
                }
                else {
                    mOperationCancelled = true;
                    if (mReaderListener != null)
                        mReaderListener.onConnectionChanged(false);
                }

                // The 30-second wait is a recheck interval, not a deadline: the loop ends only
                // when a handler stores a result or the operation is cancelled. A receiver
                // registered without a handler runs onReceive on the main thread, so this method
                // must run on another thread for the result to arrive.
                while (mOperationResult == null && !mOperationCancelled) {
                    try {
                        mOperationMonitor.wait(30000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        mOperationCancelled = true;
                        break;
                    }
                }
                // A cancelled operation falls through to the generic failure below, even if a
                // result was stored meanwhile.
                if (!mOperationCancelled)
                    return mOperationResult;
            }
        }
        // Reached on cancellation or when there is no context; the result is a failure with no
        // transaction ID or message.
        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    /**
     * Follows the same launch-and-wait sequence as sale, adding the original transaction ID and
     * the mode as the enum's name: CANCEL for void_ and RETURN for refund. A null reverse context
     * sends neither the ID nor the mode.
     */
    private PaymentOperationResult reverse(ReversePaymentContext reversePaymentContext,
                                           PaymentController.ReverseAction action) {

        synchronized (mOperationMonitor) {

            Context context = getContext();
            if (context != null) {

                mOperationResult = null;
                mOperationCancelled = false;

                Intent intent = new Intent(Actions.Reverse.Action);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(Actions.Package);
                if (mSettings != null) {   //set authorization params
                    intent.putExtra(Actions.Login, mSettings.getLogin());
                    intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
                }
                if (reversePaymentContext != null) {   //set payment params
                    intent.putExtra(Actions.Reverse.TranID, reversePaymentContext.getTransactionID());
                    intent.putExtra(Actions.Reverse.Mode, action.name());
                    // Sends the return amount under the same Amount key that sale uses for the
                    // payment amount.
                    intent.putExtra(Actions.Amount, reversePaymentContext.getReturnAmount());
                    intent.putExtra(Actions.Currency, reversePaymentContext.getCurrency().getCode());
                    intent.putExtra(Actions.Purchases,
                            reversePaymentContext.getAuxData() == null ? "" : reversePaymentContext.getAuxData().toString());
                    intent.putExtra(Actions.ReceiptEmail, reversePaymentContext.getReceiptEmail());
                    intent.putExtra(Actions.ReceiptPhone, reversePaymentContext.getReceiptPhone());
                    intent.putExtra(Actions.ExtID, reversePaymentContext.getExtID());
                    intent.putExtra(Actions.SuppressSignatureWarning, reversePaymentContext.isSuppressSignatureWaiting());
                }

                if (Utils.isAccessible(context, intent)) {
                    context.startActivity(intent);
                }
                else {
                    mOperationCancelled = true;
                    if (mReaderListener != null)
                        mReaderListener.onConnectionChanged(false);
                }

                while (mOperationResult == null && !mOperationCancelled) {
                    try {
                        mOperationMonitor.wait(30000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        mOperationCancelled = true;
                        break;
                    }
                }
                if (!mOperationCancelled)
                    return mOperationResult;
            }
        }
        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    @Override
    public PaymentOperationResult void_(ReversePaymentContext reversePaymentContext) {

        return reverse(reversePaymentContext, PaymentController.ReverseAction.CANCEL);
    }

    @Override
    public PaymentOperationResult refund(ReversePaymentContext reversePaymentContext) {

        return reverse(reversePaymentContext, PaymentController.ReverseAction.RETURN);
    }

    /**
     * Follows the same launch-and-wait sequence as sale but sends only authorization and currency.
     * attachCardContext and its currency are dereferenced without a null check, so neither may be
     * null. The answer arrives through the attach handler.
     */
    @Override
    public PaymentOperationResult createLinkedCard(AttachCardContext attachCardContext) {

        synchronized (mOperationMonitor) {

            Context context = getContext();
            if (context != null) {
                mOperationResult = null;
                mOperationCancelled = false;

                Intent intent = new Intent(Actions.Attach.Action);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage(Actions.Package);
                if (mSettings != null) {   //set authorization params
                    intent.putExtra(Actions.Login, mSettings.getLogin());
                    intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
                }
                intent.putExtra(Actions.Currency, attachCardContext.getCurrency().getCode());

                if (Utils.isAccessible(context, intent))
                    context.startActivity(intent);
                else {
                    mOperationCancelled = true;
                    if (mReaderListener != null)
                        mReaderListener.onConnectionChanged(false);
                }

                while (mOperationResult == null && !mOperationCancelled) {
                    try {
                        mOperationMonitor.wait(30000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        mOperationCancelled = true;
                        break;
                    }
                }
                if (!mOperationCancelled)
                    return mOperationResult;
            }
        }
        return (PaymentOperationResult) new PaymentOperationResult().setSuccess(false);
    }

    /**
     * Launches the config activity without waiting; completion arrives later through
     * onConfigBroadcastReceived. A missing context or a rejected intent goes straight to
     * onAutoConfigError.
     */
    public void startAutoConfig() {

        Context context = getContext();
        if (context != null) {

            Intent intent = new Intent(Actions.Config.Action);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(Actions.Package);
            if (mSettings != null) {   //set authorization params
                intent.putExtra(Actions.Login, mSettings.getLogin());
                intent.putExtra(Actions.AccessCode, mSettings.getAccessCode());
            }

            if (Utils.isAccessible(context, intent))
                context.startActivity(intent);
            else if (mReaderListener != null)
                mReaderListener.onAutoConfigError();
        }
        else if (mReaderListener != null)
            mReaderListener.onAutoConfigError();

    }

    /**
     * Returns this for chaining. The parameters are read only the next time setSettings runs.
     */
    public SoftposReader setCustomReaderParams(Hashtable<String, Object> customReaderParams) {

        this.customReaderParams = customReaderParams;
        return this;
    }

    /**
     * Dispatches a broadcast only when the SDK's active reader type is SOFTPOS and this reader is
     * running. Broadcasts with no action or no Notification type are dropped. The Data extra may
     * be null and is passed on as it is.
     */
    private class PaymentEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (PaymentController.getInstance().getReaderType() == PaymentController.ReaderType.SOFTPOS && isRunning()) {

                if (StringUtils.isNotEmpty(intent.getAction())) {

                    String type = intent.getStringExtra(Broadcast.Notification);
                    if (StringUtils.isNotEmpty(type)) {

                        String payload = intent.getStringExtra(Broadcast.Data);

                        if (intent.getAction().equals(Broadcast.ActionPayment)) {
                            onPaymentBroadcastReceived(type, payload);
                        }
                        else if (intent.getAction().equals(Broadcast.ActionConfig)) {
                            onConfigBroadcastReceived(type, payload);
                        }
                        else if (intent.getAction().equals(Broadcast.ActionAttach)) {
                            onAttachBroadcastReceived(type, payload);
                        }
                    }
                }
            }
        }
    }

    /**
     * STARTED and READER_EVENT are accepted but cause no action. FINISHED counts as success only
     * when the payload, the transaction ID, is non-empty: "12345" gives success with that ID,
     * while null or "" gives a failure. ERROR stores a failure whose message is the payload. With
     * a null listener, nothing is stored and a waiting operation is not woken.
     */
    private void onPaymentBroadcastReceived(String type, @Nullable String payload) {

        if (mReaderListener != null)
            switch (type) {
                case Broadcast.STARTED:
                    break;
                case Broadcast.FINISHED:
                    synchronized (mOperationMonitor) {
                        mOperationResult = (PaymentOperationResult) new PaymentOperationResult()
                                .setResultTranID(payload)
                                .setSuccess(StringUtils.isNotEmpty(payload));
                        // notifyAll is called inside the synchronized block, as Java requires,
                        // after the result is visible to the waiting thread.
                        mOperationMonitor.notifyAll();
                    }
                    break;
                case Broadcast.READER_EVENT:
                    break;
                case Broadcast.ERROR:
                    synchronized (mOperationMonitor) {
                        mOperationResult = (PaymentOperationResult) new PaymentOperationResult().setSuccess(false)
                                .setErrorMsg(payload);
                        mOperationMonitor.notifyAll();
                    }
                    break;
            }
    }

    /**
     * Forwards only FINISHED and ERROR to the listener. The payload is ignored, so the
     * configuration name is always empty and the force flag false.
     */
    private void onConfigBroadcastReceived(String type, @Nullable String payload) {

        if (mReaderListener != null)
            switch (type) {
                case Broadcast.FINISHED:
                    mReaderListener.onAutoConfigFinished("", false);
                    break;
                case Broadcast.ERROR:
                    mReaderListener.onAutoConfigError();
                    break;
            }
    }

    /**
     * Uses the same result rules as the payment handler. Both handlers write the one shared result
     * field, so whichever operation is currently waiting is the one woken.
     */
    private void onAttachBroadcastReceived(String type, @Nullable String payload) {

        if (mReaderListener != null)
            switch (type) {
                case Broadcast.FINISHED:
                    synchronized (mOperationMonitor) {
                        mOperationResult = (PaymentOperationResult) new PaymentOperationResult()
                                .setResultTranID(payload)
                                .setSuccess(StringUtils.isNotEmpty(payload));
                        mOperationMonitor.notifyAll();
                    }
                    break;
                case Broadcast.ERROR:
                    synchronized (mOperationMonitor) {
                        mOperationResult = (PaymentOperationResult) new PaymentOperationResult().setSuccess(false)
                                .setErrorMsg(payload);
                        mOperationMonitor.notifyAll();
                    }
                    break;
            }
    }

    /**
     * Holds the activity actions, the target package and the extra keys the external app reads.
     * The nested classes group the action and extras for each request kind.
     */
    private static class Actions {
        static final String Package = "com.tap2go.softpos";
        static final String Login = "Login";
        static final String AccessCode = "AccessCode";

        static final String Amount = "Amount";
        static final String Currency = "Currency";
        static final String Description = "Description";
        static final String Purchases = "Purchases";
        static final String ReceiptEmail = "ReceiptEmail";
        static final String ReceiptPhone = "ReceiptPhone";
        static final String SuppressSignatureWarning = "SuppressSignatureWarning";
        static final String ExtID = "ExtID";
        static final String TranID = "TranID";

        static final String ErrorMessage = "ErrorMessage";

        static class Payment {
            static final String Action = "com.tap2go.softpos.acceptpayment";
            static final String ProductCode = "ProductCode";
            static final String ProductTextData = "ProductTextData";
            static final String ProductImageData = "ProductImageData";
        }
        static class Reverse {
            static final String Action = "com.tap2go.softpos.reversepayment";
            static final String TranID = "TranID";
            static final String Mode = "Mode";
        }
        static class Attach {
            public static final String Action = "com.tap2go.softpos.attach.new";
        }
        static class Config {
            static final String Action = "com.tap2go.softpos.config";
        }
    }

    /**
     * Holds the action names the receiver registers for and the Notification values it dispatches
     * on. The Data extra carries the transaction ID or the error text.
     */
    static class Broadcast {
        public static final String ActionPayment = "com.tap2go.softpos.payment.NOTIFICATION";
        public static final String ActionConfig = "com.tap2go.softpos.config.NOTIFICATION";
        public static final String ActionAttach = "com.tap2go.softpos.attach.NOTIFICATION";

        static final String Notification = "Notification";
        static final String Data = "Data";

        private static final String STARTED = "STARTED";
        private static final String FINISHED = "FINISHED";
        private static final String ERROR = "ERROR";
        private static final String READER_EVENT = "READER_EVENT";
    }
}
