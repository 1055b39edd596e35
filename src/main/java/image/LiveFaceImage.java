/*
 * Immutable pairing of a bitmap with its liveness mode, which tells where the image came from;
 * both values are stored as given.
 */
package image;

import android.graphics.Bitmap;

import model.LivenessMode;

/**
 * A face image and where it comes from.
 */
public class LiveFaceImage {
    private final LivenessMode mode;
    private final Bitmap bitmap;

    public LiveFaceImage(LivenessMode mode, Bitmap bitmap) {
        this.mode = mode;
        this.bitmap = bitmap;
    }

    public LivenessMode getMode() {
        return mode;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
