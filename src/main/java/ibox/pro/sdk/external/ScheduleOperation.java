/*
 * Sets up a recurring payment described by a RegularPaymentContext. requestSteps asks the server
 * for the schedule steps the settings produce, the caller then records confirmation with
 * setStepsConfirmed, and submit sends the schedule together with the card input collected by the
 * base operation. isPrepared reports readiness once steps are confirmed or the context is managed.
 * Amount, description and receipt data for the server come from the context rather than from the
 * overridden getters.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import ibox.pro.sdk.external.entities.APIPaymentActionResult;

import java.io.Serializable;

class ScheduleOperation extends AbstractOperation {
    private RegularPaymentContext regPaymentContext;
    /**
     * Changes only through setStepsConfirmed; requestSteps does not set it.
     */
    private boolean stepsConfirmed;

    ScheduleOperation(SessionData sessionData, RegularPaymentContext regPaymentContext) {
        super(sessionData);
        this.regPaymentContext = regPaymentContext;
    }

    RegularPaymentContext getContext() {
        return regPaymentContext;
    }

    @Override
    double getAmount() {
        // A constant 1.0 is reported to the base operation whatever the context amount is. submit
        // sends the context's real amount separately.
        return 1.0d;
    }

    @Override
    PaymentController.Currency getCurrency() {
        return regPaymentContext.getCurrency();
    }

    @Override
    int getERN() {
        return 0;
    }

    @Override
    String getDescription() {
        return null;
    }

    APIClient.APIScheduleStepResult requestSteps(Context context) {
        // Sends the schedule fields in the same order as submit, but without input type, reader
        // data, receipt or product details.
        return APIClient.Schedule.Step.get(context,
                getSessionData(),
                regPaymentContext.getRepeatType(),
                regPaymentContext.getAmount(),
                regPaymentContext.getMonth(),
                regPaymentContext.getMonth(),
                regPaymentContext.getDay(),
                regPaymentContext.getHour(),
                regPaymentContext.getMinute(),
                regPaymentContext.getStartDate(),
                regPaymentContext.getEndDate(),
                regPaymentContext.getDayOfWeek(),
                regPaymentContext.getArbitraryDays(),
                regPaymentContext.getRepeatCount(),
                regPaymentContext.getEndType()
        );
    }

    boolean isStepsConfirmed() {
        return stepsConfirmed;
    }

    void setStepsConfirmed(boolean stepsConfirmed) {
        this.stepsConfirmed = stepsConfirmed;
    }

    boolean isPrepared() {
        // A managed context counts as prepared even when steps were never confirmed.
        return isStepsConfirmed() || regPaymentContext.isManaged();
    }

    @Override
    String getAcquirerCode() {
        return regPaymentContext.getAcquirerCode();
    }

    @Override
    APIPaymentActionResult submit(Context context) {
        // Input type, reader type and reader data come from the base operation; every other value
        // comes from the context.
        return APIClient.Schedule.submit(context,
                getSessionData(),
                regPaymentContext.getAmount(),
                regPaymentContext.getDescription(),
                getInputType(),
                getReaderTypeString(),
                getReaderData(),
                regPaymentContext.getReceiptEmail(),
                regPaymentContext.getReceiptPhone(),
                regPaymentContext.getImagePath(),
                regPaymentContext.getRepeatType(),
                regPaymentContext.getMonth(),
                regPaymentContext.getMonth(),
                regPaymentContext.getDay(),
                regPaymentContext.getHour(),
                regPaymentContext.getMinute(),
                regPaymentContext.getStartDate(),
                regPaymentContext.getEndDate(),
                regPaymentContext.getDayOfWeek(),
                regPaymentContext.getArbitraryDays(),
                regPaymentContext.getRepeatCount(),
                regPaymentContext.getEndType(),
                regPaymentContext.getPaymentProductCode(),
                regPaymentContext.getPaymentProductTextData(),
                regPaymentContext.getPaymentProductImageData(),
                regPaymentContext.getExtID());
    }

    @Override
    Serializable getOperationContext() {
        return regPaymentContext;
    }
}
