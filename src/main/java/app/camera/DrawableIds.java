package app.camera;

/**
 * Drawable resource ids gathered in one class.
 */
public final class DrawableIds {

    public static final int cameraBackgroundId = R.drawable.camera_background;

    public static final int cameraForegroundId = R.drawable.camera_foreground;
}
