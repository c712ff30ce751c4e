/*
 * Base type for a card operation carried out through the reader. Subclasses supply the amount,
 * currency, ERN, description, acquirer code, the serializable context and the submit call. This
 * class holds the session data and the card input for the current attempt: the input type, the
 * reader data and the hashed PAN. By default an operation runs at once, needs a reader, accepts
 * swipe, EMV and NFC, uses a SALE chip transaction and has no transaction or external ID.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;
import ibox.pro.sdk.external.hardware.reader.IReaderHandler;

import java.io.Serializable;

abstract class AbstractOperation {

    abstract Serializable getOperationContext();

    abstract APIPaymentActionResult submit(Context context);

    private SessionData mSessionData;

    AbstractOperation(SessionData sessionData) {
        this.mSessionData = sessionData;
    }

    final SessionData getSessionData() {
        return mSessionData;
    }

    /**
     * Walks from the session to the auth result to the account and returns 0 when any link is
     * null, so callers get 0 instead of an exception before authorization.
     */
    final int getAccountID() {
        return mSessionData != null && mSessionData.getAuthResult() != null && mSessionData.getAuthResult().getAccount() != null
                ? mSessionData.getAuthResult().getAccount().getID()
                : 0;
    }

    /**
     * Reads the PaymentController singleton on every call instead of caching it per operation, so
     * a change of reader shows up at once.
     */
    final PaymentController.ReaderType getReaderType() {
        return PaymentController.getInstance().getReaderType();
    }

    final String getReaderTypeString() {
        return getReaderType() == null ? null: getReaderType().getType();
    }

    IReaderHandler.ChipTransactionType getChipTransactionType() {
        return IReaderHandler.ChipTransactionType.SALE;
    }

    abstract double getAmount();
    abstract int getERN();
    abstract String getDescription();
    abstract PaymentController.Currency getCurrency();
    abstract String getAcquirerCode();

    boolean isDeferred() {
        return false;
    }

    boolean requireReader() {
        return true;
    }

    String getTransactionID() {
        return null;
    }

    /**
     * Does nothing by default, and the getter returns null, so a subclass that tracks a
     * transaction ID has to override both.
     */
    void setTransactionID(String value) { }

    String getExtOperationID() {
        return null;
    }

    void setExtOperationID(String value) { }

    private boolean allowSwipeOwerChip;

    final void setAllowSwipeOwerChip(boolean allowSwipeOwerChip) {
        this.allowSwipeOwerChip = allowSwipeOwerChip;
    }

    final boolean isAllowSwipeOwerChip() {
        return allowSwipeOwerChip;
    }

    private PaymentController.PaymentInputType inputType;

    void setInputType(PaymentController.PaymentInputType inputType) {
        this.inputType = inputType;
    }

    PaymentController.PaymentInputType getInputType() {
        return inputType;
    }

    private String readerData;

    void setReaderData(String readerData) {
        this.readerData = readerData;
    }

    String getReaderData() {
        return readerData;
    }

    private String hashPan;

    String getHashPan() {
        return hashPan;
    }

    void setHashPan(String hashPan) {
        this.hashPan = hashPan;
    }

    boolean acceptSwipe() { return true; }
    boolean acceptEMV() { return true; }
    boolean acceptNFC() { return true; }

    /**
     * Clears only the card input of the current attempt so the same operation can be read again.
     * The session data and the swipe-over-chip flag stay as they were. Because this goes through
     * the overridable setters, a subclass such as AttachCardOperation also clears its mirrored
     * copies.
     */
    final void prepareRetry() {
        setInputType(null);
        setReaderData(null);
        setHashPan(null);
    }
}
