/*
 * Carries the currency and acquirer code of a balance inquiry as a serializable object whose
 * setters return this, so a caller can build it in one chained expression.
 */
package ibox.pro.sdk.external;

import java.io.Serializable;

/**
 * Inputs of a balance inquiry.
 */
public class BalanceInquiryContext implements Serializable {
    /**
     * Java serialization checks this identifier when a stored context is read back.
     */
    private static final long serialVersionUID = 4419528120751934560L;

    private PaymentController.Currency currency;
    private String acquirerCode;

    public PaymentController.Currency getCurrency() {
        return currency;
    }

    public BalanceInquiryContext setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
        return this;
    }

    public String getAcquirerCode() {
        return acquirerCode;
    }

    public BalanceInquiryContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }
}
