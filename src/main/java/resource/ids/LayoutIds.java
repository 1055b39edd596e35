package resource.ids;

/**
 * Holds generated layout resource ids; layoutId is assigned once in the static block, the others
 * come from R.
 */
public final class LayoutIds {
    public static final int layoutId;

    public static final int faceCaptureActivity = app.camera.R.layout.face_capture_activity;
    public static final int defaultFaceUi = app.camera.R.layout.default_face_ui;
    public static final int progress = app.camera.R.layout.progress;
    public static final int result = app.camera.R.layout.result;

    static {
        layoutId = 2130969211;
    }
}
