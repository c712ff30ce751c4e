/*
 * Declares the operations on a TTK terminal and the result objects they return. Result carries a
 * success flag and an error message, and PaymentOperationResult adds the RRN of a payment
 * operation. Because sale, void_ and refund take no arguments, setTransactionData has to be called
 * before them.
 */
package ibox.pro.sdk.external.hardware.reader;

import java.math.BigDecimal;

/**
 * A TTK terminal reached over TCP: it logs in with its settings and runs sale, void, refund and
 * settlement for the transaction data set last.
 */
public interface ITtkReaderHandler {

    class Result {
        private boolean success;
        private String errorMsg;

        public boolean isSuccess() {
            return success;
        }

        /**
         * Returns Result, so in a chain on a PaymentOperationResult, setRrn has to come before
         * this call.
         */
        public Result setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public Result setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }
    }

    class PaymentOperationResult extends Result {
        private String rrn;

        public String getRrn() {
            return rrn;
        }

        public PaymentOperationResult setRrn(String rrn) {
            this.rrn = rrn;
            return this;
        }
    }

    void setListener(ReaderListener listener);

    void start();

    void stop();

    boolean isConnected();

    boolean setSettings(ISettings settings);

    ISettings getSettings();

    void setTransactionData(String posID, int ern, String transactionID, BigDecimal amount, String currency, String description);

    PaymentOperationResult sale();

    PaymentOperationResult void_();

    PaymentOperationResult refund();

    Result settlement(String posID);
}
