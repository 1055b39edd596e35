package errors;

import status.LivenessError;

/**
 * Why a liveness check failed. When the face service gave the verdict, its ServerException is
 * the cause.
 */
public class CaptureFailure extends Exception {
    private final LivenessError error;

    public CaptureFailure(LivenessError error) {
        // Without a message, the error's name is used.
        this(error, error.name());
    }

    public CaptureFailure(LivenessError error, String message) {
        super(message);
        this.error = error;
    }

    public LivenessError getError() {
        return error;
    }

    public ServerException getServerException() {
        // Null when there is no cause or the cause is a different exception.
        return getCause() instanceof ServerException ? (ServerException) getCause() : null;
    }
}
