/*
 * A capture outcome assembled by its builder. setError and setImage fill one shared instance, and
 * build returns that same instance, so setter calls made after build still change it. Fields left
 * unset stay null.
 */
package response;

import errors.CaptureError;

import image.LiveFaceImage;

/**
 * Outcome of a face capture: the captured image, or the error that ended it.
 */
public class CaptureResult {
    private CaptureError error;
    private LiveFaceImage image;

    public CaptureError getError() {
        return error;
    }

    public LiveFaceImage getImage() {
        return image;
    }

    public static class Builder {
        private final CaptureResult result = new CaptureResult();

        public Builder setError(CaptureError error) {
            result.error = error;
            return this;
        }

        public Builder setImage(LiveFaceImage image) {
            result.image = image;
            return this;
        }

        public CaptureResult build() {
            return result;
        }
    }
}
