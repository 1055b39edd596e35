package face.detection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import app.face.ImageRequest;

import codes.RequestErrorCode;

import errors.CaptureFailure;
import errors.InputException;
import errors.ProcessingError;
import errors.ServerException;

import logging.Logger;

import process.ProcessRequest;

import results.ProcessResult;
import results.ProcessResultHolder;

import status.ErrorMessages;
import status.LivenessError;

/**
 * Sends the SDK's requests to the face service, each on a worker thread, and hands the answers to
 * the callbacks on the main thread: face matching (a results task), image analysis (a face task)
 * and the liveness start and submit (config tasks).
 */
public abstract class AbstractRequestFactory implements RequestFactory.Callbacks {
    static final String MATCH_PATH = "/api/match";
    static final String DETECT_PATH = "/api/detect";
    static final String LIVENESS_START_PATH = "/api/liveness/start";
    static final String LIVENESS_SUBMIT_PATH = "/api/liveness/submit";

    /**
     * Shared by every JSON request; singletonMap is immutable, so no sender can add to it.
     */
    private static final Map<String, String> JSON_HEADERS = Collections.singletonMap("Content-Type", "application/json");

    interface FaceTask {
    }

    interface ResultsTask {
    }

    interface ConfigTask {
    }

    /**
     * Gets the service's liveness verdict.
     */
    public interface ProcessorListener extends SessionCallback {
    }

    /**
     * Read on the main thread when the verdict arrives; if it is null then, the verdict is
     * dropped.
     */
    ProcessorListener processorListener;
    /**
     * The start listener while a start request is out; cleared with the other listeners.
     */
    CaptureCallback factoryListener;
    /**
     * Copied into factoryListener each time a start request is sent.
     */
    CaptureCallback captureCallback;

    /**
     * Every answer is posted here, so the callbacks always run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The senders cast what these return: face and results tasks to BaseRequest, and config tasks
     * to ConfigRequest in submit. Any other type throws ClassCastException on the worker thread.
     */
    abstract FaceTask createFaceRequest();

    abstract ResultsTask createResultsRequest();

    abstract ConfigTask createConfigRequest();

    /**
     * Detects the faces of the request's images and compares them pairwise.
     */
    public void sendProcessRequest(ProcessRequest request, FaceCallback callback) {
        // Each request runs on its own new thread, with no pool and no way to cancel it.
        new Thread(() -> {
            ProcessResultHolder holder;
            try {
                byte[] body = RequestBuilder.buildRequest(request).getBytes(StandardCharsets.UTF_8);
                BaseRequest<?> task = (BaseRequest<?>) createResultsRequest();
                holder = FaceResultParser.parseResponse(request, task.send(task.baseUrl + MATCH_PATH, JSON_HEADERS, body));
            } catch (ProcessingError e) {
                holder = new ProcessResultHolder.Builder().setError(e).build();
            }
            // A final copy, because the lambda cannot capture holder, which is assigned in two
            // branches.
            ProcessResultHolder result = holder;
            mainHandler.post(() -> callback.onResult(result));
        }).start();
    }

    /**
     * Analyses the request's image as its scenario or configuration asks.
     */
    public void sendImageRequest(ImageRequest request, ResultCallback callback) {
        new Thread(() -> {
            ProcessResult result;
            try {
                byte[] body = RequestSerializer.serializeRequest(request).getBytes(StandardCharsets.UTF_8);
                BaseRequest<?> task = (BaseRequest<?>) createFaceRequest();
                result = AnalysisResultParser.parse(task.send(task.baseUrl + DETECT_PATH, JSON_HEADERS, body));
            } catch (InputException e) {
                result = new ProcessResult.Builder().setError(e).build();
            }
            // A final copy for the lambda, as result is assigned in two branches.
            ProcessResult answer = result;
            mainHandler.post(() -> callback.onResult(answer));
        }).start();
    }

    /**
     * Starts a liveness session with the device's state; the start listener gets the service's
     * configuration for the native core (as the image id) and the session's output name.
     */
    public void sendStatus(String outputName, int brightness, int battery) {
        // Set before the thread starts and read again when the answer is delivered, so clearing it
        // before then drops the answer.
        factoryListener = captureCallback;
        new Thread(() -> {
            FaceImageData data = new FaceImageData();
            try {
                JSONObject body = new JSONObject();
                body.put("outputName", outputName);
                body.put("metadata", DeviceInfo.addDeviceInfo(brightness, battery, null));
                BaseRequest<?> task = (BaseRequest<?>) createConfigRequest();
                DetectionOutcome outcome = task.send(task.baseUrl + LIVENESS_START_PATH, JSON_HEADERS,
                        body.toString().getBytes(StandardCharsets.UTF_8));
                if (outcome.error != null) {
                    data.error = toFailure(outcome.error, LivenessError.API_CALL_FAILED);
                } else {
                    // imageId holds the whole configuration text. An outputName in the answer wins
                    // over the one sent, e.g. sending "a" and getting {"outputName":"b"} gives
                    // "b".
                    data.imageId = outcome.message;
                    data.outputName = new JSONObject(outcome.message).optString("outputName", outputName);
                }
            } catch (JSONException e) {
                Logger.logException(e);
                // An answer that is not a JSON object ends here.
                data.error = new CaptureFailure(LivenessError.API_CALL_FAILED, e.getMessage());
            }
            mainHandler.post(() -> {
                // Read at delivery time on the main thread, not when the request was sent.
                CaptureCallback listener = factoryListener;
                if (listener != null) {
                    listener.onResult(data);
                }
            });
        }).start();
    }

    /**
     * Sends the native core's final payload for the service's verdict. The public key goes in the
     * headers; image is the captured face as base64 JPEG, or null when capture was aborted.
     */
    public void submit(Context context, String image, byte[] data, String publicKey, String imageId, String outputName) {
        new Thread(() -> {
            ConfigRequest task = (ConfigRequest) createConfigRequest();
            DetectionOutcome outcome = task.send(task.baseUrl + LIVENESS_SUBMIT_PATH + "?outputName=" + outputName,
                    new ClientHeaders(task, publicKey), data);
            // A verdict error from the service becomes PROCESSING_FRAME_FAILED, or NO_LICENSE,
            // with the service's error as its cause.
            StatusResponse status = outcome.error != null
                    ? new StatusResponse(toFailure(outcome.error, LivenessError.PROCESSING_FRAME_FAILED))
                    : StatusResponse.parse(outcome.message);
            // Stays null when capture was aborted; decodeByteArray gives null for bytes it cannot
            // decode, so the array may hold null.
            Bitmap[] images = null;
            if (image != null) {
                byte[] jpeg = Base64.decode(image, Base64.NO_WRAP);
                images = new Bitmap[]{BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)};
            }
            // The check carries imageId and outputName so the listener can tell which session it
            // belongs to.
            FaceCheck check = new FaceCheck(imageId, outputName, status, images);
            mainHandler.post(() -> {
                ProcessorListener listener = processorListener;
                if (listener != null) {
                    listener.onResult(check);
                }
            });
        }).start();
    }

    /**
     * A verdict the service gave becomes the given error, or NO_LICENSE, with the service's error
     * as its cause; any other failure of the call is API_CALL_FAILED.
     */
    private static CaptureFailure toFailure(LivenessException exception, LivenessError verdictError) {
        // No ServerException underneath means the service gave no verdict, e.g. the call itself
        // failed.
        if (!(exception.getNestedCause() instanceof ServerException)) {
            return new CaptureFailure(LivenessError.API_CALL_FAILED, exception.getMessage());
        }
        ServerException serverException = (ServerException) exception.getNestedCause();
        LivenessError error = serverException.getErrorMessages() == ErrorMessages.NO_LICENSE
                ? LivenessError.NO_LICENSE : verdictError;
        CaptureFailure failure = new CaptureFailure(error, exception.getMessage());
        // The service's error stays reachable as the cause.
        failure.initCause(serverException);
        return failure;
    }
}
