/*
 * Collects drawable resource ids as constants, so other classes reference these images through one
 * class instead of through R directly.
 */
package app.camera;

public final class DrawableIds {

    public static final int cameraBackgroundId = R.drawable.camera_background;

    public static final int cameraForegroundId = R.drawable.camera_foreground;

    public static final int lowQualityIcon = R.drawable.low_quality_icon;

    public static final int faceIssueIcon = R.drawable.face_issue_icon;

    public static final int faceOverlay = R.drawable.face_overlay;

    public static final int lightThemeBackground = R.drawable.light_theme_background;

    public static final int darkThemeBackground = R.drawable.dark_theme_background;
}
