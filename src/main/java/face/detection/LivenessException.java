/*
 * Exception with an integer code and a nested exception kept in its own field, set after
 * construction through setNestedCause.
 */
package face.detection;

final class LivenessException extends Exception {
    private int code;
    private Exception cause;

    public LivenessException(int code) {
        this.code = code;
    }

    public LivenessException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Throwable's getCause is not affected, so callers must read getNestedCause.
     */
    public void setNestedCause(Exception cause) {
        this.cause = cause;
    }

    public Exception getNestedCause() {
        return cause;
    }
}
