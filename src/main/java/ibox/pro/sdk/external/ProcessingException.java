/*
 * Checked exception for processing failures: the two-argument constructor appends the code to the
 * message, so ("Declined", 5) gives "Declined(5)", while the message-only one leaves the code at
 * -1.
 */
package ibox.pro.sdk.external;

import java.util.Locale;

public class ProcessingException extends Exception {

    private int errorCode = -1;

    public ProcessingException(int errorCode, String message) {
        super(String.format(Locale.ENGLISH, "%s(%d)", message, errorCode));
        this.errorCode = errorCode;
    }

    public ProcessingException(String message) {
        super(message);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
