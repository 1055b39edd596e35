/*
 * Checked exception tagged with a request error code; the one-argument constructor uses the code's
 * constant name as the message.
 */
package errors;

import codes.RequestErrorCode;

public class InputException extends Exception {
    private final RequestErrorCode errorCode;

    public InputException(RequestErrorCode errorCode) {
        this(errorCode, errorCode.name());
    }

    public InputException(RequestErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public RequestErrorCode getErrorCode() {
        return errorCode;
    }
}
