/*
 * Exception that carries a capture error code; its message is the code's enum name.
 */
package errors;

import codes.CaptureErrorCode;

public class CaptureError extends Exception {
    private final CaptureErrorCode errorCode;

    public CaptureError(CaptureErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public CaptureErrorCode getErrorCode() {
        return errorCode;
    }
}
