/*
 * Abstract camera fragment that holds the state shared by camera back ends: the desired and chosen
 * sizes, zoom data, lens angles and lifecycle flags. Subclasses supply opening, closing, torch
 * control, the layout id and the image format. This class calls openCamera from onResume and
 * releaseCamera, which ends in closeCamera, from onPause, so a camera is held only while the
 * fragment is resumed. The host activity must implement CameraEventListener, because onAttach
 * casts it and deliverFrame forwards frames to it. setPreviewSize and setSelectionStrategy should
 * be called before openCamera, since the preview fragment reads them while picking sizes.
 */
package app.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.util.ZoomCalculator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public abstract class CameraBaseFragment extends Fragment {
    protected float horizontalViewAngle;
    protected float verticalViewAngle;
    protected float focalLength;
    protected boolean zoomSupported;
    protected int cameraOrientation;
    protected View previewView;
    protected CameraEventListener callback;
    protected boolean previewRunning;
    protected boolean cameraOpened;
    protected boolean framesPaused;
    protected boolean flashAvailable;
    protected boolean fpsRangeEnabled;
    protected boolean autoFocusSupported;
    /**
     * Desired preview size, default 1920x1080; the preview fragment looks for supported sizes with
     * exactly this aspect ratio and size.
     */
    protected int previewWidth = 1920;
    protected int previewHeight = 1080;
    protected int zoom = 0;
    protected int maxZoom = 0;
    /**
     * Requested zoom factor; at or below 1, computeZoomIndex returns index 0 without consulting
     * ZoomCalculator.
     */
    protected float zoomRequest = 1f;
    protected List<Integer> zoomRatios = new ArrayList<Integer>();
    /**
     * Guards the listener and framesPaused while onAttach sets them.
     */
    protected final Object lock = new Object();
    /**
     * Bound to the main looper; releaseCamera drops everything queued on it before the camera
     * closes.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 asks for no particular camera, and the preview fragment then picks the first back-facing
     * one.
     */
    protected int cameraId = -1;
    protected int frameCount = 0;
    protected boolean firstFrame = true;
    protected boolean autoFocusMoving;
    // 1 largest, 2 smallest, 3 first at or above desired, 4 last at or below desired
    protected int selectionStrategy = 1;
    protected int surfaceWidth;
    protected int surfaceHeight;
    protected boolean aspectMatched;
    protected boolean previewPaused;
    private boolean torchRequested;
    protected int cameraFacing;

    /**
     * Uses the looper of the thread that builds the fragment; cancelPending removes
     * pendingRunnable from this handler.
     */
    protected final Handler uiHandler = new Handler();
    protected Runnable pendingRunnable;

    public abstract boolean isTorchOn();

    public abstract  void setTorch(boolean enabled);

    protected abstract void openCamera();

    protected abstract void closeCamera();

    public void setFpsRangeEnabled(boolean fpsRangeEnabled) {
        this.fpsRangeEnabled = fpsRangeEnabled;
    }

    /**
     * Non-positive arguments are ignored, so setPreviewSize(0, 720) keeps the current width and
     * changes only the height.
     */
    public final void setPreviewSize(int width, int height) {
        if (width > 0) {
            previewWidth = width;
        }

        if (height > 0) {
            previewHeight = height;
        }
    }

    public void setSelectionStrategy(int strategy) {
        selectionStrategy = strategy;
    }

    public abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Nulling the field after removal makes a second call a no-op.
     */
    protected void cancelPending() {
        if (pendingRunnable == null) {
            return;
        }
        uiHandler.removeCallbacks(pendingRunnable);
        pendingRunnable = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        synchronized (lock) {
            // The cast throws ClassCastException if the host activity does not implement
            // CameraEventListener.
            callback = (CameraEventListener) getActivity();
            framesPaused = false;
        }
    }

    /**
     * Returns 0 (no zoom) when no zoom is requested, when the calculated index is at most 1, or
     * when the device reported no zoom ratios; otherwise the index capped at maxZoom, so a
     * calculated 12 with maxZoom 10 yields 10.
     */
    protected int computeZoomIndex() {
        if (zoomRequest <= 1f) {
            return 0;
        }

        int desiredZoom = ZoomCalculator.calculate(this, zoomRequest);
        if (desiredZoom <= 1f || (zoomRatios == null || zoomRatios.size() == 0)) {
            return 0;
        }

        return Math.min(desiredZoom, getMaxZoom());
    }

    /**
     * Shrinks one side of the desired box so that it matches the source aspect, then writes the
     * size to the view's layout params and caches it in surfaceWidth and surfaceHeight. Example:
     * desired 1080x2340 and source 1920x1080 give ratios 2.17 and 1.78; since 2340 >= 1080*1.78,
     * the height becomes 1920, and in portrait the view is sized 1080x1920.
     */
    protected void fitViewToAspect(View targetView, int desiredWidth, int desiredHeight, int sourceWidth, int sourceHeight) {
        double sourceRatio = sourceWidth / (double) sourceHeight;
        double desiredRatio = desiredHeight / (double) desiredWidth;

        // A difference of 0.1 or less counts as a match: the desired size is kept, and this method
        // only ever sets aspectMatched to true.
        if (Math.abs(sourceRatio - desiredRatio) > 0.1) {
            if (desiredHeight >= (desiredWidth * sourceRatio)) {
                desiredHeight = (int) (desiredWidth * sourceRatio);
            } else {
                desiredWidth = (int) (desiredHeight / sourceRatio);
            }
        } else {
            aspectMatched = true;
        }

        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        int orientation = getResources().getConfiguration().orientation;

        // In landscape the sides are swapped, so the same computed box is laid out rotated.
        params.width = orientation == Configuration.ORIENTATION_PORTRAIT ? desiredWidth : desiredHeight;
        surfaceWidth = params.width;
        params.height = orientation == Configuration.ORIENTATION_PORTRAIT ? desiredHeight : desiredWidth;
        surfaceHeight = params.height;

        targetView.setLayoutParams(params);
    }

    /**
     * In the preview fragment, releaseCamera clears cameraOpened through closeCamera, so
     * openCamera does not return early for the new id. The per-session flags are reset afterwards,
     * so the new camera starts unpaused and waiting for its first frame.
     */
    public final void switchCamera(int newCameraId) {
        releaseCamera();
        cameraId = newCameraId;
        openCamera();
        previewPaused = false;
        autoFocusMoving = false;
        firstFrame = true;
    }

    public final boolean canUseTorch() {
        return flashAvailable || torchRequested;
    }

    public final ByteBuffer wrapBuffer(byte[] data) {
        return ByteBuffer.wrap(data);
    }

    public final int getCameraFacing() {
        return cameraFacing;
    }

    public final int getCameraOrientation() {
        return cameraOrientation;
    }

    public abstract int getImageFormat();

    public float getFocalLength() {
        return focalLength;
    }

    public float getHorizontalViewAngle() {
        return horizontalViewAngle;
    }

    public final int getMaxZoom() {
        return maxZoom;
    }

    /**
     * Returns 0 until a preview view exists; after that, the height last set by fitViewToAspect.
     */
    public final int getSurfaceHeight() {
        return previewView == null ? 0 : surfaceHeight;
    }

    public final int getSurfaceWidth() {
        return previewView == null ? 0 : surfaceWidth;
    }

    public abstract int getPreviewHeight();

    public abstract int getPreviewWidth();

    public final List<Integer> getZoomRatios() {
        return zoomRatios;
    }

    public final boolean isZoomSupported() {
        return zoomSupported;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so fields such as cameraId
        // and the chosen sizes survive rotation.
        setRetainInstance(true);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is missing, which selects camera 0 rather than
            // the -1 default.
            cameraId = getArguments().getInt("cameraID");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the listener stops deliverFrame from forwarding any later frames.
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause and reopening in onResume means the camera is held only while the
        // fragment is visible and resumed.
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera();
    }

    protected void releaseCamera() {
        // Cleared first so that nothing already queued runs against a camera that is being closed.
        mainHandler.removeCallbacksAndMessages(null);

        previewRunning = false;
        setTorch(false);
        closeCamera();
        cancelPending();
    }

    protected ByteBuffer createBuffer(int width, int height) {
        // Size in bytes is width*height*bitsPerPixel/8; for NV21 (12 bits) at 1920x1080 that is
        // 3,110,400 bytes.
        return ByteBuffer.wrap(new byte[width * height * ImageFormat.getBitsPerPixel(getImageFormat()) / 8]);
    }

    protected void deliverFrame(byte[] data) {
        // A frame reaches the listener only when a listener is attached, the preview is running
        // and frames are not paused; otherwise it is silently dropped.
        if (callback != null && previewRunning && !framesPaused) {
            callback.onFrame(data);
        }
    }
}
