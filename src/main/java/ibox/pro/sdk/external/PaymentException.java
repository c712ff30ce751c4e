/*
 * A checked exception carrying a message and, optionally, the cause it wraps.
 */
package ibox.pro.sdk.external;

public class PaymentException extends Exception {

    public PaymentException(String message) {
        super(message);
    }

    public PaymentException(String message, Throwable cause) {
        super(message, cause);
    }
}
