/*
 * Runs one liveness capture screen: a start screen with a looping instruction video and a go
 * button, then face detection through the base activity's face module, then submission of the
 * final capture to a processing service whose answer becomes a LivenessResult reported through
 * FaceSdkCore. Detector callbacks (onFrameProcessed, onSectorResult, onFaceResult, onAbortResult)
 * drive the flow, and onLivenessResponse chooses between delivering a result and showing a retry
 * screen, with attempts counted by canRetry. Starting is gated: the go button starts a background
 * wait on startLatch, onLivenessStarted releases it once the service reports a session, and only
 * then does startLiveness run on the UI thread. The flags resultExpected, livenessActive and
 * faceModuleActive, together with livenessResponse and lastFrame, are shared by these callbacks,
 * the cancel paths and the lifecycle methods. Accelerometer and magnetometer readings keep
 * orientationValues current, and getFrameParams reports them as JSON.
 */
package com.ralnevio.facesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import config.LivenessConfig;

import face.detection.AbstractRequestFactory;
import face.detection.DeviceInfo;
import face.detection.FaceCheck;
import face.detection.FaceImageData;
import face.detection.ProcessingStage;
import face.detection.ProcessorFactory;
import face.detection.RequestFactory;
import face.detection.ResultFragment;

import errors.CaptureFailure;

import ui.CaptureFragment;

import model.CameraError;
import status.LivenessOutcome;
import status.LivenessError;
import model.LivenessStep;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import res.AnimResources;
import res.RawResources;
import res.StringIds;
import res.ViewIds;

import results.LivenessResult;

import face.detection.ImageUtils;
import logging.Logger;

public final class LivenessCaptureActivity extends FaceCaptureBaseActivity<LivenessConfig>
        implements SensorEventListener, CaptureFragment.CaptureListener {
    /**
     * Counted down once, either by the first start result in onLivenessStarted or by onDestroy, so
     * the thread blocked in awaitStartModel is let go when a session starts or when the activity
     * is destroyed.
     */
    private final CountDownLatch startLatch = new CountDownLatch(1);
    /**
     * Latest raw accelerometer and magnetometer readings, overwritten in place by onSensorChanged.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    /**
     * Yaw, pitch and roll in radians, as written by SensorManager.getOrientation; getFrameParams
     * converts them to degrees.
     */
    private final float[] orientationValues = new float[3];
    private VideoView videoView;
    /**
     * Created only on the first go click; the null check in onGoClicked keeps later clicks from
     * starting a second wait.
     */
    private ExecutorService startExecutor;
    private SensorManager sensorManager;

    // Flags
    private boolean resultExpected;
    /**
     * True from prepareCapture until a response arrives, a cancel, or stopLiveness; stopLiveness
     * and the abort path in onPause do nothing while it is false.
     */
    private boolean livenessActive;
    /**
     * Set by resetDefaults and cleared by stopProcessing; it decides whether cancelProcess and
     * onPause ask the face module to abort.
     */
    private boolean faceModuleActive;

    /**
     * The result to report, set by a service answer, by finishWithStatus or by showError; the
     * cancel paths send it as is when present.
     */
    private LivenessResult livenessResponse;
    private CaptureFragment livenessFragment;
    ProcessorFactory livenessService;
    /**
     * Frame data from the last finished stage; finishWithStatus turns it into the rotated image
     * attached to a failure result.
     */
    private byte[] lastFrame;
    /**
     * Created in setupStartScreen; carries only the video replay timer, which go, close and onStop
     * clear.
     */
    Handler mainHandler;

    //region processing
    @Override
    protected void startNewSession() {
        // The detector reset and the cleared response and frame must happen before the base
        // session starts, so nothing from the previous attempt leaks into it.
        resetDefaults();
        super.startNewSession();
    }

    @Override
    public void onFrameProcessed(byte[] data, int type) {
        super.onFrameProcessed(data, type);

        Logger.debug("Moved to new stage");
        // Kept so a later timeout or cancel can attach an image of this stage to its failure
        // result.
        lastFrame = data;

        faceAreaView.setStage(ProcessingStage.eFL_ProcessingStage_Near);
        uiFragment.clearHint();
        uiFragment.setHintEnabled(false);
        // completed stays true for one second; resumeDetection, posted here, clears it and resumes
        // the face module.
        completed = true;
        handler.postDelayed(this::resumeDetection, 1000L);
    }

    @Override
    // Timeout from detector.
    public void onFaceResult(byte[] data, String publicKey) {
        super.onFaceResult(data, publicKey);
        Logger.debug("timeout from Core");
        // stopReason is set before stopLiveness, which builds a timeout failure only if liveness
        // is still active; then the detector's data is submitted as an abort request.
        stopReason = 2;
        stopLiveness();
        onAbortResult(data, publicKey);
    }

    @Override
    // Face detection is completed.
    public void onSectorResult(String image, byte[] data, String publicKey) {
        super.onSectorResult(image, data, publicKey);
        Logger.debug("face detection complete");

        uiFragment.clearHint();
        livenessFragment.showPrimary();

        // Must be set before submitting, or onLivenessResponse would drop the answer for this
        // capture.
        resultExpected = true;
        livenessService.setListener(FaceSdkCore.getInstance().listenerRef);
        livenessService.setProcessorListener(new WeakReference<>(
                (AbstractRequestFactory.ProcessorListener) this::onLivenessResponse));
        Context context = getApplicationContext();

        // session is read into a local once so imageId and outputName come from the same capture
        // even if session is replaced meanwhile.
        FaceImageData capture = session;

        livenessService.submit(context, image, data, publicKey, capture.imageId, capture.outputName);
    }

    /**
     * Handles the service's answer to a submitted capture. livenessActive is always cleared first,
     * and nothing else happens if no result is expected. If pendingVideos already holds a value
     * for this image id, that video is sent with the current tryId; otherwise the id is recorded
     * under itself. A passed result is delivered at once; a failed one uses up an attempt and is
     * delivered only when canRetry returns false, otherwise the retry screen shows the service's
     * message ids.
     */
    private void onLivenessResponse(FaceCheck processingResult) {
        livenessActive = false;
        if (!resultExpected) {
            return;
        }

        String imageId = processingResult.getResult().getImageId();
        String value = pendingVideos.get(imageId);
        if (value != null) {
            sendLivenessVideo(value, tryId);
        } else {
            pendingVideos.put(imageId, imageId);
        }

        if (finished) {
            Logger.debug("Activity has already finished");
            return;
        }

        livenessResponse = processingResult.getResult();
        // The || short-circuits, so canRetry, which counts an attempt, runs only for a failed
        // result and a pass never uses one up.
        if (processingResult.isPassed() || !canRetry()) {
            deliverResult(livenessResponse);
        } else {
            showResults(processingResult.getMessageIds());
        }
    }

    private void onLivenessStarted(FaceImageData capture) {
        // A start error ends the activity with an error result; session is left unchanged and no
        // session starts.
        if (capture.error != null) {
            deliverResult(new LivenessResult.Builder().setError(capture.error).build());
            return;
        }
        session = capture;
        // The first start result releases the thread waiting in awaitStartModel, which starts the
        // session; a later one, after a retry, starts it here.
        if (startLatch.getCount() > 0) {
            startLatch.countDown();
        } else {
            startLiveness();
        }
        // The start hint is shown for both the first start and a restart.
        uiFragment.setHintText(getString(StringIds.startMessage));
    }
    //endregion

    //region handle back button

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelByBackButton();
    }

    /**
     * Back-press cancel: reports through FaceSdkCore.notifyResult only, without deliverResult or
     * finish here. If no response exists yet, a CANCELLED failure is first built in the background
     * by finishWithStatus.
     */
    private void cancelByBackButton() {
        Logger.debug("Cancel process by back button");

        resultExpected = false;
        livenessActive = false;
        if (livenessResponse != null) {
            notifyCurrentResponse();
        } else {
            finishWithStatus(LivenessError.CANCELLED, this::notifyCurrentResponse);
        }
    }

    /**
     * Close and cancel path: sends the existing response, or a newly built CANCELLED one, through
     * deliverResult, which may finish the activity, and asks the face module to abort if it is
     * still running. Clearing resultExpected first turns a later service answer into a no-op.
     */
    private void cancelProcess() { // Close
        Logger.debug("Cancel process");

        resultExpected = false;
        livenessActive = false;
        if (livenessResponse != null) {
            deliverCurrentResponse();
        } else {
            finishWithStatus(LivenessError.CANCELLED, this::deliverCurrentResponse);
        }

        if (faceModuleActive) {
            faceModule.requestAbort();
        }
    }

    private void notifyCurrentResponse() {
        FaceSdkCore.getInstance().notifyResult(livenessResponse);
    }

    private void deliverCurrentResponse() {
        deliverResult(livenessResponse);
    }

    /**
     * Builds a failed response with the given status in the background, then posts the callback.
     */
    private void finishWithStatus(LivenessError livenessStatus, Runnable then) {
        // The rotated bitmap is built off the main thread, and the callback is posted back through
        // handler so that UI work runs on its thread. Each call builds it on a thread of its own.
        new Thread(() -> {
            LivenessResult.Builder resultsBuilder = new LivenessResult.Builder();
            // May be null when no output name is configured and no session has started yet; the
            // result is built with it regardless.
            String sessionId = getOutputName();

            String imageId = null;
            FaceImageData capture = session;
            if (capture != null) {
                imageId = capture.imageId;
            }

            CaptureFailure failure = new CaptureFailure(livenessStatus);

            Bitmap[] images = null;
            // lastFrame is read once into a local; without a frame the failure result carries no
            // images.
            byte[] frame = lastFrame;
            if (frame != null) {

                int width = cameraFragment.getPreviewWidth();
                int height = cameraFragment.getPreviewHeight();
                final int rotate = cameraFragment.getCameraOrientation();

                Bitmap src = ImageUtils.toBitmap(frame, width, height);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);

                // Rotating by the camera orientation turns a sideways frame upright; for example a
                // 1280 by 960 bitmap rotated by 90 becomes 960 by 1280.
                Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                images = new Bitmap[]{rotated};
            }

            // livenessResponse is assigned before the callback is posted, so
            // deliverCurrentResponse, notifyCurrentResponse or onProcessingTimeout reads this new
            // result.
            livenessResponse = resultsBuilder.setData(sessionId, imageId, failure, images).build();

            handler.post(then);
        }).start();
    }

    // Finish with final status
    private void deliverResult(LivenessResult response) {
        if (finished) {
            Logger.debug("Notify with results to already finished activity");
            return;
        }

        Logger.debug("Notify with results, liveness: "+response.getOutcome()+
                ", error: " + ((response.getFailure() == null) ? "no error" : response.getFailure().getError()));

        if (response.getOutcome() == LivenessOutcome.PASSED
                && !Arrays.asList(configuration.getSteps()).contains(LivenessStep.DONE_STEP)) {
            livenessFragment.showTertiary();
            new Handler().postDelayed(() -> {
                notifyAndFinish(response);
            }, 1000L);
        } else {
            FaceSdkCore.getInstance().notifyResult(response);
            finish();
        }
    }

    private void notifyAndFinish(LivenessResult response) {
        FaceSdkCore.getInstance().notifyResult(response);
        finish();
    }

    // Show final status
    private void showResults(int[] messageIds) {
        if (finished) {
            Logger.debug("Skip show liveness results when activity has finished");
            return;
        }

        resultExpected = false;
        livenessFragment.showSecondary(messageIds);
        showResultView();
    }

    private boolean canRetry() {
        // tryId counts the attempts. Each call uses up one attempt, so call it once per
        // result. With maxRetries 3, calls one to three return true and the fourth returns false.
        // A maxRetries of zero or less means unlimited retries.
        tryId++;

        int maxRetries = configuration.getMaxRetries();
        boolean doUserHasAbilityToRetry = true;
        if (maxRetries > 0 && tryId > maxRetries) {
            doUserHasAbilityToRetry = false;
        }

        Logger.debug("Do user has ability to retry: " + doUserHasAbilityToRetry);
        return doUserHasAbilityToRetry;
    }

    /**
     * Reached from onFaceResult after a detector timeout. Processing stops first; a missing body
     * or key ends the method there. Otherwise the current image is paired with its video the same
     * way onLivenessResponse does it, and the request is submitted without an image and without a
     * processor listener, so onLivenessResponse is not called for it.
     */
    @Override
    public void onAbortResult(byte[] data, String publicKey) {
        Logger.debug("Abort operation called");
        stopProcessing();

        // Without both a request body and a public key there is nothing to submit; processing has
        // already been stopped above.
        if (data == null || publicKey == null) {
            Logger.warning("Request body or public key is null");
            return;
        }

        // session must already be set here, that is, a start result has to have arrived before the
        // abort.
        String imageId = session.imageId;
        String value = pendingVideos.get(imageId);
        if (value != null) {
            sendLivenessVideo(value, tryId);
        } else {
            pendingVideos.put(imageId, imageId);
        }


        livenessService.setListener(FaceSdkCore.getInstance().listenerRef);
        Context context = getApplicationContext();

        FaceImageData capture = session;
        livenessService.submit(context, null, data, publicKey, capture.imageId, capture.outputName);
    }
    //endregion

    //region state machine

    /**
     * Resumes face detection after moving to a new stage.
     */
    private void resumeDetection() {
        // Posted one second after a stage ends; clearing completed lets detection continue on the
        // next stage.
        completed = false;
        faceModule.resume();
    }

    /**
     * Show result of the process, processing is too long.
     */
    private void onProcessingTimeout() {
        // Runs as the callback of finishWithStatus, so when attempts run out livenessResponse
        // already holds the PROCESSING_TIMEOUT failure that is delivered.
        if (canRetry()) {
            Logger.debug("Show result by timeout");
            showResults(new int[]{StringIds.timeoutTitle, StringIds.timeoutDetail});
        } else {
            deliverResult(livenessResponse);
        }
    }

    private void replayVideo() {
        // Clearing the handler first drops any other pending replay, so only one timer runs;
        // onVideoCompleted posts the next one six seconds after playback ends.
        mainHandler.removeCallbacksAndMessages(null);
        videoView.start();
    }
    //endregion

    /**
     * Ends frame processing for the session: no more frames go to the face module.
     */
    private void stopProcessing() {
        completed = true;
        faceModuleActive = false;
        stopAnimation();
    }

    /**
     * The livenessActive check lets only the first of onFaceResult and onPause stop the session
     * and build the timeout result.
     */
    private void stopLiveness() {
        if (!livenessActive) {
            return;
        }

        Logger.debug("Stop liveness");
        livenessActive = false;
        stopProcessing();
        finishWithStatus(LivenessError.PROCESSING_TIMEOUT, this::onProcessingTimeout);
    }

    //region setup

    /**
     * Resets the session state to default values.
     */
    private void resetDefaults() {
        Logger.debug("Set up default values");
        // Re-enabling this makes cancelProcess and onPause abort the detector again for the new
        // session.
        faceModuleActive = true;

        faceModule.resetDetector();
        livenessResponse = null;
        lastFrame = null;
    }

    private void prepareCapture() {
        // Clear flags
        completed = false;
        // Marks the session as running, which enables stopLiveness and the abort path in onPause.
        livenessActive = true;

        if (cameraFragment.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            uiFragment.setSecondaryVisibility(View.INVISIBLE);
        }
    }
    //endregion

    //region Views
    private void onVideoPrepared(MediaPlayer mediaPlayer) {
        videoView.start();
    }

    /**
     * Stops the intro video, hides the hint, cancels the replay timer, reports device status and
     * starts one background wait for the start model. shutdown right after execute lets that
     * single task finish and its thread end, and a later click finds startExecutor set and starts
     * nothing.
     */
    private void onGoClicked(View hintView, View goButton) {
        videoView.stopPlayback();
        videoView.setVisibility(View.INVISIBLE);
        hintView.setVisibility(View.INVISIBLE);
        mainHandler.removeCallbacksAndMessages(null);
        sendStatus();
        if (startExecutor == null) {
            startExecutor = Executors.newSingleThreadExecutor();
            startExecutor.execute(this::awaitStartModel);
            startExecutor.shutdown();
        }
    }

    private void setupVideo(Button goButton) {
        videoView = findViewById(ViewIds.videoView);
        videoView.setZOrderOnTop(true);
        // The video is addressed as an android.resource URI built from the package name and the
        // raw resource id.
        String id = "android.resource://" + getPackageName() + "/" + RawResources.livenessVideo;
        Uri uri = Uri.parse(id);

        videoView.setVideoURI(uri);
        videoView.setVisibility(View.VISIBLE);

        videoView.setOnPreparedListener(this::onVideoPrepared);

        // When playback ends the go button is enabled, the hint animation runs and a replay is
        // scheduled, so the video loops until go or close.
        videoView.setOnCompletionListener((mp) -> onVideoCompleted(goButton, mp));
    }

    private void onVideoCompleted(Button goButton, MediaPlayer mediaPlayer) {
        // On the first visit the go button starts disabled, so it becomes usable only once the
        // video has played to its end.
        goButton.setEnabled(true);

        ImageView imageView = findViewById(ViewIds.animationImage);
        Animation fade = AnimationUtils.loadAnimation(this, AnimResources.fadeIn);
        fade.setInterpolator(new AccelerateDecelerateInterpolator());

        imageView.startAnimation(fade);
        fade.setAnimationListener(new HintAnimationListener(this, imageView));
        mainHandler.postDelayed(this::replayVideo, 6000L);
    }

    private static void onHintClicked(View view) {
    }

    private void onCloseClicked(View view) {
        mainHandler.removeCallbacksAndMessages(null);
        onAction();
    }
    /**
     * go_button_state reads false only the first time this screen runs for the app's preferences
     * and is then stored as true. So the go button starts disabled only on that first run, unless
     * START_STEP is configured, in which case it is enabled and clicked automatically.
     */
    private void setupStartScreen() {
        SharedPreferences pref = getSharedPreferences("FaceSDK", MODE_PRIVATE);
        boolean buttonState = pref.getBoolean("go_button_state", false);
        if (!buttonState) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("go_button_state", true).apply();
        }
        boolean autoStart = Arrays.asList(configuration.getSteps()).contains(LivenessStep.START_STEP);
        boolean goEnabled = autoStart || buttonState;

        View hintView = findViewById(ViewIds.hintView);
        hintView.setVisibility(View.VISIBLE);
        hintView.setOnClickListener(LivenessCaptureActivity::onHintClicked);

        // Created before setupVideo and the automatic click, since onGoClicked and the video
        // callbacks use it.
        mainHandler = new Handler(Looper.getMainLooper());
        findViewById(ViewIds.closeButton).setOnClickListener(this::onCloseClicked);

        Button goButton = findViewById(ViewIds.goButton);
        goButton.setEnabled(goEnabled);

        goButton.setOnClickListener(view -> onGoClicked(hintView, view));
        setupVideo(goButton);

        if (autoStart) {
            // performClick runs onGoClicked right away, skipping the wait for the user.
            goButton.performClick();
        }
    }

    /**
     * Starts or restarts a session: defaults reset, base session started, running flags set.
     * awaitStartModel calls it through runOnUiThread for the first session, and onLivenessStarted
     * calls it directly once the latch is spent.
     */
    private void startLiveness() {
        resetDefaults();
        super.startNewSession();
        prepareCapture();
    }
    //endregion

    //region session start
    private void awaitStartModel() {
        if (session == null) {
            try {
                Logger.debug("Waiting liveness start model...");
                startLatch.await();
            } catch (InterruptedException e) {
                Logger.error(e);
            }
        }

        if (finished) {
            return;
        }

        runOnUiThread(this::startLiveness);
    }

    private void sendStatus() {
        // Sends the output name, display brightness and battery charge in percent, 0 to 100;
        // called on the go click and again on a restart from onPrimary.
        livenessService.sendStatus(getOutputName(),
                DeviceInfo.getDisplayBrightness(getApplicationContext()),
                ((BatteryManager) getApplicationContext()
                        .getSystemService(Context.BATTERY_SERVICE))
                        .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
    }
    //endregion

    //region getters and setters

    // Device orientation (yaw, pitch, roll in degrees) as JSON.
    @Override
    protected String getFrameParams() {
        if (orientationValues == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        JSONObject sensorOrientation = new JSONObject();
        try {
            sensorOrientation.put("yaw", Math.toDegrees(orientationValues[0]));
            // The pitch sign is flipped relative to SensorManager.getOrientation; a reading of 0.5
            // radians becomes about 28.6 degrees, or minus 28.6 for pitch.
            sensorOrientation.put("pitch", -Math.toDegrees(orientationValues[1]));
            sensorOrientation.put("roll", Math.toDegrees(orientationValues[2]));
            jsonObject.put("deviceOrientation", sensorOrientation);

            return jsonObject.toString();
        } catch (JSONException e) {
            Logger.error(e);
        }
        return null;
    }

    @Override
    protected boolean isRecordingEnabled() {
        return false;
    }

    @Override
    protected String getOutputName() {
        String outputName = configuration.getOutputName();
        if (outputName == null) {
            FaceImageData capture = session;
            if (capture == null) {
                return null;
            } else {
                outputName = capture.outputName;
            }
        }
        return outputName;
    }
    //endregion

    @Override
    protected void showError(CameraError error) {
        // Every camera error other than CAMERA_NOT_AVAILABLE is reported as CAMERA_NO_PERMISSION.
        // The result is only stored here; a later cancel or back press sends it.
        super.showError(error);
        LivenessError status = LivenessError.CAMERA_NO_PERMISSION;
        if (error == CameraError.CAMERA_NOT_AVAILABLE) {
            status = LivenessError.CAMERA_NOT_AVAILABLE;
        }
        livenessResponse = new LivenessResult.Builder().setError(new CaptureFailure(status)).build();
    }

    // Main lifecycle methods.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the intent reports no camera permission or no camera, setup stops right after
        // super.onCreate and leaves livenessService, sensorManager and the start screen unset; the
        // null checks in onResume and onDestroy cover that case.
        Intent intent = getIntent();
        String url = FaceSdkCore.getInstance().serviceUrl;
        if (intent != null) {
            // Without a serviceUrl extra the core's URL stays; a null one falls through to the
            // default below.
            if (intent.hasExtra("serviceUrl")) {
                url = intent.getStringExtra("serviceUrl");
            }
            boolean permissionGranted = intent.getBooleanExtra("PermissionGranted", true);
            boolean anyCameraAvailable = intent.getBooleanExtra("AnyCameraAvailable", true);
            if (!permissionGranted || !anyCameraAvailable) {
                return;
            }
        }
        if (url == null) {
            Objects.requireNonNull(FaceSdkCore.getInstance());
            url = "https://faceapi.example";
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // The start callback is wrapped in a WeakReference; its first call releases startLatch.
        livenessService = (ProcessorFactory) RequestFactory.createRequestWithListener(url, FaceSdkCore.getInstance().listenerRef,
                new WeakReference<>((RequestFactory.Callbacks.CaptureCallback) this::onLivenessStarted));

        cameraFragment.setPreviewSize(1280, 960);

        Context applicationContext = getApplicationContext();
        PackageManager packageManager = applicationContext.getPackageManager();
        // The host app's package name and "versionName (versionCode)", for example "2.1 (45)", are
        // stored in DeviceInfo; a lookup failure leaves them unset.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
            String hostAppVersion = packageInfo.versionName;
            String hostAppVersionCode = String.valueOf(packageInfo.versionCode);
            DeviceInfo.hostAppId = applicationContext.getPackageName();
            DeviceInfo.hostAppVersion = hostAppVersion + " (" + hostAppVersionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        JSONArray cameras = null;
        if (cameraManager != null) {
            // Cameras are listed only with camera permission. Any exception while reading them,
            // including a non-numeric id rejected by Integer.parseInt, drops the whole list to
            // null rather than keeping part of it.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                try {
                    cameras = new JSONArray();
                    for (String cameraId : cameraManager.getCameraIdList()) {
                        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                        if (characteristics != null) {
                            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                            int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                            int hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                            Size[] sizes = map.getOutputSizes(SurfaceTexture.class);

                            float focalLength = 0;
                            float horizontalViewAngle = 0;
                            float verticalViewAngle = 0;
                            float[] availableFocalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                            if (availableFocalLength != null && availableFocalLength.length > 0) {
                                SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                                if (sensorSize != null) {
                                    float width = sensorSize.getWidth();
                                    float height = sensorSize.getHeight();
                                    // Angle of view is 2·atan(sensor side / (2·focal length))
                                    // using only the first focal length; a 6.4 mm wide sensor with
                                    // a 4 mm lens gives 2·atan(0.8), about 77.3 degrees.
                                    float horizontalAngle = (float) (2 * Math.atan(width / (availableFocalLength[0] * 2)));
                                    float verticalAngle = (float) (2 * Math.atan(height / (availableFocalLength[0] * 2)));
                                    horizontalViewAngle = (float) Math.toDegrees(horizontalAngle);
                                    verticalViewAngle = (float) Math.toDegrees(verticalAngle);
                                    focalLength = availableFocalLength[0];
                                }
                            }

                            Range<Integer> isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
                            // Both ISO values stay 0 when the camera reports no sensitivity range.
                            int maxIso = 0, minIso = 0;
                            if (isoRange != null) {
                                maxIso = isoRange.getUpper();
                                minIso = isoRange.getLower();
                            }

                            DeviceInfo.addCameraInfo(cameras, Integer.parseInt(cameraId), facing, orientation, hardwareLevel, sizes, focalLength, horizontalViewAngle, verticalViewAngle, minIso, maxIso);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                    cameras = null;
                }
            }
        }
        DeviceInfo.cameras = cameras;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // A random id is made once and stored in the default preferences, so later launches reuse
        // the same id.
        String userId = preferences.getString("RGLUserID", null);

        if (userId == null) {
            userId = UUID.randomUUID().toString();
            preferences.edit().putString("RGLUserID", userId).apply();
        }
        DeviceInfo.userId = userId;

        // Only the last known fix of the best provider, chosen without requiring it to be enabled,
        // is read, and only with fine or coarse permission; no updates are requested, and a null
        // fix leaves DeviceInfo.location as it was.
        if (configuration.isLocationEnabled()) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            String locationProvider = locationManager.getBestProvider(new Criteria(), false);

            if (locationProvider != null &&
                    (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED || androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)) {
                Location location = locationManager.getLastKnownLocation(locationProvider);

                if (location != null) {
                    DeviceInfo.location = location;
                }
            }
        }

        setupStartScreen();

        // A configured fragment class needs a public no-argument constructor; any reflection
        // failure is logged and ResultFragment is used instead.
        if (configuration.getFragmentClass() != null) {
            try {
                livenessFragment = (CaptureFragment) configuration.getFragmentClass()
                        .getConstructor().newInstance();
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                Logger.error(e);
            }
        }
        if (livenessFragment == null) {
            livenessFragment = new ResultFragment();
        }

        getSupportFragmentManager().beginTransaction().replace(ViewIds.fragmentContainer, livenessFragment).commitAllowingStateLoss();

        faceAreaView.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // livenessService is null when onCreate returned early for a missing permission or camera.
        if (livenessService != null) {
            livenessService.clearListeners();
        }

        if (startLatch != null) {
            // Releases a thread still blocked in awaitStartModel; it then checks finished before
            // starting anything.
            startLatch.countDown();
        }
    }


    //endregion

    @Override
    protected void onPause() {
        // Sensor listeners are removed on every pause. If a session is running, the face module is
        // asked to abort while it is active, otherwise the base frame state is reset; then
        // stopLiveness builds a PROCESSING_TIMEOUT failure and capture stops.
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }

        if (!livenessActive) {
            return;
        }

        Logger.debug("Stop liveness by timeout");
        if (faceModuleActive) {
            Logger.debug("Abort face detector module");
            faceModule.requestAbort();
        } else {
            resetFrameState();
        }

        stopReason = 3;
        stopLiveness();
        stopCapture();
    }

    @Override
    protected void onResume() {
        // Both sensors are registered when present; a device without one of them simply keeps that
        // array unchanged.
        super.onResume();

        if (sensorManager == null) {
            return;
        }

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }

        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // clear all pending messages
        if (this.mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first three values are copied. The orientation is recomputed from the latest
        // accelerometer and magnetometer pair after every event, whichever sensor sent it.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float[] values = event.values;
            float[] target = this.accelerometerValues;
            System.arraycopy(values, 0, target, 0, target.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            float[] values = event.values;
            float[] target = this.magnetometerValues;
            System.arraycopy(values, 0, target, 0, target.length);
        }
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrix(rotationMatrix, null, this.accelerometerValues, this.magnetometerValues);
        SensorManager.getOrientation(rotationMatrix, this.orientationValues);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onCaptureStateChanged(boolean state) {
        super.onCaptureStateChanged(state);
        // The progress indicator is hidden on every capture state change, whatever the new state.
        uiFragment.setProgressVisibility(View.INVISIBLE);
    }

    @Override
    public void onPrimary() {
        // Restart from the result screen: hints come back, the face area is reset, status is sent
        // again, and the start and camera panels are shown while the result fragment is hidden.
        Logger.debug("Restart liveness session");
        stopReason = 0;
        uiFragment.setHintEnabled(true);
        faceAreaView.reset();
        sendStatus();
        findViewById(ViewIds.startPanel).setVisibility(View.VISIBLE);
        findViewById(ViewIds.cameraPanel).setVisibility(View.VISIBLE);
        findViewById(ViewIds.fragmentContainer).setVisibility(View.INVISIBLE);
        faceAreaView.invalidate();
    }

    @Override
    public void onAction() {
        Logger.debug("Click on close button in liveness activity");
        cancelProcess();
        super.onAction();
    }

    @Override
    public void onSecondary() {
        // Cancel behaves exactly like close: the current or a CANCELLED result is delivered and
        // the base close action runs.
        Logger.debug("Click on cancel button in liveness activity");
        cancelProcess();
        super.onAction();
    }

    @Override
    public void onNoFace() {
        // A frame failure is delivered at once without consulting canRetry, so it ends the
        // activity whatever attempts remain.
        deliverResult(new LivenessResult.Builder().setError(new CaptureFailure(LivenessError.PROCESSING_FRAME_FAILED)).build());
    }
}
