package app.camera;

import video.VideoEncoder;

/**
 * Camera host: counts the preview frames and records them into the video while recording is on.
 */
public abstract class BaseActivity extends FinishAwareActivity {
    protected CameraPreviewFragment cameraFragment;
    protected int resultCode;
    protected int frameCounter;
    /**
     * A new video can be started; cleared when a session's frame state is reset.
     */
    protected boolean videoEncoderReady = true;
    protected VideoEncoder videoEncoder;
    /**
     * Whether startRecording records at all.
     */
    protected boolean recordLiveness = true;
    private boolean recording;

    /**
     * Every frame is counted, recording or not; frames reach the encoder only between
     * startRecording and stopCapture, and only while an encoder is set.
     */
    protected void handleFrame(byte[] data) {
        frameCounter++;
        if (recording && videoEncoder != null) {
            videoEncoder.addFrame(data, cameraFragment.getPreviewWidth(), cameraFragment.getPreviewHeight());
        }
    }

    protected void startRecording() {
        // With recordLiveness false this leaves recording off, so frames are still counted but
        // never encoded.
        recording = recordLiveness;
    }

    /**
     * Stops recording; the encoder then finishes the video and reports it.
     */
    protected void stopCapture() {
        // Cleared before the encoder stops, so handleFrame passes no further frames to an encoder
        // that is finishing.
        recording = false;
        if (videoEncoder != null) {
            videoEncoder.stopEncoding();
        }
    }

    /**
     * Ends the capture side of the screen and sets its result; the screen itself finishes when
     * its result has been reported.
     */
    protected void closeActivity() {
        // Capture stops before the result is set.
        stopCapture();
        setResult(resultCode);
    }
}
