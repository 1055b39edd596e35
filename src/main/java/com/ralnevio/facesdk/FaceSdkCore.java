package com.ralnevio.facesdk;

import android.content.Context;
import android.util.Patterns;

import java.lang.ref.WeakReference;

import app.face.ImageRequest;

import process.ProcessRequest;

import face.detection.CoreVerifier;
import face.detection.ProcessorFactory;
import face.detection.RequestFactory;

import logging.Logger;

import callback.CaptureCallback;
import callback.ImageCallback;
import callback.InitCallback;
import callback.LivenessCallback;
import callback.ProcessCallback;

import config.CaptureConfig;
import config.LivenessConfig;
import config.ProcessConfig;

import results.ProcessResult;

import codes.CaptureErrorCode;
import codes.InitStatus;
import status.LivenessError;
import codes.ProcessingErrorCode;
import codes.RequestErrorCode;

import errors.CaptureError;
import errors.CaptureFailure;
import errors.InitError;
import errors.InputException;
import errors.ProcessingError;

import listeners.CaptureActivity;
import listeners.ResponseListener;

import response.CaptureResult;
import results.LivenessResult;

import results.ProcessResultHolder;

import util.AppContextProvider;

/**
 * Face SDK core class
 */
public final class FaceSdkCore extends CaptureController {
    /**
     * Lazily created by getInstance with no locking, so the first call should come from one
     * thread, normally the main thread.
     */
    static FaceSdkCore instance;
    /**
     * Held weakly so the SDK never keeps the client's listener alive. A collected listener yields
     * null from get().
     */
    WeakReference<ResponseListener> listenerRef;

    private FaceSdkCore() {
    }

    /**
     * Get the instance of the FaceSdkCore. This is a singleton class.
     *
     * @return returns instance
     */
    public static FaceSdkCore getInstance() {
        // The check-then-create is not atomic. Two threads racing here could each build their own
        // instance.
        if (instance == null) {
            instance = new FaceSdkCore();
        }

        return instance;
    }

    /**
     * Initialize SDK
     *
     * @param context
     * @param completion
     */
    public void init(Context context, InitCallback completion) {
        // With no callback there is nowhere to report the outcome, so the call is silently
        // dropped.
        if (completion == null) {
            return;
        }

        if (context == null) {
            completion.onInitCompleted(false, new InitError(InitStatus.CONTEXT_IS_NULL));
            return;
        }
        AppContextProvider.setContext(context);

        // Repeated init calls after a successful one report success at once and do not verify
        // again.
        if (isInitialized()) {
            completion.onInitCompleted(true, null);
            return;
        }

        // The flag is read, not set, here. Two calls that arrive before verification marks itself
        // in progress can both start.
        if (CoreVerifier.loading) {
            completion.onInitCompleted(false, new InitError(InitStatus.IN_PROGRESS_ALREADY));
            return;
        }

        // Verification runs on a thread of its own, so the callback may arrive off the main
        // thread.
        new Thread(() -> initialize(context, completion)).start();
    }

    /**
     * True when a verify succeeded and no deinitialize has succeeded since.
     */
    public boolean isInitialized() {
        return initialized;
    }

    private void initialize(Context context, InitCallback completion) {
        CoreVerifier.verify(context, (success, error) -> onInitResult(completion, success, error));
    }

    private void onInitResult(InitCallback initCallback, boolean success, InitError error) {
        // Only a successful verify marks the core initialized. A failure leaves the previous state
        // untouched.
        if (success) initialized = true;
        initCallback.onInitCompleted(success, error);
    }

    /**
     * Deinitialize the SDK
     *
     * @return true if the core was deinitialized
     */
    public boolean deinitialize() {
        // Calling this when not initialized is a no-op that returns false.
        if (!isInitialized()) {
            return false;
        }
        boolean deinitialized = CoreVerifier.deinitialize();
        if (deinitialized) {
            // The flag is cleared only when the verifier confirms deinitialization. Otherwise the
            // core stays initialized.
            initialized = false;
        }
        return deinitialized;
    }

    /**
     * Process image request with default configuration
     *
     * @param imageReq      - input image request
     * @param processCallback - handler for api response
     */
    public void process(ProcessRequest imageReq, ProcessCallback processCallback) {
        processWithConfig(imageReq, new ProcessConfig.Builder().build(), processCallback);
    }

    /**
     * Process image request
     *
     * @param imageReq         - input image request
     * @param processConfig    - processing configuration
     * @param processCallback  - handler for api response
     **/
    public void processWithConfig(ProcessRequest imageReq, ProcessConfig processConfig, ProcessCallback processCallback) {
        // A null callback is only logged, because no result can be delivered.
        if (processCallback == null) {
            Logger.log("Completion is null");
            return;
        }

        if (imageReq == null) {
            processCallback.onProcessCompleted(new ProcessResultHolder.Builder().setError(new ProcessingError(
                    ProcessingErrorCode.PROCESSING_FAILED, "Input request cannot be null")).build());
            return;
        }

        // A new request is built per call from the current service URL and listener, so later URL
        // changes affect only later calls.
        ProcessorFactory faceApiRequest = (ProcessorFactory) RequestFactory.createRequest(getServiceUrl(), listenerRef);
        faceApiRequest.sendProcessRequest(imageReq, processCallback::onProcessCompleted);
    }

    /**
     * Send image request to the server
     *
     * @param imageRequest       - input request
     * @param imageResponseListener - handler for api response
     */
    public void processImage(ImageRequest imageRequest, ImageCallback imageResponseListener) {
        // The checks run in order and only the first failure is reported, so the callback fires
        // exactly once with an error, or the request is sent.
        boolean canSend = true;
        if (imageResponseListener == null) {
            Logger.log("Completion is null");
            canSend = false;
        } else if (imageRequest == null) {
            ProcessResult.Builder result = new ProcessResult.Builder().setError(new InputException(
                    RequestErrorCode.REQUEST_FAILED, "Input request cannot be null"));
            imageResponseListener.onImageProcessed(result.build());
            canSend = false;
        } else if (imageRequest.getImage() == null) {
            ProcessResult.Builder result = new ProcessResult.Builder().setError(new InputException(
                    RequestErrorCode.REQUEST_FAILED, "Image cannot be null"));
            imageResponseListener.onImageProcessed(result.build());
            canSend = false;
        } else if (imageRequest.getType() == null && imageRequest.getResult() == null) {
            ProcessResult.Builder result = new ProcessResult.Builder().setError(new InputException(
                    RequestErrorCode.REQUEST_FAILED, "Configuration and scenario cannot be null both"));
            imageResponseListener.onImageProcessed(result.build());
            canSend = false;
        }

        if (!canSend) {
            return;
        }

        ProcessorFactory faceApiRequest = (ProcessorFactory) RequestFactory.createRequest(getServiceUrl(), listenerRef);
        faceApiRequest.sendImageRequest(imageRequest, imageResponseListener::onImageProcessed);
    }

    /**
     * Start face capture with default configuration
     *
     * @param context
     */
    public void startFaceCapture(Context context, CaptureCallback completion) {
        // The default configuration passes camera id -1, which the capture activity treats as
        // "pick the first front camera".
        startFaceCaptureWithConfig(context, new CaptureConfig.Builder().setFeatureEnabled(true).setCameraId(-1).build(), completion);
    }

    /**
     * Start face capture with custom configuration
     *
     * @param context
     */
    public void startFaceCaptureWithConfig(Context context, CaptureConfig config, CaptureCallback completion) {
        // A null completion is only logged, and capture is not started.
        if (completion == null) {
            Logger.log("Completion is null");
        }else if (context == null) {
            Logger.log("Context is null");
            CaptureResult.Builder result = new CaptureResult.Builder();
            completion.onCaptureCompleted(result.setError(new CaptureError(CaptureErrorCode.CONTEXT_IS_NULL)).build());

        } else if (!initialized){//check FaceSDK initialized
            Logger.log("FaceSDK core is not initialized");
            CaptureResult.Builder result = new CaptureResult.Builder();
            completion.onCaptureCompleted(result.setError(new CaptureError(CaptureErrorCode.NOT_INITIALIZED)).build());
        } else if (active) {
            Logger.log("Is detecting face already");
            CaptureResult.Builder result = new CaptureResult.Builder();
            completion.onCaptureCompleted(result.setError(new CaptureError(CaptureErrorCode.IN_PROGRESS_ALREADY)).build());

        } else {
            // The callback is stored before the activity starts, so the activity can report
            // through it when it finishes.
            this.captureCallback = completion;
            startCameraActivity(context, config, FaceCaptureActivity.class);
        }
    }

    /**
     * Start liveness capture
     * @param context
     * @param livenessCallback
     */
    public void startLiveness(Context context, LivenessCallback livenessCallback) {
        startLivenessWithConfig(context, new LivenessConfig.Builder().setFeatureEnabled(true).build(), livenessCallback);
    }

    /**
     * @param context
     * @param config
     * @param livenessCallback
     */
    public void startLivenessWithConfig(Context context, LivenessConfig config, LivenessCallback livenessCallback) {
        // The same active flag as in face capture is checked, so face capture and liveness cannot
        // run at the same time.
        if (livenessCallback == null) {
            Logger.log("Completion is null");
        } else if (context == null) {
            Logger.log("Context is null");
            LivenessResult.Builder result = new LivenessResult.Builder();
            livenessCallback.onLivenessCompleted(result.setError(new CaptureFailure(LivenessError.CONTEXT_IS_NULL)).build());
        } else if (!initialized){ //check FaceSDK initialized
            Logger.log("FaceSDK core is not initialized");
            LivenessResult.Builder result = new LivenessResult.Builder();
            livenessCallback.onLivenessCompleted(result.setError(new CaptureFailure(LivenessError.NOT_INITIALIZED)).build());
        } else if (active) {
            Logger.log("Is detecting face already");
            LivenessResult.Builder result = new LivenessResult.Builder();
            livenessCallback.onLivenessCompleted(result.setError(new CaptureFailure(LivenessError.IN_PROGRESS_ALREADY)).build());
        } else {
            // Liveness keeps its callback in livenessCallback, separate from the face-capture
            // callback, so stopping one does not clear the other.
            this.livenessCallback = livenessCallback;
            startCameraActivity(context, config, LivenessCaptureActivity.class);
        }
    }


    /**
     * Method to stop capture activity
     * @param context
     */
    public void stopFaceCapture(Context context) {
        // The face-capture callback is dropped after the activity is told to finish, so it
        // receives no late result.
        finishCapture(context);
        captureCallback = null;
    }

    /**
     * Method to stop capture activity
     * @param context
     */
    public void stopLiveness(Context context) {
        // The liveness callback is dropped after the activity is told to finish, so it receives no
        // late result.
        finishCapture(context);
        livenessCallback = null;
    }

    /**
     * @param listener response listener
     */
    public void setListener(ResponseListener listener) {
        // Wrapping here means a null listener still gives a non-null reference whose get() returns
        // null.
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Get the server url set by the client
     *
     * @return the custom server url, or null when none is set or it is the default one
     */
    public String getCustomServiceUrl() {
        // The built-in default URL is reported as null, so callers see only URLs they set
        // themselves.
        return serviceUrl != null && !serviceUrl.equals(DEFAULT_SERVICE_URL) ? serviceUrl : null;
    }

    public void setSessionListener(CaptureActivity captureActivity) {
        // Kept weakly so the SDK does not extend the capture activity's lifetime.
        activityRef = new WeakReference<>(captureActivity);
    }

    /**
     * Get version of FaceSDK Core
     *
     * @return return version of FaceSDK Core
     */
    public String getVersion() {
        return "5.1.2371";
    }

    /**
     * Set server url to the SDK. An invalid url resets it to null.
     *
     * @param newUrl server url
     */
    public void setServiceUrl(String newUrl) {
        // Any string that fails Android's WEB_URL pattern clears the URL instead of keeping the
        // old value.
        if (newUrl == null || !Patterns.WEB_URL.matcher(newUrl).matches()) {
            serviceUrl = null;
            return;
        }

        serviceUrl = !newUrl.endsWith("/") ? newUrl : newUrl.substring(0, newUrl.length() - 1);
    }
}
