package app.face;

import face.model.AttributeCategory;
import face.model.FaceAttribute;

/**
 * Image analysis criterion: a face attribute together with
 * the value range it is expected to fit.
 */
public class Criterion {

    /**
     * Associated face attribute.
     */
    private final FaceAttribute attribute;
    /**
     * Attribute category.
     */
    private final AttributeCategory category;
    /**
     * Default face attribute range.
     */
    private final Range2 defaultRange;

    /**
     * Range set with withRange; the larger of the two values
     * is treated as max, the smaller as min.
     */
    private Range2 range;

    /**
     * Constructor.
     *
     * @param attribute    Attribute.
     * @param category     Category.
     * @param defaultRange Default value range.
     *                     A single value serves both as min and max.
     */
    protected Criterion(FaceAttribute attribute, AttributeCategory category, double... defaultRange) {
        // The default range is fixed at construction; a single value becomes both min and max.
        this.attribute = attribute;
        this.category = category;
        this.defaultRange = new Range2(defaultRange);
    }

    /**
     * Returns associated face attribute.
     */
    public FaceAttribute getAttribute() {
        return attribute;
    }

    /**
     * Returns specified value range.
     */
    public Range2 getRange() {
        // Null until withRange is called; callers fall back to getDefaultRange.
        return range;
    }

    /**
     * Returns default value range.
     */
    public Range2 getDefaultRange() {
        return defaultRange;
    }

    /**
     * Sets the range to specified values.
     *
     * @param min Min value.
     * @param max Max value.
     * @return Self.
     */
    public Criterion withRange(final double min, final double max) {
        // override params
        range = new Range2(min, max);
        // Returns itself so calls can chain right after a factory method; each call replaces the
        // range.
        return this;
    }
}
