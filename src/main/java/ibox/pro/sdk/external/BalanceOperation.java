/*
 * Runs a balance inquiry on a card read by swipe only: EMV and NFC are switched off, while swipe
 * keeps the base default. The amount is fixed at 1, and the currency and acquirer code come from
 * the BalanceInquiryContext. submit sends the reader data and input type through
 * APIClient.Balance.inquiry.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

class BalanceOperation extends AbstractOperation {

    @Override
    boolean acceptEMV() {
        return false;
    }

    @Override
    boolean acceptNFC() {
        return false;
    }

    private BalanceInquiryContext balanceInquiryContext;

    BalanceOperation(SessionData sessionData, BalanceInquiryContext balanceInquiryContext) {
        super(sessionData);

        this.balanceInquiryContext = balanceInquiryContext;
    }

    @Override
    double getAmount() {
        return 1;
    }

    @Override
    ibox.pro.sdk.external.PaymentController.Currency getCurrency() {
        return balanceInquiryContext.getCurrency();
    }

    @Override
    int getERN() { return 0; }

    @Override
    String getDescription() {
        return null;
    }

    @Override
    String getAcquirerCode() {
        return balanceInquiryContext.getAcquirerCode();
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // The third argument is null here, where AttachCardOperation passes the account ID. The
        // acquirer code goes through getAcquirerCode, so it is read from the context.
        return APIClient.Balance.inquiry(context, getSessionData(), null,
                getReaderTypeString(), getReaderData(), getInputType(), getAcquirerCode());
    }

    @Override
    Serializable getOperationContext() {
        return balanceInquiryContext;
    }
}
