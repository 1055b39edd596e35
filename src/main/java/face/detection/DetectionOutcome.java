package face.detection;

/**
 * Outcome of a request: the response text, an optional LivenessException and the HTTP status code.
 */
final class DetectionOutcome {
    final LivenessException error;
    final String message;
    final int statusCode;

    DetectionOutcome(String message, LivenessException livenessException, int statusCode) {
        this.message = message;
        error = livenessException;
        this.statusCode = statusCode;
    }

    // the given message is not kept by this constructor
    DetectionOutcome(String message, LivenessException livenessException) {
        // Keeps only the exception; message is null and statusCode 0.
        this.message = null;
        this.error = livenessException;
        this.statusCode = 0;
    }
}
