/*
 * Checked exception tagged with a processing error code; when no explicit message is given, the
 * code's constant name becomes the message.
 */
package errors;

import codes.ProcessingErrorCode;

public class ProcessingError extends Exception {
    private final ProcessingErrorCode errorCode;

    public ProcessingError(ProcessingErrorCode errorCode) {
        this(errorCode, errorCode.name());
    }

    public ProcessingError(ProcessingErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ProcessingErrorCode getErrorCode() {
        return errorCode;
    }
}
