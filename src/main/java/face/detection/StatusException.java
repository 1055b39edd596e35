package face.detection;

/**
 * A one-based error code from the face service, as ErrorCodes gives it.
 */
final class StatusException extends Exception {
    private final int code;

    StatusException(int code) {
        // The message is the code as text, e.g. "2".
        super(String.valueOf(code));
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
