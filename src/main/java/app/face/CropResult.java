package app.face;

/**
 * Wrapper for crop result.
 */
public class CropResult {

    /**
     * Crop error code.
     */
    private Integer code;

    /**
     * Crop specification which was used.
     */
    private final CropSpec spec;

    /**
     * Constructor.
     *
     * @param spec Crop specification which was used.
     * @param code Crop error code.
     */
    public CropResult(CropSpec spec, int code) {
        this.spec = spec;
        this.code = code;
    }

    /**
     * Returns crop error code.
     */
    public Integer getCode() {
        return code;
    }

    /**
     * Returns crop specification which was used.
     */
    public CropSpec getSpec() {
        return spec;
    }
}
