/*
 * Drives a legacy android.hardware.Camera behind a SurfaceView. openCamera opens the requested or
 * first back-facing camera, picks preview and picture sizes, records lens and zoom data, and
 * registers this fragment as the surface holder callback. That registration makes surfaceChanged
 * run later and do the configuration: it sets focus, zoom, FPS and sizes, fits the view to the
 * preview aspect, queues four reusable NV21 buffers and starts preview. Each onPreviewFrame
 * forwards the frame, or takes a still when takingPicture is set, and then hands the buffer back
 * to the camera. closeCamera releases the camera, clears the buffer map and flags, and hides the
 * preview; previewView must be set by onViewCreated before openCamera runs.
 */
package app.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

import logging.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class CameraPreviewFragment extends CameraBaseFragment implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.AutoFocusMoveCallback {
    /**
     * Keyed by array identity, because byte[] uses identity equals and hashCode, so onPreviewFrame
     * can find the wrapper of the exact buffer the camera returns.
     */
    private final Map<byte[], ByteBuffer> wrappedBuffers = new HashMap<>();
    protected final Object cameraLock = new Object();
    private Camera camera;
    private boolean initialized = false;
    private boolean takingPicture = false;
    private boolean torchDirty = false;
    private boolean torchPending = false;
    private Camera.Size previewSize;
    private Camera.Size pictureSize;

    /**
     * Allocates one frame-sized buffer through createBuffer and records it in wrappedBuffers, so
     * every buffer given to the camera can be matched again when it comes back.
     */
    private byte[] createCallbackBuffer(Camera.Size size) {
        ByteBuffer buf = createBuffer(size.width, size.height);

        byte[] b = buf.array();
        //verify the bytes are valid
        if (!buf.hasArray() || (buf.array() != b)) {
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
        }

        //register the buffer
        wrappedBuffers.put(b, buf);

        return b;
    }

    /**
     * An id at or beyond the camera count is treated as -1, which scans for the first back-facing
     * camera. Example: cameras 0=front and 1=back give id 1; a single front camera 0 gives
     * fallback 0. cameraFacing is overwritten on each scan step, so it ends as the facing of the
     * chosen camera. Any exception from Camera.open is logged and null is returned.
     */
    private Camera openCameraById(int id) {
        int numberOfCameras = Camera.getNumberOfCameras();

        if (id >= numberOfCameras) {
            id = -1;
        }

        if (id == -1) {
            Logger.i("Number of cameras found:" + numberOfCameras);
            // without a back camera the last other camera is used
            int fallbackId = -1;
            int i = 0;
            for (; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                cameraFacing = info.facing;

                if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    break;
                }
                fallbackId = i;
            }
            id = i < numberOfCameras ? i : fallbackId;

            synchronized (cameraLock) {
                cameraId = id;
            }
        } else {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            synchronized (cameraLock) {
                cameraFacing = info.facing;
            }
        }

        Camera cam = null;
        try {
            cam = Camera.open(id);
        } catch (Exception e) {
            Logger.e(e);
        }
        return cam;
    }

    /**
     * Returns null both when no camera is open and when reading the parameters throws, so callers
     * only need a null check.
     */
    private Camera.Parameters getCameraParameters() {
        try {
            return camera != null ? camera.getParameters() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Prefers, among sizes whose aspect ratio exactly equals the preview's: 1920x1080 (unless
     * fallToPreview), then 640x480, then the first such size; with no match it falls back to the
     * largest size. The largest is replaced only when both sides grow, so 4000x3000 followed by
     * 4608x2592 keeps 4000x3000. The method also stores fallToPreview in takingPicture.
     */
    private Camera.Size chooseBestPictureSize(List<Camera.Size> sizes, Camera.Size previewSize, boolean fallToPreview) {
        Logger.i("Getting best suitable size for image capturing");
        takingPicture = fallToPreview;

        float previewAspectRatio = previewSize.width / (float) previewSize.height;

        ArrayList<Camera.Size> candidates = new ArrayList<Camera.Size>();

        Camera.Size bestPictureSize = null;
        Camera.Size highestPictureSize = null;

        Logger.i("List of available sizes: ");
        for (Camera.Size size : sizes) {
            Logger.i(size.width + " * " + size.height);
            if (highestPictureSize == null || (size.height >= highestPictureSize.height && size.width >= highestPictureSize.width)) {
                highestPictureSize = size;
            }

            float cropRatio = (float) size.width / size.height;
            // The ratios are compared as exact floats, so 1280x720 and 1920x1080 match each other
            // but a size that is only close to 16:9 does not.
            if (previewAspectRatio == cropRatio) {
                if (!fallToPreview && size.width == 1920 && size.height == 1080) {
                    bestPictureSize = size;
                    break;
                } else {
                    candidates.add(size);
                }
            }
        }

        // check if we can find what we want sizes
        if (bestPictureSize == null) {
            for (Camera.Size size : candidates) {
                if (bestPictureSize == null) {
                    bestPictureSize = size;
                } else if (size.width == 640 && size.height == 480) {
                    bestPictureSize = size;
                }
            }
        }

        //if none found choose the largest size
        if (bestPictureSize == null) {
            bestPictureSize = highestPictureSize;
        }

        return bestPictureSize;
    }

    /**
     * Keeps only sizes with exactly the desired aspect ratio and returns an exact size match at
     * once; otherwise it applies selectionStrategy in list order. Example for desired 1920x1080
     * with 1280x720 and 3840x2160 supported: strategy 1 gives 3840x2160, strategy 2 gives
     * 1280x720, and strategy 4 gives 1280x720. With no candidates at all, the first supported size
     * is returned.
     */
    private Camera.Size chooseBestPreviewSize(List<Camera.Size> sizes) {
        Logger.i("Getting best suitable size for video frames");
        float previewRatio = this.previewWidth / (float) this.previewHeight;
        List<Camera.Size> candidates = new ArrayList<Camera.Size>();

        Logger.i("List of available sizes: ");
        for (Camera.Size size : sizes) {
            Logger.i(size.width + "*" + size.height);
            //calculate the desired,available ratio
            float sizeRatio = size.width / (float) size.height;

            //skip comparison for different aspect ratios
            if (previewRatio != sizeRatio) {
                continue;
            }
            //keep the list of modes which match the aspect ratio
            candidates.add(size);

            //exact match of the desired size
            if (size.width == this.previewWidth && size.height == this.previewHeight) {
                return size;
            }
        }

        //store the best preview size.
        Camera.Size best = null;
        Camera.Size previous = null;

        //find best size among the modes with the desired aspect ratio
        for (Camera.Size size : candidates) {

            //selection criteria for preview modes
            if (best == null) {
                // The first candidate becomes best without any strategy test, so if strategy 3 or
                // 4 never returns, the first candidate is the result.
                best = size;
            } else {
                switch (selectionStrategy) {
                    case 1:
                        // largest
                        if (size.height >= best.height && size.width >= best.width) {
                            best = size;
                        }
                        break;
                    case 2:
                        // smallest
                        if (size.height <= best.height && size.width <= best.width) {
                            best = size;
                        }
                        break;
                    case 3:
                        // first one not smaller than desired
                        if ((size.width >= this.previewWidth) && (size.height >= this.previewHeight)) {
                            return size;
                        }
                        break;
                    case 4:
                        // last one not larger than desired
                        if ((size.width >= this.previewWidth) && (size.height >= this.previewHeight)) {
                            if ((previous.width <= this.previewWidth) && (previous.height <= this.previewHeight)) {
                                return previous;
                            }
                        }
                        break;
                    default:
                        break;

                }
            }
            previous = size;
        }

        return best == null ? sizes.get(0) : best;
    }

    /**
     * Removing this callback stops later surface events from reconfiguring the camera;
     * previewRunning is cleared so that frames are dropped.
     */
    private void hidePreview() {
        synchronized (cameraLock) {
            if (previewView != null) {
                SurfaceView view = (SurfaceView) previewView;
                view.getHolder().removeCallback(this);
                view.destroyDrawingCache();
                view.setVisibility(View.GONE);
                previewRunning = false;
            }
        }
    }

    /**
     * Supported ranges are in frames per second times 1000, so desired values are scaled up. The
     * first range inside [min*1000, max*1000] is chosen, so (30, 30) accepts only [30000, 30000].
     * The change lands only in params; the caller must still pass params to setParameters.
     */
    public static void applyFpsRange(Camera.Parameters params, int desiredMinFps, int desiredMaxFps) {
        List<int[]> supported = params.getSupportedPreviewFpsRange();
        Logger.i("Supported FPS ranges: " + formatFpsRanges(supported));
        if (supported != null && !supported.isEmpty()) {
            int[] suitable = null;
            for (int[] range : supported) {
                int minFps = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                int maxFps = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                if (minFps >= (desiredMinFps * 1000) && maxFps <= (desiredMaxFps * 1000)) {
                    suitable = range;
                    break;
                }
            }
            if (suitable == null) {
                Logger.i("No suitable FPS range?");
            } else {
                int[] currentFpsRange = new int[2];
                params.getPreviewFpsRange(currentFpsRange);
                if (!Arrays.equals(currentFpsRange, suitable)) {
                    Logger.i("Setting FPS range to " + Arrays.toString(suitable));
                    params.setPreviewFpsRange(suitable[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], suitable[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                } else {
                    Logger.i("FPS range already set to " + Arrays.toString(suitable));
                }
            }
        }
    }

    /**
     * Prefers continuous-picture focus over continuous-video; if neither is supported, the current
     * focus mode is left as it is.
     */
    private void setContinuousFocus(Camera.Parameters parameters) {
        if (parameters.getSupportedFocusModes() != null) {
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
    }

    /**
     * Does nothing when zoom is unsupported; otherwise it records the index in zoom and writes it
     * into params, which take effect only when the caller applies them.
     */
    private void applyZoom(Camera.Parameters params, int desiredZoom) {
        if (!zoomSupported) {
            return;
        }
        Logger.i("zoom was: " + zoom);
        zoom = desiredZoom;
        params.setZoom(zoom);
    }

    /**
     * Formats, for example, [[15000, 30000], [30000, 30000]]; a null or empty collection gives [].
     */
    private static String formatFpsRanges(Collection<int[]> fpsRanges) {
        if (fpsRanges == null || fpsRanges.isEmpty()) {
            return "[]";
        }

        StringBuilder out = new StringBuilder();
        out.append('[');
        final Iterator<int[]> iterator = fpsRanges.iterator();
        while (iterator.hasNext()) {
            out.append(Arrays.toString(iterator.next()));
            if (iterator.hasNext()) {
                out.append(", ");
            }
        }
        out.append(']');

        return out.toString();
    }

    /**
     * Combines the sensor orientation with the display rotation. Back camera: (orientation -
     * degrees + 360) % 360, so sensor 90 at rotation 90 gives 0. Front camera: the sum is negated
     * to undo the mirror, so sensor 270 at rotation 0 gives (360 - 270) % 360 = 90. Also caches
     * the sensor orientation in cameraOrientation.
     */
    int computeDisplayOrientation(Camera.CameraInfo info) {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        int rotation = wm != null ? wm.getDefaultDisplay().getRotation() : 0;
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }

        int result = 0;
        synchronized (cameraLock) {
            //cache the camera orientation
            cameraOrientation = info.orientation;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    @Override
    public void onAutoFocusMoving(boolean moving, Camera camera) {
        autoFocusMoving = moving;
    }

    /**
     * Buffers come from setPreviewCallbackWithBuffer, so each one must be handed back, or the
     * camera stops delivering frames once the queued buffers are used up.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!takingPicture) {
            deliverFrame(data);
        } else {
            // The third takePicture callback receives JPEG data, so in this mode the listener's
            // onFrame receives JPEG bytes rather than NV21.
            this.camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {

                    Logger.i("onPictureTaken");
                    // Preview stops after a still capture, so it is restarted before the listener
                    // is told.
                    CameraPreviewFragment.this.camera.startPreview();

                    if (callback != null) {
                        callback.onFrame(data);
                    }
                }
            });
        }

        //return the byte buffer to the camera
        ByteBuffer buf = wrappedBuffers.get(data);
        if (buf != null) {
            camera.addCallbackBuffer(buf.array());
        } else {
            camera.addCallbackBuffer(data);
        }
    }

    @Override
    public int getImageFormat() {
        return ImageFormat.NV21;
    }

    @Override
    public int getLayoutId() {
        return CameraLayoutIds.cameraLayoutId;
    }

    @Override
    public int getPreviewHeight() {
        return previewSize == null ? 0 : previewSize.height;
    }

    @Override
    public int getPreviewWidth() {
        return previewSize == null ? 0 : previewSize.width;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view with this id must be a SurfaceView, because hidePreview and openCamera cast it.
        previewView = view.findViewById(PreviewViewIds.previewViewId);
    }

    @Override
    public void setTorch(boolean enabled) {
        // Torch changes apply only to an open camera whose preview is running; otherwise the call
        // is ignored.
        if (!canUseTorch() || camera == null || !previewRunning) {
            return;
        }

        try {
            Camera.Parameters params = getCameraParameters();
            if (params == null) {
                return;
            }

            params.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            synchronized (cameraLock) {
                camera.setParameters(params);
                torchDirty = true;
                torchPending = true;
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Logger.i("surfaceChanged");
        if (surfaceHolder.getSurface() == null) {
            return;
        }

        if (previewRunning) {
            return;
        }

        try {
            Camera.Parameters params = getCameraParameters();
            if (params == null) {
                return;
            }

            setContinuousFocus(params);

            //set the camera preview format
            params.setPreviewFormat(ImageFormat.NV21);

            applyZoom(params, computeZoomIndex());
            // Reads the zoom back from params, so zoom holds what params now carry even when
            // applyZoom did nothing.
            zoom = params.getZoom();

            if (fpsRangeEnabled) {
                applyFpsRange(params, 30, 30);
            }

            int orientation = getResources().getConfiguration().orientation;
            int displayWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int displayHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            int minSide = Math.min(displayWidth, displayHeight);
            int maxSide = Math.max(displayWidth, displayHeight);
            // The surface size is raised to at least the display size. Example: on a 1080x2340
            // display, a 1080x1800 surface becomes 1080x2340.
            if (width < minSide) {
                width = minSide;
            }

            if (height < maxSide) {
                height = maxSide;
            }

            // In landscape the two sides are swapped.
            int tmpWidth = orientation == Configuration.ORIENTATION_PORTRAIT ? width : height;
            int tmpHeight = orientation == Configuration.ORIENTATION_PORTRAIT ? height : width;

            int angle = 0;
            if (previewSize != null) {
                // Sizes are applied only when openCamera chose a preview size; otherwise the
                // display orientation stays 0.
                params.setPreviewSize(previewSize.width, previewSize.height);
                params.setPictureSize(pictureSize.width, pictureSize.height);

                Camera.CameraInfo info= new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);

                fitViewToAspect(previewView, tmpWidth, tmpHeight, previewSize.width, previewSize.height);
                angle = computeDisplayOrientation(info);
            }

            // Preview is stopped before setParameters, because sizes and formats cannot be changed
            // while preview is running.
            camera.stopPreview();

            //put back to camera
            camera.setParameters(params);
            torchDirty = true;
            torchPending = true;

            camera.setDisplayOrientation(angle);

            camera.setPreviewDisplay(surfaceHolder);

            camera.setAutoFocusMoveCallback(this);

            //reuse all buffers
            camera.setPreviewCallbackWithBuffer(this);
            // Four buffers are queued, so the camera can fill new frames while earlier ones are
            // still being handled.
            camera.addCallbackBuffer(createCallbackBuffer(previewSize));
            camera.addCallbackBuffer(createCallbackBuffer(previewSize));
            camera.addCallbackBuffer(createCallbackBuffer(previewSize));
            camera.addCallbackBuffer(createCallbackBuffer(previewSize));

            camera.enableShutterSound(true);

            synchronized (cameraLock) {
                // Set before startPreview, so deliverFrame accepts the very first frames.
                previewRunning = true;
            }
            camera.startPreview();

            //report camera has been opened to listener
            callback.onCaptureStateChanged(cameraOpened);
        } catch (Exception e) {
            Logger.e(e);
            synchronized (cameraLock) {
                previewRunning = false;
            }
            //bring the flag on
            torchPending = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Logger.i("surfaceCreated");
        if (surfaceHolder == null || surfaceHolder.getSurface() == null) {
            return;
        }

        // Lets the SurfaceView draw through onDraw; the holder is attached now, and full
        // configuration waits for surfaceChanged.
        previewView.setWillNotDraw(false);
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Logger.e(e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Logger.i("surfaceDestroyed");
        synchronized (cameraLock) {
            // Clearing the flag drops further frames and lets the next surfaceChanged reconfigure
            // from scratch.
            previewRunning = false;
        }
    }

    @Override
    public boolean isTorchOn() {
        Camera.Parameters params = getCameraParameters();
        if (params == null) {
            return false;
        }

        try {
            String flashMode = camera.getParameters().getFlashMode();
            // True only for torch flash mode; a null mode or any other mode counts as off, and a
            // failed read is logged and gives false.
            return flashMode != null && flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH);
        } catch (Exception e) {
            Logger.w(e);
        }

        return false;
    }

    @Override
    protected void openCamera() {
        // Requires a listener from onAttach and no camera already open, so repeated onResume calls
        // do not open a second camera.
        if (callback == null || cameraOpened) {
            return;
        }

        camera = openCameraById(cameraId);

        cameraOpened = camera != null;
        if (!cameraOpened) {
            return;
        }

        Camera.Parameters params = getCameraParameters();
        if (params == null) {
            return;
        }

        Logger.i("Horizontal angle: " + params.getHorizontalViewAngle());
        Logger.i("Vertical angle: " + params.getVerticalViewAngle());
        Logger.i("Focal length: " + params.getFocalLength());

        List<String> focusModes = params.getSupportedFocusModes();
        List<String> flashModes = params.getSupportedFlashModes();

        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        if (previewSizes != null) {
            // The preview size is chosen first, because picture-size selection matches against its
            // aspect ratio.
            previewSize = chooseBestPreviewSize(previewSizes);
            Logger.i("Current preview size: " + previewSize.width + "*" + previewSize.height);
        }

        List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        if (pictureSizes != null) {
            pictureSize = chooseBestPictureSize(pictureSizes, previewSize, false);
            Logger.i("Current picture size: " + pictureSize.width + "*" + pictureSize.height);
        }

        synchronized (cameraLock) {
            autoFocusSupported = focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
            // Torch support needs both the torch flash mode and the system flash feature.
            flashAvailable = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }

        maxZoom = params.getMaxZoom();
        zoom = params.getZoom();

        zoomRatios = params.getZoomRatios();
        zoomSupported = params.isZoomSupported();
        horizontalViewAngle = params.getHorizontalViewAngle();
        verticalViewAngle = params.getVerticalViewAngle();
        focalLength = params.getFocalLength();

        SurfaceView surfaceView = (SurfaceView) previewView;
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Registering here is what makes surfaceCreated and surfaceChanged run and configure the
        // camera.
        surfaceHolder.addCallback(this);
        surfaceHolder.setKeepScreenOn(true);
        surfaceView.setVisibility(View.VISIBLE);

        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
        animation.setStartOffset(100);
        animation.setFillAfter(true);

        initialized = true;
    }

    @Override
    protected void closeCamera() {
        synchronized (cameraLock) {
            //close and free resources normally
            if (camera != null) {
                camera.setPreviewCallbackWithBuffer(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            cameraOpened = false;
            wrappedBuffers.clear();
            autoFocusMoving = false;
            framesPaused = false;

            //reset
            initialized = false;
            takingPicture = false;
            torchDirty = false;
            torchPending = false;
        }

        // hidePreview takes cameraLock again; Java monitors are reentrant, so nesting is allowed,
        // but here it runs after the lock is released.
        hidePreview();
    }
}
