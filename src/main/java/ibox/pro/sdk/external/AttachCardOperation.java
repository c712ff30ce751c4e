/*
 * Links a card to the account. The card is read through the reader as a fixed amount of 1 in the
 * context's currency, and submit sends the reader data and input type to
 * APIClient.LinkedCard.Create. The input type and reader data set on the operation are copied into
 * the AttachCardContext, which is also the serializable operation context, so that context carries
 * the card input with it.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

class AttachCardOperation extends AbstractOperation {

    @Override
    boolean requireReader() {
        return true;
    }

    private AttachCardContext attachCardContext;

    AttachCardOperation(SessionData sessionData, AttachCardContext attachCardContext) {
        super(sessionData);

        this.attachCardContext = attachCardContext;
    }

    @Override
    double getAmount() {
        return 1;
    }

    @Override
    ibox.pro.sdk.external.PaymentController.Currency getCurrency() {
        return attachCardContext.getCurrency();
    }

    @Override
    int getERN() {
        return 0;
    }

    @Override
    String getDescription() {
        return null;
    }

    @Override
    String getAcquirerCode() {
        return attachCardContext.getAcquirerCode();
    }

    @Override
    void setInputType(PaymentController.PaymentInputType inputType) {
        super.setInputType(inputType);

        attachCardContext.setInputType(inputType);
    }

    @Override
    void setReaderData(String readerData) {
        super.setReaderData(readerData);

        attachCardContext.setReaderData(readerData);
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // When the operation is deferred this returns null and sends no request, so a null result
        // here means nothing was sent.
        return isDeferred() ? null : APIClient.LinkedCard.Create(
                context, getSessionData(), getAccountID(),
                getReaderTypeString(), getReaderData(), getInputType(), attachCardContext.getAcquirerCode());
    }

    @Override
    boolean isDeferred() {
        // True only when the current reader type string equals P17's and the context asks for
        // deferral; with any other reader the context flag is ignored. A null reader type gives
        // false, because equals is called on the P17 string.
        return PaymentController.ReaderType.P17.getType().equals(getReaderTypeString()) && attachCardContext.isDeferred();
    }

    @Override
    Serializable getOperationContext() {
        return attachCardContext;
    }
}
