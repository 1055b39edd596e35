/*
 * Holds one side of a face match, filled through the nested Builder, whose setImage writes all
 * four fields in one call. The getters hand back the stored references as they are.
 */
package results;

import images.InputImage;

/**
 * One side of a face match: the image, the face's index in it and its detection, if any.
 */
public class ComparedFace {
    private int imageIndex;
    private InputImage image;
    private int faceIndex;
    private FaceResult face;

    public int getImageIndex() {
        return imageIndex;
    }

    public InputImage getImage() {
        return image;
    }

    public int getFaceIndex() {
        return faceIndex;
    }

    public FaceResult getFace() {
        return face;
    }

    public static class Builder {
        /**
         * The builder creates its one instance up front, and build returns that same object.
         * Calling setImage after build therefore changes a result already handed out.
         */
        private final ComparedFace compared = new ComparedFace();

        public Builder setImage(int imageIndex, InputImage image, int faceIndex, FaceResult face) {
            compared.imageIndex = imageIndex;
            compared.image = image;
            compared.faceIndex = faceIndex;
            compared.face = face;
            return this;
        }

        public ComparedFace build() {
            return compared;
        }
    }
}
