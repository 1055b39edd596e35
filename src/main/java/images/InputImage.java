package images;

import android.graphics.Bitmap;
import android.util.Base64;

import face.detection.ImageUtils;

import model.LivenessMode;

/**
 * An image for face matching; with detectAll every face in it is detected, otherwise only the
 * most prominent one.
 */
public class InputImage {
    private final Bitmap bitmap;
    private final LivenessMode type;
    private final boolean detectAll;

    public InputImage(Bitmap bitmap, LivenessMode type) {
        // Only the most prominent face is detected unless detectAll is set.
        this(bitmap, type, false);
    }

    public InputImage(Bitmap bitmap, LivenessMode type, boolean detectAll) {
        this.bitmap = bitmap;
        this.type = type;
        this.detectAll = detectAll;
    }

    public LivenessMode getType() {
        return type;
    }

    public boolean isDetectAll() {
        return detectAll;
    }

    /**
     * The image as base64 JPEG, on one line.
     */
    public String getData() {
        // Compresses and encodes anew on every call, so keep the result when it is needed more
        // than once.
        return Base64.encodeToString(ImageUtils.compressToJpeg(bitmap), Base64.NO_WRAP);
    }
}
