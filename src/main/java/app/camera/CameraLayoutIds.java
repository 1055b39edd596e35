/*
 * Exposes the camera screen's layout id, which the preview fragment inflates.
 */
package app.camera;

public final class CameraLayoutIds {

    public static final int cameraLayoutId = R.layout.activity_camera;
}
