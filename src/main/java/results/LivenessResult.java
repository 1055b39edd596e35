/*
 * Holds the outcome of a liveness check, filled through the nested Builder. setValues records the
 * verdict and then passes on to setData for the ids, failure and images. setError sets only the
 * failure.
 */
package results;

import android.graphics.Bitmap;

import errors.CaptureFailure;

import status.LivenessOutcome;

/**
 * Outcome of a liveness check: the service's verdict with the captured images and the session's
 * ids, or the failure that ended it.
 */
public class LivenessResult {
    private String sessionId;
    private String imageId;
    /**
     * Starts as UNKNOWN, and only setValues changes it. Results built with setData or setError
     * alone keep UNKNOWN.
     */
    private LivenessOutcome outcome = LivenessOutcome.UNKNOWN;
    private CaptureFailure failure;
    private Bitmap[] images;

    public String getSessionId() {
        return sessionId;
    }

    public String getImageId() {
        return imageId;
    }

    public LivenessOutcome getOutcome() {
        return outcome;
    }

    public CaptureFailure getFailure() {
        return failure;
    }

    public Bitmap[] getImages() {
        return images;
    }

    public static class Builder {
        private final LivenessResult result = new LivenessResult();

        /**
         * Takes imageId before sessionId, the reverse of setData. It swaps them back when it
         * delegates, so each id lands in its own field.
         */
        public Builder setValues(String imageId, String sessionId, LivenessOutcome outcome, CaptureFailure failure, Bitmap[] images) {
            result.outcome = outcome;
            return setData(sessionId, imageId, failure, images);
        }

        /**
         * Leaves the outcome as it was. The images array is stored as given.
         */
        public Builder setData(String sessionId, String imageId, CaptureFailure failure, Bitmap[] images) {
            result.sessionId = sessionId;
            result.imageId = imageId;
            result.failure = failure;
            result.images = images;
            return this;
        }

        /**
         * Touches only the failure, so ids and images keep any values set earlier on the same
         * builder.
         */
        public Builder setError(CaptureFailure failure) {
            result.failure = failure;
            return this;
        }

        public LivenessResult build() {
            return result;
        }
    }
}
