package resource.ids;

/**
 * Generated dimension resource ids; the first three are assigned once in the static block, the
 * others come from R.
 */
public final class DimenIds {
    public static final int firstDimenId;
    public static final int secondDimenId;
    public static final int thirdDimenId;

    public static final int ovalTopOffset = app.camera.R.dimen.oval_top_offset;
    public static final int paddingInner = app.camera.R.dimen.padding_inner;
    public static final int paddingOuter = app.camera.R.dimen.padding_outer;
    public static final int paddingStroke = app.camera.R.dimen.padding_stroke;

    static {
        firstDimenId = 2131165342;
        secondDimenId = 2131165343;
        thirdDimenId = 2131165344;
    }
}
