/*
 * Chooses the operation class for a given context. The overload is picked at compile time from the
 * argument's declared type. Only the PaymentContext overload also checks the runtime type: it
 * sends a RegularPaymentContext to ScheduleOperation and any other context to PaymentOperation.
 */
package ibox.pro.sdk.external;

class OperationFactory {

    static AbstractOperation getOperation(SessionData sessionData, PaymentContext paymentContext) {
        // The cast binds the call to the RegularPaymentContext overload instead of recursing into
        // this one.
        return paymentContext instanceof RegularPaymentContext
                ? getOperation(sessionData, (RegularPaymentContext)paymentContext)
                : new PaymentOperation(sessionData, paymentContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, RegularPaymentContext regularPaymentContext) {
        return new ScheduleOperation(sessionData, regularPaymentContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, ReversePaymentContext reversePaymentContext) {
        return new ReverseOperation(sessionData, reversePaymentContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, AttachCardContext attachCardContext) {
        return new AttachCardOperation(sessionData, attachCardContext);
    }

    static AbstractOperation getOperation(SessionData sessionData, BalanceInquiryContext balanceInquiryContext) {
        return new BalanceOperation(sessionData, balanceInquiryContext);
    }
}
