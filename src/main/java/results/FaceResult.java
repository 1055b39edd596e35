/*
 * Holds one detected face, built in two steps through the nested Builder. setFace fills the
 * detection data, and setThumbnail optionally adds the image.
 */
package results;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/**
 * One detected face: its landmarks, region and rotation, and its thumbnail when one was asked for.
 */
public class FaceResult {
    private int faceIndex;
    private Double rotationAngle;
    private List<Point> landmarks;
    private Rect roi;
    private Bitmap thumbnail;

    public int getFaceIndex() {
        return faceIndex;
    }

    public Double getRotationAngle() {
        return rotationAngle;
    }

    public List<Point> getLandmarks() {
        return landmarks;
    }

    public Rect getRoi() {
        return roi;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public static class Builder {
        /**
         * There is one instance per builder. build returns it without copying, so setters called
         * after build still change it.
         */
        private final FaceResult face = new FaceResult();

        /**
         * The rotation angle is a boxed Double and may be null. The landmark list is stored as
         * given, not copied.
         */
        public Builder setFace(int faceIndex, Double rotationAngle, List<Point> landmarks, Rect roi) {
            face.faceIndex = faceIndex;
            face.rotationAngle = rotationAngle;
            face.landmarks = landmarks;
            face.roi = roi;
            return this;
        }

        /**
         * When this is never called, the thumbnail stays null. That is how a detection without a
         * requested thumbnail looks.
         */
        public Builder setThumbnail(Bitmap thumbnail) {
            face.thumbnail = thumbnail;
            return this;
        }

        public FaceResult build() {
            return face;
        }
    }
}
