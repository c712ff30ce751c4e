/*
 * Declares the callbacks through which PaymentController reports an operation's progress and asks
 * the app for decisions. Most methods are void notifications. The ones that return a value are
 * questions whose answer the controller acts on: an index into the offered applications, one of
 * the allowed input types, or a boolean about a schedule or a cancellation timeout. Because these
 * questions are asked synchronously, the operation waits until the implementation returns.
 */
package ibox.pro.sdk.external;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Results and questions of PaymentController. Results arrive on the main thread; onSelectApplication,
 * onSelectInputType, onConfirmSchedule, onScheduleCreationFailed and onCancellationTimeout are asked
 * synchronously from a worker thread and their answers steer the operation.
 */
public interface PaymentControllerListener {

    void onTransactionStarted(String transactionID);

    void onFinished(PaymentResultContext paymentResultContext);

    void onError(PaymentController.PaymentError error, String errorMessage);

    void onReaderEvent(PaymentController.ReaderEvent event, Map<String, String> params);

    int onSelectApplication(List<String> applications);

    PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> allowedInputTypes);

    /**
     * Each entry of steps pairs a date with an amount, and totalAmount is passed alongside; the
     * returned boolean is the app's answer to the proposed schedule.
     */
    boolean onConfirmSchedule(List<Map.Entry<Date, Double>> steps, double totalAmount);

    boolean onScheduleCreationFailed(PaymentController.PaymentError error, String errorMessage);

    boolean onCancellationTimeout();

    void onPinRequest();

    void onPinEntered();

    void onAutoConfigUpdate(double percent);

    void onAutoConfigFinished(boolean success, String config, boolean isDefault);

    void onBatteryState(double percent);

    void onSwitchedToCNP();

    void onSearchMifareCard(Hashtable<String, String> cardData);

    void onVerifyMifareCard(boolean flag);

    void onWriteMifareCard(boolean flag);

    void onReadMifareCard(Hashtable<String, String> cardData);

    void onOperateMifareCard(Hashtable<String, String> cardData);

    void onTransferMifareData(String data);

    void onFinishMifareCard(boolean flag);

    void onReturnPowerOnNFCResult(boolean result);

    void onReturnPowerOffNFCResult(boolean result);

    void onReturnNFCApduResult(boolean result, String apdu, int apduLen);
}
