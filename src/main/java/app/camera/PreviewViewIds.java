/*
 * Holds the id of the preview view, which the preview fragment looks up and casts to SurfaceView.
 */
package app.camera;

public final class PreviewViewIds {
    public static final int previewViewId = R.id.preview_view;
}
