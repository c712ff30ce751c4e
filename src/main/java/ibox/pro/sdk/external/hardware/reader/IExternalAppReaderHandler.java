package ibox.pro.sdk.external.hardware.reader;

import ibox.pro.sdk.external.AttachCardContext;
import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.ReversePaymentContext;

/**
 * A reader that is another app: each operation starts that app and waits for its answer.
 */
public interface IExternalAppReaderHandler {

    /**
     * resultTranID is the ID the other app reports for the operation it ran.
     */
    class PaymentOperationResult extends ITtkReaderHandler.Result {
        private String resultTranID;

        public String getResultTranID() {
            return resultTranID;
        }

        public PaymentOperationResult setResultTranID(String resultTranID) {
            this.resultTranID = resultTranID;
            return this;
        }
    }

    void setListener(ReaderListener listener);

    void start();

    void stop();

    boolean isConnected();

    boolean setSettings(ISettings settings);

    ISettings getSettings();

    PaymentOperationResult sale(PaymentContext paymentContext);

    PaymentOperationResult void_(ReversePaymentContext reversePaymentContext);

    PaymentOperationResult refund(ReversePaymentContext reversePaymentContext);

    PaymentOperationResult createLinkedCard(AttachCardContext attachCardContext);
}
