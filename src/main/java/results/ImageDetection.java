/*
 * Collects the faces found in one image of a matching request, or the error code for that image.
 * The nested Builder fixes the image and its index at creation, then adds faces one by one or sets
 * an error.
 */
package results;

import java.util.ArrayList;
import java.util.List;

import codes.ProcessingErrorCode;

import images.InputImage;

/**
 * The faces found in one image of a matching request, or why none were.
 */
public class ImageDetection {
    private final int imageIndex;
    private final InputImage image;
    /**
     * The list is created with the object, so getFaces never returns null. An image with no faces
     * gives an empty list.
     */
    private final List<FaceResult> faces = new ArrayList<>();
    /**
     * Stays null unless the builder's setError is called.
     */
    private ProcessingErrorCode error;

    /**
     * Private, so instances come only from the Builder, which supplies the index and image once.
     */
    private ImageDetection(int imageIndex, InputImage image) {
        this.imageIndex = imageIndex;
        this.image = image;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public InputImage getImage() {
        return image;
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in this detection.
     */
    public List<FaceResult> getFaces() {
        return faces;
    }

    public ProcessingErrorCode getError() {
        return error;
    }

    public static class Builder {
        private final ImageDetection detection;

        public Builder(int imageIndex, InputImage image) {
            detection = new ImageDetection(imageIndex, image);
        }

        public Builder setError(ProcessingErrorCode error) {
            detection.error = error;
            return this;
        }

        /**
         * Appends in call order, and duplicates are kept. The index of a face in getFaces follows
         * the order of these calls.
         */
        public Builder addFace(FaceResult face) {
            detection.faces.add(face);
            return this;
        }

        public ImageDetection build() {
            return detection;
        }
    }
}
