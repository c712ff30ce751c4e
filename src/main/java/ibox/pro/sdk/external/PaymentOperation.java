/*
 * Adapts a PaymentContext to the AbstractOperation flow. Getters delegate to the context, and
 * setInputType and setReaderData write to both the base operation and the context, so the context
 * returned by getOperationContext carries their values. The transaction ID lives in the context,
 * while the external operation ID lives here. For TTK or SOFTPOS card payments, submit fetches a
 * result by extOperationID; otherwise it posts the payment, and it skips the server call when the
 * payment is deferred.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.PaymentController.Currency;
import ibox.pro.sdk.external.PaymentController.PaymentInputType;
import ibox.pro.sdk.external.PaymentController.PaymentMethod;
import ibox.pro.sdk.external.PaymentController.ReaderType;
import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;
import java.math.BigDecimal;

class PaymentOperation extends AbstractOperation {
    private PaymentContext paymentContext;
    private String extOperationID;

    PaymentOperation(SessionData sessionData, PaymentContext context) {
        super(sessionData);
        paymentContext = context;

        // Non-card methods get their input type up front because no reader will supply one; CARD
        // and LINKED_CARD leave it unset.
        switch(paymentContext.getMethod()) {
            case CASH: setInputType(PaymentInputType.CASH); break;
            case CREDIT: setInputType(PaymentInputType.CREDIT); break;
            case PREPAID: setInputType(PaymentInputType.PREPAID); break;
            case OUTER_CARD: setInputType(PaymentInputType.OUTER_CARD); break;
            case OTHER: setInputType(PaymentInputType.OTHER); break;
        }
    }

    PaymentContext getContext() { return paymentContext; }

    @Override
    void setInputType(PaymentInputType value) {
        super.setInputType(value);
        // Mirrored into the context, which serves as the serializable operation context.
        paymentContext.setInputType(value);
    }

    @Override
    void setReaderData(String value) {
        super.setReaderData(value);
        paymentContext.setReaderData(value);
    }

    @Override
    String getTransactionID() {
        return paymentContext.getTransactionID();
    }

    @Override
    void setTransactionID(String value) {
        paymentContext.setTransactionID(value);
    }

    @Override
    void setExtOperationID(String value) {
        extOperationID = value;
    }

    @Override
    String getExtOperationID() {
        return extOperationID;
    }

    @Override
    boolean isDeferred() {
        // A payment is deferred only when the reader is a P17 and the context's deferred flag is
        // set; with any other reader the flag is ignored.
        return ReaderType.P17.getType().equals(getReaderTypeString()) && paymentContext.isDeferred();
    }

    @Override
    boolean requireReader() {
        // A null method counts as a card payment and needs a reader.
        return paymentContext.getMethod() == null || paymentContext.getMethod() == PaymentMethod.CARD;
    }

    @Override
    boolean acceptSwipe() {
        // NFC-only payments reject magnetic stripe and chip input.
        return !paymentContext.getNFC();
    }

    @Override
    boolean acceptEMV() {
        return !paymentContext.getNFC();
    }

    @Override
    double getAmount() {
        return paymentContext.getAmount();
    }

    @Override
    Currency getCurrency() {
        return paymentContext.getCurrency();
    }

    @Override
    int getERN() {
        return paymentContext.getErn();
    }

    @Override
    String getDescription() {
        return paymentContext.getDescription();
    }

    @Override
    String getAcquirerCode() {
        return paymentContext.getAcquirerCode();
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // For TTK and SOFTPOS card payments, submit posts no new payment: TTK resubmits by RRN
        // using extOperationID, and SOFTPOS looks the transaction up by that ID.
        if(requireReader() && (getReaderType() == ReaderType.TTK || getReaderType() == ReaderType.SOFTPOS)) {
            if(getReaderType() == ReaderType.TTK)
                return APIClient.Payment.reSubmitByRRN(context, getSessionData(), extOperationID, paymentContext.getPaymentProductCode(), paymentContext.getPaymentProductTextData(), paymentContext.getPaymentProductImageData(), paymentContext.getAuxData(), paymentContext.getImagePath(), paymentContext.getReceiptEmail(), paymentContext.getReceiptPhone(), paymentContext.getExtID(), paymentContext.isSuppressSignatureWaiting());
            else
                return APIPaymentActionResult.FromGetHistory(APIClient.Report.getTransactionByID(context, getSessionData(), extOperationID));
        }

        PaymentController.PaymentInputType inputType = getInputType();
        // When no input type was set, it falls back to one derived from the method. LINKED_CARD is
        // sent as SWIPE, and CARD stays null.
        if (inputType == null) {
            switch(paymentContext.getMethod()) {
                case CASH: inputType = PaymentInputType.CASH; break;
                case CREDIT: inputType = PaymentInputType.CREDIT; break;
                case PREPAID: inputType = PaymentInputType.PREPAID; break;
                case OUTER_CARD: inputType = PaymentInputType.OUTER_CARD; break;
                case OTHER: inputType = PaymentInputType.OTHER; break;
                case LINKED_CARD: inputType = PaymentInputType.SWIPE; break;
            }
        }
        // Returns null for deferred payments without calling the server. Cash received is sent
        // only for CASH, the reader type only for CARD, the linked card ID only for LINKED_CARD,
        // and swipe-over-chip only for SWIPE input. Currency must be set, because its name is read
        // here.
        return isDeferred() ? null : APIClient.Payment.submit(context, getSessionData(), paymentContext.getTransactionID(), paymentContext.getCurrency().name(), paymentContext.getDescription(), paymentContext.getAmountBig(), paymentContext.getMethod() == PaymentMethod.CASH ? paymentContext.getAmountCashGotBig() : BigDecimal.ZERO, paymentContext.getMethod() == PaymentMethod.CARD ? getReaderTypeString() : null, getReaderData(), paymentContext.getMethod() == PaymentMethod.LINKED_CARD ? paymentContext.getLinkedCardID() : null, inputType, inputType == PaymentInputType.SWIPE && isAllowSwipeOwerChip(), paymentContext.getImagePath(), paymentContext.getPaymentProductCode(), paymentContext.getPaymentProductTextData(), paymentContext.getPaymentProductImageData(), PaymentController.getInstance().isSingleStepEMV(), paymentContext.getAuxData(), paymentContext.getAcquirerCode(), paymentContext.getReceiptEmail(), paymentContext.getReceiptPhone(), paymentContext.getExtID(), paymentContext.isSuppressSignatureWaiting());
    }

    @Override
    Serializable getOperationContext() {
        return paymentContext;
    }
}
