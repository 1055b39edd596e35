/*
 * Runs a face capture screen. In onCreate it sets up the camera and UI fragments and the video
 * uploader. It then feeds camera frames to the face detector module and turns the detector's
 * callbacks into hint text, oval animations and sector highlights. The completed flag gates frame
 * delivery: while it is true, onFrame drops frames, and resetFrameState and camera switches set it
 * back to true. startNewSession lays out the oval and sector views from the detector's geometry
 * and, when the encoder is ready, starts a recording whose encoded file is uploaded or queued by
 * session id. Subclasses supply the frame parameters, the output name and the recording flag.
 */
package com.ralnevio.facesdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import app.camera.BaseActivity;
import app.camera.CameraEventListener;
import app.camera.CameraPreviewFragment;

import com.ralnevio.facesdk.animation.AnimationSurfaceView;
import com.ralnevio.facesdk.view.FaceAreaView;

import face.detection.DeviceInfo;
import face.detection.LivenessResult;
import face.detection.LivenessVideoUploader;
import face.detection.FaceDetectorModule;
import face.detection.FaceGeometry;
import face.detection.FaceImageData;
import face.detection.FeedbackMessage;
import face.detection.MessageStyle;
import face.detection.PointPair;
import face.detection.ProcessingStage;

import logging.Logger;

import video.VideoEncoder;

import resource.ids.DimenIds;
import resource.ids.LayoutIds;
import res.StringIds;
import res.ViewIds;

import callback.CaptureCallback;

import config.BaseConfiguration;

import model.CameraError;
import codes.CaptureErrorCode;

import errors.CaptureError;

import listeners.CaptureActivity;
import listeners.ResponseListener;

import ui.DefaultFaceUi;
import ui.FaceUiView;

import response.CaptureResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Base activity for face capture.
 */
public abstract class FaceCaptureBaseActivity<T extends BaseConfiguration> extends BaseActivity implements CameraEventListener, FaceUiView.FaceUiListener, FaceDetectorModule.FaceDetectorCallback {
    /**
     * -1 means no camera has been chosen yet, so onCreate picks the first front-facing camera.
     * onPrimaryAction steps this value down and wraps it to numCameras - 1 when it drops below
     * zero.
     */
    protected int cameraId = -1;
    protected int rearCameraId = 0;
    /**
     * Attempt number that startVideoEncoding captures and that is sent with each uploaded video.
     */
    protected int tryId = 1;
    protected T configuration;
    protected boolean finished;
    protected int numCameras;

    /**
     * Starts true, so onFrame drops every frame until this flag is cleared. resetFrameState and
     * onPrimaryAction set it back to true.
     */
    protected boolean completed = true;
    /**
     * Counts dropped frames in a row while completed is set; it returns to 0 on the first frame
     * that passes the check.
     */
    protected int ignoredFrameCount = 0;

    protected FaceDetectorModule faceModule;

    /**
     * Bound to the main looper; onDestroy removes all of its pending callbacks and messages.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    protected FaceAreaView faceAreaView;
    private AnimationSurfaceView animationView;
    /**
     * Package-private so AnimationEndListener can clear it. While it is true, onProcessingState
     * leaves the hint text and animations alone but still updates style, progress and sector.
     */
    boolean animating;
    protected View sectorView;
    protected View backgroundView;
    private View helpView;
    private LivenessVideoUploader apiClient;

    protected FaceImageData session;
    /**
     * Maps a session id to the output path of an encoded video that was not sent at once.
     */
    protected HashMap<String, String> pendingVideos;
    /**
     * Why the capture last stopped, sent with its video: 0 restart, 2 detector timeout, 3 paused.
     */
    protected int stopReason;
    /**
     * Window brightness read in each onResume and written back in onPause.
     */
    protected float originalBrightness;
    /**
     * Light state kept here only when the camera cannot use its torch; otherwise the torch holds
     * the state.
     */
    protected boolean lightState;
    /**
     * Sector the user is asked to turn toward. It is shown for FollowTheArrow hints and set by
     * onFrameProcessed and onTargetSectorChanged.
     */
    private int targetSector;


    FaceUiView uiFragment;

    @Override
    public boolean isToggled() {
        // Reports on if either the screen-based light or the camera torch is on.
        return lightState || cameraFragment.isTorchOn();
    }

    private void onCloseClick(View view) {
        onAction();
    }

    /**
     * Called when camera state changed.
     *
     * @param available Returns the availability or unavailability of the camera.
     */
    @Override
    public void onCaptureStateChanged(boolean available) {
        // Without camera access the result callback gets CAMERA_NO_PERMISSION and finish is
        // called. Detection is then paused and the hint shown, and the button setup below still
        // runs.
        if (!available) {
            notifyResultAndFinish(new CaptureResult.Builder().setError(new CaptureError(CaptureErrorCode.CAMERA_NO_PERMISSION)).build());

            faceModule.pauseDetection();
            uiFragment.setHintText(getString(StringIds.cameraNoPermission));
        }
        // The front camera never shows the torch button.
        if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_BACK && !cameraFragment.canUseTorch()) {
            uiFragment.setSecondaryVisibility(View.GONE);
        } else if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            uiFragment.setFrontCamera(true);
            uiFragment.setSecondaryVisibility(View.INVISIBLE);
        } else {
            uiFragment.setSecondaryVisibility(configuration.isTorchButtonEnabled() ? View.VISIBLE : View.INVISIBLE);
        }
        // The UI fragment also receives the current oval bounds so it can lay itself out around
        // the face area.
        uiFragment.setPrimaryVisibility(configuration.isCameraSwitchEnabled() ? View.VISIBLE : View.INVISIBLE);
        uiFragment.onBoundsChanged(faceAreaView.getOvalRectF());
    }

    /**
     * Called when frame is captured.
     *
     * @param data Camera frame
     */
    @Override
    public void onFrame(final byte[] data) {
        // handleFrame runs for every frame, before the completed check, so it still sees frames
        // while detection is off.
        handleFrame(data);

        if (completed) {
            // The post-increment logs only at counts 0 to 4, giving at most five messages per run
            // of dropped frames.
            if (ignoredFrameCount++ < 5) {
                Logger.log("onFrame: Preview frame when completed already, ignoring");
            }
            return;
        } else {
            ignoredFrameCount = 0;
        }

        //check for detector module is busy
        if (faceModule.isBusy() || cameraFragment.wrapBuffer(data) == null) {
            return;
        }
        Logger.log("onFrame: put frame to Face Detector Module");
        // The detector receives a copy made with Arrays.copyOf, not the camera's own array.
        faceModule.detectFrame(
                getApplicationContext(),
                cameraFragment.wrapBuffer(Arrays.copyOf(data, data.length)),
                getFrameParams()
        );
    }

    @Override
    public void onToggle(boolean state) {
        applyLightState(state);
    }

    @Override
    public void onAction() {
        Logger.log("Called click on close button in parent activity");
        // Sets the same resultCode 1 as onBackPressed before closing; detection is paused only if
        // the module exists.
        resultCode = 1;
        if (faceModule != null)
            faceModule.pauseDetection();
        closeActivity();
    }

    /**
     * Called when camera swap button clicked.
     */
    @Override
    public void onPrimaryAction() {
        Logger.log("Click on swap button in parent activity");
        uiFragment.setFrontCamera(false);
        // Light is turned off and completed is set, so no frames reach the detector while the
        // camera switches.
        applyLightState(false);

        // Cycles downward through camera ids; with numCameras 3, the id goes 2, 1, 0, then wraps
        // to 2.
        cameraId--;
        if (cameraId < 0) {
            cameraId = numCameras - 1;
        }
        completed = true;
        cameraFragment.switchCamera(cameraId);
    }

    public void onTargetSectorChanged(final int newSector) {
        // Ends the current face match and hides the sector animation before the new sector is
        // stored and passed to the face area view.
        faceAreaView.endFaceMatch();
        animationView.fadeOutAndHide();
        Logger.log("Target sectore changed from " + targetSector + " to " + newSector);
        targetSector = newSector;
        faceAreaView.setTargetSector(newSector);
    }

    /**
     * Called when the device back button pressed.
     */
    @Override
    public void onBackPressed() {
        // Tells the core to finish capture for this activity, then pauses detection if present and
        // closes with resultCode 1.
        FaceSdkCore.getInstance().finishCapture(FaceCaptureBaseActivity.this);
        if (faceModule != null)
            faceModule.pauseDetection();
        resultCode = 1;
        closeActivity();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log("onCreate in parent activity");

        super.onCreate(savedInstanceState);

        pendingVideos = new HashMap<>();

        // setForceDarkAllowed exists only from API 29, so the call is guarded; it keeps the system
        // from darkening the capture UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().getDecorView().getRootView().setForceDarkAllowed(false);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(LayoutIds.faceCaptureActivity);
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras default to true, so a missing extra counts as granted or available. A
            // false value shows the error view and returns early, leaving faceModule,
            // animationView and the fragments unset.
            if (!intent.getBooleanExtra("PermissionGranted", true)) {
                showError(CameraError.CAMERA_NO_PERMISSION);
                return;
            }
            if (!intent.getBooleanExtra("AnyCameraAvailable", true)) {
                showError(CameraError.CAMERA_NOT_AVAILABLE);
                return;
            }

            // A camera id from the configuration replaces the -1 default.
            configuration = intent.getParcelableExtra("configuration");
            if (configuration != null) {
                cameraId = configuration.getCameraId();
            }
        }
        numCameras = Camera.getNumberOfCameras();

        // With no configured id, the first front-facing camera is used; if there is none, cameraId
        // stays -1.
        if (cameraId == -1) {
            for (int i = 0; i < numCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);

                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        }

        faceAreaView = findViewById(ViewIds.faceAreaView);
        faceAreaView.setBackgroundOverlayTransparent(false);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Fragments are looked up by tag first, so a recreated activity reuses the restored
        // fragments instead of adding a second copy.
        cameraFragment = (CameraPreviewFragment) fragmentManager.findFragmentByTag("cameraFragmentTag");
        uiFragment = (FaceUiView) fragmentManager.findFragmentByTag("uiTag");
        if (cameraFragment == null) {
            cameraFragment = new CameraPreviewFragment();
            // The shared current camera id is set only when a new camera fragment is created.
            DeviceInfo.currentCameraId = cameraId;
            Bundle bundle = new Bundle();
            bundle.putInt("cameraID", cameraId);
            cameraFragment.setArguments(bundle);

            fragmentManager.beginTransaction()
                    .add(ViewIds.cameraContainer, cameraFragment, "cameraFragmentTag")
                    .commit();
        }

        if (uiFragment == null) {
            // A custom UI class is built through its public no-argument constructor. Any
            // reflection failure is logged, and the code falls back to DefaultFaceUi.
            if (configuration.getUiFragmentClass() != null) {
                try {
                    uiFragment = (FaceUiView) configuration.getUiFragmentClass().getConstructor().newInstance();
                } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                    Logger.error(e);
                }
            }
            if (uiFragment == null) {
                uiFragment = new DefaultFaceUi();
            }

            Bundle bundle = new Bundle();
            bundle.putBoolean("showHelpTextAnimation", configuration.isHelpTextAnimationEnabled());
            uiFragment.setArguments(bundle);

            fragmentManager.beginTransaction()
                    .add(ViewIds.uiContainer, uiFragment, "uiTag")
                    .commit();
        }

        // A new detector module is created on each onCreate, and the camera fragment is asked for
        // a 1280 by 720 preview with FPS range selection on.
        faceModule = new FaceDetectorModule(getApplicationContext(), this);
        frameCounter = 0;
        cameraFragment.setFpsRangeEnabled(true);
        cameraFragment.setPreviewSize(1280, 720);
        cameraFragment.setSelectionStrategy(3);

        sectorView = findViewById(ViewIds.sectorView);
        backgroundView = findViewById(ViewIds.backgroundView);

        helpView = findViewById(ViewIds.helpView);
        if (!configuration.isHelpEnabled()) {
            helpView.setVisibility(View.GONE);
        }

        animationView = findViewById(ViewIds.animationView);
        // Draws the animation surface above the other views of the window.
        animationView.setZOrderOnTop(true);

        String serviceUrl = FaceSdkCore.getInstance().serviceUrl;
        // The intent's serviceUrl extra overrides the core URL; without the extra the core URL
        // stays. Null then falls back to the default.
        if (intent != null && intent.hasExtra("serviceUrl")) {
            serviceUrl = intent.getStringExtra("serviceUrl");
        }
        if (serviceUrl == null) {
            serviceUrl = CaptureController.DEFAULT_SERVICE_URL;
        }

        LivenessVideoUploader.Builder builder = new LivenessVideoUploader.Builder(serviceUrl);

        // Listeners come from the core through weak references; a reference already cleared passes
        // null to the builder.
        WeakReference<ResponseListener> ref = FaceSdkCore.getInstance().listenerRef;
        if (ref != null) {
            builder.withNetworkListener(ref.get());
        }

        WeakReference<CaptureActivity> activityRef = FaceSdkCore.getInstance().activityRef;
        if (activityRef != null) {
            builder.withVideoListener(activityRef.get());
        }
        apiClient = builder.build();
    }

    /**
     * Called when activity destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //remove all callbacks
        handler.removeCallbacksAndMessages(null);
        // faceModule is null when onCreate returned early on a permission or camera error.
        if (faceModule != null)
            faceModule.pauseDetection();
    }

    /**
     * Called when activity paused.
     */
    @Override
    protected void onPause() {
        Logger.log("onPause in base activity");
        super.onPause();

        // animationView is also null after such an early return.
        if (animationView != null) {
            animationView.stopRendering();
        }
        //restore previous brightness
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // Restores the value captured in the last onResume, undoing any brightness change made by
        // the light toggle.
        layout.screenBrightness = originalBrightness;
        getWindow().setAttributes(layout);
    }

    /**
     * Called when activity resumed.
     */
    @Override
    protected void onResume() {
        Logger.log("onResume in base activity");

        super.onResume();
        // finished is set by finish(), so resuming an activity that is already finishing calls
        // finish again and skips the brightness capture.
        if (finished) {
            finish();
            return;
        }

        Logger.log("screen brightness");
        originalBrightness = getWindow().getAttributes().screenBrightness;

    }

    protected void startNewSession() {
        Logger.log("Called start new session");

        // Passes the preview size, orientation, facing, display brightness, battery percent, view
        // angle and focal length. The returned geometry holds the oval point pairs and a sector
        // grid of width by height.
        final FaceGeometry faceGeometry = faceModule.detectOvals(
                session,
                cameraFragment.getPreviewWidth(),
                cameraFragment.getPreviewHeight(),
                cameraFragment.getCameraOrientation(),
                cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT,
                DeviceInfo.getDisplayBrightness(getApplicationContext()),
                ((BatteryManager) getApplicationContext().getSystemService(BATTERY_SERVICE)).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
                cameraFragment.getHorizontalViewAngle(),
                cameraFragment.getFocalLength(),
                null
        );

        // Preview sizes are landscape while the surface is portrait, so axes cross. For a 1080 by
        // 1920 surface and a 1280 by 720 preview, scaleX = 1920/1280 = 1.5 and scaleY = 1080/720 =
        // 1.5. setFaceRegions takes scaleY first.
        float scaleX = (float) cameraFragment.getSurfaceHeight() / cameraFragment.getPreviewWidth();
        float scaleY = (float) cameraFragment.getSurfaceWidth() / cameraFragment.getPreviewHeight();
        faceAreaView.setFaceRegions(faceGeometry.points, scaleY, scaleX, cameraFragment.getSurfaceWidth(), cameraFragment.getSurfaceHeight());
        faceAreaView.setStage(ProcessingStage.eFL_ProcessingStage_Normal);

        final PointPair br = faceGeometry.points.get(1);
        int numberSectors = faceGeometry.width;
        ViewGroup.LayoutParams params = animationView.getLayoutParams();
        // The animation view is twice the second pair's top-left coordinates; for a point of (300,
        // 400) it becomes 600 wide and 800 high.
        params.height = br.topLeft.y * 2;
        params.width = br.topLeft.x * 2;
        animationView.setLayoutParams(params);
        animationView.setNumSectors(numberSectors);

        final PointPair tl = faceGeometry.points.get(0);
        RectF tlOval = FaceAreaView.computeOval(faceAreaView, tl, scaleY, scaleX, cameraFragment.getSurfaceWidth(), cameraFragment.getSurfaceHeight());
        RectF brOval = FaceAreaView.computeOval(faceAreaView, br, scaleY, scaleX, cameraFragment.getSurfaceWidth(), cameraFragment.getSurfaceHeight());

        float ovalHeight = Math.max(tlOval.height(), brOval.height());
        float viewHeight = faceAreaView.getHeight();
        // Centres the taller oval and lifts it by the top offset. For a 1920 view, a 1000 oval and
        // a 40 offset, startPos = (1920 - 1000)/2 - 40 = 420, so sectorView moves to y = -420.
        float startPos = (viewHeight - ovalHeight) / 2 - getResources().getDimension(DimenIds.ovalTopOffset);
        sectorView.setY((float) -Math.floor(startPos));

        faceAreaView.configureSectors(faceGeometry.width, faceGeometry.height);
        faceAreaView.setNumSectors(faceGeometry.width);
        // Rotation is given in quarter turns, so a 270-degree camera orientation becomes 3.
        faceAreaView.setRotation(cameraFragment.getCameraOrientation() / 90);

        // resetFrameState clears videoEncoderReady, so the layout above still runs but no
        // recording starts until the flag is set again.
        if (!videoEncoderReady) {
            Logger.log("Video encoder is not initialized");
            return;
        }

        // initialize new video encoder for liveness
        videoEncoder = new VideoEncoder(this, isRecordingEnabled(),
                new File(this.getFilesDir(), "FaceVideo").getPath());
        startRecording();
        startVideoEncoding();
    }

    protected void showResultView() {
        // Hides the UI and camera containers so only the result container is visible.
        findViewById(ViewIds.uiContainer).setVisibility(View.INVISIBLE);
        findViewById(ViewIds.cameraContainer).setVisibility(View.INVISIBLE);
        findViewById(ViewIds.resultContainer).setVisibility(View.VISIBLE);
    }

    protected void showError(CameraError errorCode) {
        View errorView = findViewById(ViewIds.errorView);
        errorView.setVisibility(View.VISIBLE);
        // The close button goes through onAction, which pauses detection if present and closes
        // with resultCode 1.
        errorView.findViewById(ViewIds.closeButton).setOnClickListener(this::onCloseClick);
    }

    protected void resetFrameState() {
        // Setting completed makes onFrame drop frames while the detector resets.
        completed = true;
        faceModule.resetDetector();
        videoEncoderReady = false;
    }

    @Override
    public void finish() {
        super.finish();
        // Marks the activity so a later onResume finishes at once.
        finished = true;
    }


    protected abstract String getFrameParams();

    protected abstract String getOutputName();

    protected abstract boolean isRecordingEnabled();

    @Override
    public void onFaceResult(byte[] data, String publicKey) {
        // Frame state is reset before closing so frames that arrive during the close are dropped.
        resetFrameState();
        closeActivity();
    }

    @Override
    public void onSectorResult(String image, byte[] data, String publicKey) {
        Logger.log("Face detection completed");

        // Rendering and the hold-still state stop before frames are blocked and the result view
        // replaces the camera.
        animationView.stopRendering();
        faceAreaView.setFaceHoldStill(false);
        resetFrameState();
        showResultView();
        closeActivity();
    }

    protected void stopAnimation() {
        animationView.stopRendering();
    }

    @Override
    public void onFrameProcessed(final byte[] data, final int sector) {
        Logger.log("Processing state changed");
        faceAreaView.setFaceHoldStill(false);
        // The detector's reported sector becomes the new target shown in the face area view.
        targetSector = sector;
        faceAreaView.setTargetSector(sector);
    }

    public void onProcessingState(final FeedbackMessage msg, MessageStyle messageStyle, final float progress, final int sector, final LivenessResult.PageSet.Segment.Region region, final RectF ovalRect, final ProcessingStage stage) {
        // The first switch picks the hint text and the sector to show, and the second picks the
        // animation. LookStraight shows the current sector highlighted, while FollowTheArrow shows
        // targetSector without highlight.
        if (!animating) {
            String resText = "";
            boolean highlight = false;
            int shownSector = 0;
            if (msg != null) {
                switch (msg) {
                    case eFL_Message_FitFaceIntoOval:
                        resText = getString(StringIds.hintDistance);
                        break;
                    case eFL_Message_LookStraight:
                        resText = getString(StringIds.hintSectorTurn);
                        shownSector = sector;
                        highlight = true;
                        break;
                    case eFL_Message_MoveCloser:
                        resText = getString(StringIds.hintPositionHorizontal);
                        break;
                    case eFL_Message_MoveAway:
                        resText = getString(StringIds.hintPositionVertical);
                        break;
                    case eFL_Message_HoldStill:
                        resText = getString(StringIds.hintFraming);
                        break;
                    case eFL_Message_ShowOnlyOneFace:
                        resText = getString(StringIds.hintOrientation);
                        break;
                    case eFL_Message_FollowTheArrow:
                        resText = getString(StringIds.hintTargetSector);
                        shownSector = targetSector;
                        break;
                    default:
                        break;
                }
                switch (msg) {
                    case eFL_Message_FitFaceIntoOval:
                        if (ovalRect != null && stage == ProcessingStage.eFL_ProcessingStage_Normal) {
                            // animating takes the return value of showMessageAnimation; when it is
                            // true, the listener clears it once the animation ends.
                            animating = faceAreaView.showMessageAnimation(ovalRect, msg, new AnimationEndListener(this));
                        }
                        break;
                    case eFL_Message_LookStraight:
                    case eFL_Message_FollowTheArrow:
                        faceAreaView.beginFaceMatch();
                        animationView.showSector(shownSector, highlight);
                        break;
                    case eFL_Message_MoveCloser:
                    case eFL_Message_MoveAway:
                        if (stage == ProcessingStage.eFL_ProcessingStage_Normal) {
                            animating = faceAreaView.showMessageAnimation(ovalRect, msg, new AnimationEndListener(this));
                        }
                        break;
                    default:
                        // Covers HoldStill, ShowOnlyOneFace and any other message: only HoldStill
                        // starts the hold-still state. Every case here ends the face match and
                        // hides the sector animation.
                        if (msg == FeedbackMessage.eFL_Message_HoldStill) {
                            faceAreaView.startHoldStill();
                        } else {
                            faceAreaView.stopHoldStill();
                        }
                        faceAreaView.endFaceMatch();
                        animationView.fadeOutAndHide();
                        break;
                }

            }
            // The hint becomes empty when msg is null or has no matching text.
            uiFragment.setHintText(resText);
        }

        // Style, progress and current sector are updated even while an animation runs.
        uiFragment.setMessageStyle(messageStyle);
        faceAreaView.setProgress(progress);
        faceAreaView.setCurrSector(sector);
    }

    protected void notifyResultAndFinish(CaptureResult captureResult) {
        Logger.log("Notify client and finish activity");

        // The callback is called at most once and then cleared, and active is reset so the core
        // accepts a new capture.
        CaptureController capture = FaceSdkCore.getInstance();
        CaptureCallback callback = capture.captureCallback;
        if (callback != null) {
            callback.onCaptureCompleted(captureResult);
        }
        capture.captureCallback = null;
        capture.active = false;
        finish();
    }

    private void applyLightState(boolean state) {
        // Uses the camera torch when possible; otherwise it keeps the state locally, applies the
        // saved brightness through the UI and copies the overlay colour to the background.
        if (cameraFragment.canUseTorch()) {
            cameraFragment.setTorch(state);
        } else {
            lightState = state;
            uiFragment.applyBrightness(originalBrightness);
            faceAreaView.setLightState(state);
            backgroundView.setBackgroundColor(faceAreaView.getOverlayColor());
        }
    }

    private void onVideoEncoded(String recId, int tryId, int resultCode, String outputPath) {
        Logger.log("Encoding finished, output file: " + outputPath);

        String v = pendingVideos.get(recId);
        // With recording on, the file is uploaded at once; otherwise, unless the check on the
        // queued entry passes, its path is stored under the session id.
        if (isRecordingEnabled() || (v != null && v.equals(recId))) {
            sendLivenessVideo(outputPath, tryId);
        } else {
            Logger.log("Put video to queue");
            pendingVideos.put(recId, outputPath);
        }
    }

    private void startVideoEncoding() {
        Logger.log("Start encoding video");
        int currentTryId = tryId;
        // The session id and try id are captured now, so the encoder callback uses this session
        // even if they change later.
        final String id = session != null ? session.imageId : null;
        videoEncoder.startEncoding((resultCode, path) -> onVideoEncoded(id, currentTryId, resultCode, path));
    }

    protected void sendLivenessVideo(String outputPath, int tryId) {
        Logger.log("Send liveness video");

        File videoFile = new File(outputPath);
        // A missing output file ends here without an upload.
        if (!videoFile.exists()) {
            return;
        }

        String faceSessionId = session != null ? session.imageId : null;
        String videoSessionId = getOutputName();
        // The upload carries the last stop reason, the recording flag, the face session id (null
        // without a session), the subclass output name and the attempt number.
        apiClient.uploadLivenessVideo(videoFile, stopReason, isRecordingEnabled(), faceSessionId, videoSessionId, tryId);
    }
}
