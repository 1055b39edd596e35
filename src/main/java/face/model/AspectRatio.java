package face.model;

/**
 * Crop aspect ratios (width to height); the type is what the face service expects.
 */
public enum AspectRatio {
    /**
     * The service reads the number, not the ordinal; reordering the constants must keep each type.
     */
    OUTPUT_IMAGE_CROP_ASPECT_RATIO_3X4(0),
    OUTPUT_IMAGE_CROP_ASPECT_RATIO_4X5(1),
    OUTPUT_IMAGE_CROP_ASPECT_RATIO_2X3(2),
    OUTPUT_IMAGE_CROP_ASPECT_RATIO_1X1(3),
    OUTPUT_IMAGE_CROP_ASPECT_RATIO_7X9(4);

    private final int type;

    AspectRatio(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
