/*
 * Reasons a capture request can fail, from a missing context to camera trouble.
 */
package codes;

public enum CaptureErrorCode {
    CONTEXT_IS_NULL,
    NOT_INITIALIZED,
    IN_PROGRESS_ALREADY,
    CANCEL,
    TIMEOUT,
    CAMERA_NO_PERMISSION,
    CAMERA_NOT_AVAILABLE
}
