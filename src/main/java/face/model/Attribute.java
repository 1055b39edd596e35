package face.model;

/**
 * A face attribute as the face service names it.
 */
public interface Attribute {
    /**
     * Implementations return the exact service spelling, e.g. "BlurLevel".
     */
    String getName();
}
