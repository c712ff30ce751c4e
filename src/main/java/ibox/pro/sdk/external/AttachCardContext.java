/*
 * Holds the inputs of a card-linking operation as a serializable object whose setters return this,
 * so calls chain. The input type and reader data have package-private accessors, so only code in
 * this package can set or read them.
 */
package ibox.pro.sdk.external;

import java.io.Serializable;

/**
 * Inputs of linking a card to the account. The reader fills in the input type and the card data.
 */
public class AttachCardContext implements Serializable {
    /**
     * Java serialization checks this identifier when a stored context is read back.
     */
    private static final long serialVersionUID = -2741379170457710203L;

    private PaymentController.Currency currency;
    private String acquirerCode;
    private boolean deferred;
    private PaymentController.PaymentInputType inputType;
    private String readerData;

    public PaymentController.Currency getCurrency() {
        return currency;
    }

    public AttachCardContext setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
        return this;
    }

    public String getAcquirerCode() {
        return acquirerCode;
    }

    public AttachCardContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public AttachCardContext setDeferred(boolean deferred) {
        this.deferred = deferred;
        return this;
    }

    PaymentController.PaymentInputType getInputType() {
        return inputType;
    }

    AttachCardContext setInputType(PaymentController.PaymentInputType inputType) {
        this.inputType = inputType;
        return this;
    }

    String getReaderData() {
        return readerData;
    }

    /**
     * Returns this, like the public setters, so package code can chain it after them.
     */
    AttachCardContext setReaderData(String readerData) {
        this.readerData = readerData;
        return this;
    }
}
