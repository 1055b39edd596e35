package resource.ids;

/**
 * Generated dimension resource ids, assigned once in the static block.
 */
public final class DimenIds {
    public static final int firstDimenId;
    public static final int secondDimenId;
    public static final int thirdDimenId;

    static {
        firstDimenId = 2131165342;
        secondDimenId = 2131165343;
        thirdDimenId = 2131165344;
    }
}
