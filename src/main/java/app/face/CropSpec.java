package app.face;

import android.util.Size;

import face.model.AspectRatio;

/**
 * Face crop specification.
 */
public class CropSpec {

    /**
     * Aspect ratio of result image.
     */
    private final AspectRatio aspectRatio;

    /**
     * Image size.
     * Aspect ratio of requested size may be not the same as that of aspectRatio,
     * in this case requested size will be recalculated
     * to match provided aspectRatio.
     */
    private Size size;

    /**
     * JPEG compression quality, 0-100.
     */
    private Integer quality;

    /**
     * Enabled flag.
     */
    private Boolean enabled;

    /**
     * Constructor with aspect ratio only.
     *
     * @param aspectRatio Crop image aspect ratio.
     */
    public CropSpec(AspectRatio aspectRatio) {
        // Size, quality and enabled are left null with this constructor.
        this.aspectRatio = aspectRatio;
    }

    /**
     * Constructor with custom aspect ratio and size.
     * Size automatically adjusted to aspect ratio.
     *
     * @param aspectRatio Crop image aspect ratio.
     * @param size        Crop image size.
     */
    public CropSpec(AspectRatio aspectRatio, Size size) {
        this.aspectRatio = aspectRatio;
        // The stored size may differ from the one passed in; see fitSize.
        this.size = fitSize(aspectRatio, size);
    }

    /**
     * Constructor with custom aspect ratio and size.
     * Size automatically adjusted to aspect ratio.
     *
     * @param aspectRatio Crop image aspect ratio.
     * @param size        Crop image size.
     * @param quality     JPEG compression quality, 0-100.
     */
    public CropSpec(AspectRatio aspectRatio, Size size, Integer quality) {
        this.aspectRatio = aspectRatio;
        this.size = fitSize(aspectRatio, size);
        this.quality = quality;
    }

    /**
     * Constructor with full settings.
     *
     * @param aspectRatio Crop image aspect ratio.
     * @param size        Crop image size.
     * @param quality     JPEG compression quality, 0-100.
     * @param enabled     Enabled flag.
     */
    public CropSpec(AspectRatio aspectRatio, Size size, Integer quality, boolean enabled) {
        this.aspectRatio = aspectRatio;
        this.size = fitSize(aspectRatio, size);
        this.quality = quality;
        // Only this constructor sets enabled; the others leave it null.
        this.enabled = enabled;
    }

    /**
     * Returns the size unchanged if it already fits the ratio, null for a null size, and otherwise
     * a size whose height is the larger dimension.
     */
    private Size fitSize(AspectRatio aspectRatio, Size requestedSize) {

        if (matchesAspectRatio(aspectRatio, requestedSize)) {
            return requestedSize;
        }

        Size result = null;

        if (requestedSize != null) {
            // keep the larger dimension as height, at least 80
            int maxSize = Math.max(Math.max(requestedSize.getWidth(), requestedSize.getHeight()), 80);
            switch (aspectRatio) {
                case OUTPUT_IMAGE_CROP_ASPECT_RATIO_3X4:
                    // Integer division rounds the width down, so the ratio may not be exact.
                    result = new Size(maxSize * 3 / 4, maxSize);
                    break;

                case OUTPUT_IMAGE_CROP_ASPECT_RATIO_4X5:
                    result = new Size(maxSize * 4 / 5, maxSize);
                    break;

                case OUTPUT_IMAGE_CROP_ASPECT_RATIO_2X3:
                    result = new Size(maxSize * 2 / 3, maxSize);
                    break;

                case OUTPUT_IMAGE_CROP_ASPECT_RATIO_1X1:
                    result = new Size(maxSize, maxSize);
                    break;

                case OUTPUT_IMAGE_CROP_ASPECT_RATIO_7X9:
                    result = new Size(maxSize * 7 / 9, maxSize);
                    break;

                default:
                    // A ratio not listed here keeps the requested size.
                    result = requestedSize;
                    break;
            }
        }

        return result;
    }

    /**
     * Exact float comparison; a size counts as matching only if its ratio gives exactly the same
     * float value.
     */
    private static boolean matchesAspectRatio(AspectRatio aspectRatio, Size size) {

        if (size == null) {
            return false;
        }

        switch (aspectRatio) {
            case OUTPUT_IMAGE_CROP_ASPECT_RATIO_3X4:
                return (float) size.getWidth() / size.getHeight() == 0.75f;

            case OUTPUT_IMAGE_CROP_ASPECT_RATIO_4X5:
                return (float) size.getWidth() / size.getHeight() == 0.8f;

            case OUTPUT_IMAGE_CROP_ASPECT_RATIO_2X3:
                return (float) size.getWidth() / size.getHeight() == 0.6666667f;

            case OUTPUT_IMAGE_CROP_ASPECT_RATIO_1X1:
                // Compared as whole numbers, so 1:1 needs no float equality.
                return size.getWidth() == size.getHeight();

            case OUTPUT_IMAGE_CROP_ASPECT_RATIO_7X9:
                return (float) size.getWidth() / size.getHeight() == 0.7777778f;

            default:
                return false;
        }
    }

    public Integer getQuality() {
        return quality;
    }

    public Size getSize() {
        return size;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public Boolean getEnabled() {
        return enabled;
    }
}
