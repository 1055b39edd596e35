package face.detection;

/**
 * A detector that reports whether it is paused between frames.
 */
interface FaceDetector {
    boolean isPaused();
}
