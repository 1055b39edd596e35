package app.camera;

/**
 * What the camera fragment reports to its host activity.
 */
public interface CameraEventListener {
    /**
     * Raw preview frame data, passed on as received.
     */
    void onFrame(byte[] data);

    /**
     * Called once the preview runs; false when the camera could not be opened.
     */
    void onCaptureStateChanged(boolean available);
}
