/*
 * Uploads a recorded liveness video as an MP4 body on a new background thread. It then deletes the
 * file and, for session uploads, reports success to a capture listener. Builder supplies the base
 * URL, the optional video listener and the network listener that is passed to BaseRequest. Both
 * parse hooks return null, so a 200 or 400 reply with a JSON body yields no exception, and only
 * the status code decides success.
 */
package face.detection;

import util.FileUtils;
import logging.Logger;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;

import listeners.CaptureActivity;
import listeners.ResponseListener;

public class LivenessVideoUploader extends BaseRequest<Exception> {

    private final CaptureActivity videoListener;

    private LivenessVideoUploader(Builder builder) {
        super(builder.url, builder.networkListener);
        this.videoListener = builder.listener;
    }

    /**
     * Returns at once; the upload and the callback run on the new thread.
     */
    public void uploadLivenessVideo(File videoFile, int state, boolean sendId, String sessionId, String id, int tryId) {
        Logger.logInfo("Start uploading liveness video with flag state: " + state);
        new Thread(() -> uploadVideo(videoFile, state, sendId, sessionId, id, tryId)).start();
    }

    @Override
    protected Exception parseError(JSONObject json) {
        return null;
    }

    @Override
    protected LivenessException parseSuccess(JSONObject json) {
        return null;
    }

    private void uploadVideo(File videoFile, int state, boolean sendId, String sessionId, String id, int tryId) {
        // A missing file ends the upload silently: there is no request, no deletion and no
        // callback.
        if (!videoFile.exists())
            return;

        String stateParam;
        switch (state) {
            case 0:
                stateParam = "default";
                break;
            case 1:
                stateParam = "aborted";
                break;
            case 2:
                stateParam = "timeout";
                break;
            case 3:
                stateParam = "inactive";
                break;
            default:
                stateParam = "unknown";
        }

        // Example: state 2 with sendId false gives the tag "liveness_timeout"; with sendId true it
        // stays "timeout".
        if (!sendId) {
            stateParam = "liveness_" + stateParam;
        }
        // Without a session, the URL carries the tag, id and tryId as query parameters; with one,
        // the v2 video path carries the session as transactionId.
        String uploadUrl = (sessionId == null) ?
                String.format("%s%s?tag=%s&id=%s&try_id=%s", baseUrl, "/api/liveness", stateParam, id, tryId) :
                String.format("%s%s?transactionId=%s&tag=%s", baseUrl, "/api/v2/liveness/video", sessionId, stateParam);
        final DetectionOutcome requestResult = send(
                uploadUrl,
                Collections.singletonMap("Content-Type", "video/mp4"),
                FileUtils.readBytes(videoFile)
        );

        String errorDetails = requestResult.error != null ? requestResult.error.getMessage() : "null";
        Logger.logInfo(String.format("Liveness video has been uploaded, response: %s | error: %s", requestResult.message, errorDetails));

        // The file is deleted whatever the outcome, so a failed upload cannot be retried from it.
        videoFile.delete();
        Logger.logInfo("videoEncoderCompletion is null: " + (videoListener == null));

        // Only session uploads notify the listener. Success means a 2xx status, and a connection
        // failure leaves statusCode at 0, so it reports false.
        if (videoListener != null && sessionId != null) {
            Logger.logInfo("send IVideoEncoderCompletion callback");
            boolean isSuccessful = (requestResult.statusCode >= 200 && requestResult.statusCode < 300);
            videoListener.onVideoUploaded(sessionId, isSuccessful);
        }
    }

    /**
     * Collects the constructor arguments; only url is required, and either listener may stay null.
     */
    public static class Builder {
        String url;
        CaptureActivity listener;
        ResponseListener networkListener;

        public Builder(String url) {
            this.url = url;
        }

        public Builder withVideoListener(CaptureActivity listener) {
            this.listener = listener;
            return this;
        }

        public Builder withNetworkListener(ResponseListener listener) {
            this.networkListener = listener;
            return this;
        }

        public LivenessVideoUploader build() {
            return new LivenessVideoUploader(this);
        }
    }
}
