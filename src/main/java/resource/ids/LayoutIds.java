package resource.ids;

/**
 * Holds a generated layout resource id; the value is assigned once in the static block.
 */
public final class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2130969211;
    }
}
