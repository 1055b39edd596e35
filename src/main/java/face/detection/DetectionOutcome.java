package face.detection;

/**
 * Outcome of a detection step: a message, an optional LivenessException and an error code.
 */
final class DetectionOutcome {
    final LivenessException error;
    final String message;
    final int errorCode;

    DetectionOutcome(String message, LivenessException livenessException, int errorCode) {
        this.message = message;
        error = livenessException;
        this.errorCode = errorCode;
    }

    // the given message is not kept by this constructor
    DetectionOutcome(String message, LivenessException livenessException) {
        // Keeps only the exception; message is null and errorCode 0.
        this.message = null;
        this.error = livenessException;
        this.errorCode = 0;
    }
}
