package listeners;

/**
 * Told when a recorded capture video has been uploaded for a session.
 */
public interface CaptureActivity {
    /**
     * sessionId is the session whose video was uploaded; success tells whether it worked.
     */
    void onVideoUploaded(String sessionId, boolean success);
}
