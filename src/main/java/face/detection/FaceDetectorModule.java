/*
 * Runs a face liveness session on camera frames through the FaceEngine core and reports outcomes
 * to a FaceDetectorCallback on the main thread. detectOvals starts the session and stores the
 * frame width, height, rotation and mirroring. Every later runDetection passes these to the core,
 * so detectOvals must be called before frames are sent. detectFrame pauses the module and hands
 * each accepted frame to a new thread. runDetection then either resumes the module or leaves it
 * paused when it hands a result over, so no new frame is taken while one is in flight.
 * requestAbort waits on frameLatch for that frame before ending the session.
 */
package face.detection;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.facesdk.FaceCaptureBaseActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single pause flag inherited from the base class gates frames, and each accepted frame runs on
 * a thread of its own.
 */
public class FaceDetectorModule extends PausableModule<FaceEngine> {
    private final FaceDetectorCallback callback;
    private int rotation;
    private int height;
    private boolean mirrored;
    private int width;
    /**
     * Created by each abort and counted down by resume; it is volatile because the abort thread
     * writes it and the detection thread reads it.
     */
    private volatile CountDownLatch frameLatch;
    /**
     * The last processing stage the core reported; a change in stage is delivered as a raw frame.
     */
    private ProcessingStage processingStage = ProcessingStage.eFL_ProcessingStage_Normal;
    /**
     * The last target sector seen, compared with each result so the UI is told only when the
     * sector changes.
     */
    private int targetSector = 0;
    /**
     * All callbacks are posted here so that they run on the main thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public interface FaceDetectorCallback {
        void onAbortResult(byte[] data, String publicKey);

        void onFaceResult(byte[] data, String publicKey);

        void onFrameProcessed(byte[] data, int sector);

        void onNoFace();

        void onSectorResult(String image, byte[] data, String publicKey);
    }

    public FaceDetectorModule(Context context, FaceDetectorCallback callback) {
        super(FaceEngineFactory.create(context));
        this.callback = callback;
    }

    private void deliverFrame(ByteBuffer data, LivenessResult result) {
        // data.array() needs a ByteBuffer backed by an accessible array; a direct or read-only
        // buffer throws.
        this.callback.onFrameProcessed(data.array(), result.targetSector);
    }

    private void deliverFaceResult(LivenessResult result, LivenessResult.PageSet.Segment.Region faceRegion) {
        ((FaceCaptureBaseActivity) this.callback).onProcessingState(result.message, result.messageStyle, result.readiness, result.currentSector, faceRegion, result.bounds, result.processingStage);
    }

    private void deliverDetectionResult(LivenessResult result, DetectorResponse response) {
        // images[0] exists because runDetection takes this branch only when images is non-empty.
        this.callback.onSectorResult(result.images[0], response.data, result.publicKey);
    }

    private void deliverAbortResult(DetectorResponse response, LivenessResult abortResult) {
        this.callback.onAbortResult(response.data, abortResult.publicKey);
    }

    /**
     * Waits for any in-flight frame to resume the module, then pauses and asks the core for its final
     * result.
     */
    private void abortDetection() {
        // The latch is set before the busy check, so a frame that resumes in between counts it
        // down.
        this.frameLatch = new CountDownLatch(1);
        if (super.isPaused()) {
            try {
                Logger.debug("Waiting when frame detection complete...");
                // Blocks this background thread until resume counts the latch down; if the frame
                // branch never resumes, it waits indefinitely.
                this.frameLatch.await();
            } catch (InterruptedException e) {
                Logger.error(e);
            }
        }
        Logger.debug("Set detector on pause before abort operation");
        // Pausing makes detectFrame skip frames during the abort, and the module stays paused
        // afterwards until resume or resetDetector is called.
        super.pause();
        Logger.debug("Run abourt operation");
        DetectorResponse abortCoreResult = core.abortSession();
        // A null core result returns without any callback.
        if (abortCoreResult == null) {
            return;
        }
        // An abort response that cannot be parsed is reported as no face.
        LivenessResult result = ResultParser.parseResult(abortCoreResult.response);
        if (result == null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onNoFace();
                }
            });
        } else {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    deliverAbortResult(abortCoreResult, result);
                }
            });
        }
    }

    private void deliverFaceOutcome(DetectorResponse response, LivenessResult result) {
        this.callback.onFaceResult(response.data, result.publicKey);
    }

    private void setTargetSector() {
        ((FaceCaptureBaseActivity) this.callback).onTargetSectorChanged(this.targetSector);
    }

    @Override
    public void resume() {
        Logger.debug("Resume face detection module");
        super.resume();
        // Releases an abortDetection that is waiting for the current frame; counting down a latch
        // that is already released has no effect.
        CountDownLatch countDownLatch = this.frameLatch;
        if (countDownLatch != null) {
            countDownLatch.countDown();
        }
    }

    public FaceGeometry detectOvals(FaceImageData data, int width, int height, int rotation, boolean mirrored, int displayBrightness, int batteryLevel, float horizontalViewAngle, float focalLength, Integer resolution) {
        List<PointPair> list;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.mirrored = mirrored;
        DetectorResponse response = core.startSession(data, width, height, displayBrightness, batteryLevel, horizontalViewAngle, focalLength, null);
        if (response == null) {
            return null;
        }
        String str = response.response;
        // A missing or empty response and malformed JSON all give null instead of geometry.
        if (str == null || str.isEmpty()) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        FaceGeometry faceGeometry = new FaceGeometry();
        JSONArray ovalsArray = json.optJSONArray("ovals");
        if (ovalsArray != null) {
            list = new ArrayList<>();
            for (int i = 0; i < ovalsArray.length(); i++) {
                JSONObject detectionObj = ovalsArray.optJSONObject(i);
                if (detectionObj != null) {
                    // Each oval's axisX/axisY point goes into topLeft and its center into
                    // bottomRight. Ovals without a center object are dropped, and missing numbers
                    // read as 0.
                    int axisX = detectionObj.optInt("axisX");
                    int axisY = detectionObj.optInt("axisY");
                    Point axis = new Point(axisX, axisY);
                    JSONObject centerObj = detectionObj.optJSONObject("center");
                    if (centerObj != null) {
                        Point center = new Point(centerObj.optInt("x"), centerObj.optInt("y"));
                        PointPair pointPair = new PointPair();
                        pointPair.topLeft = axis;
                        pointPair.bottomRight = center;
                        list.add(pointPair);
                    }
                }
            }
        } else {
            // Without an ovals array, the points list is null rather than empty.
            list = null;
        }
        faceGeometry.points = list;
        // The sector count is stored as width and the step count as height; absent keys give 0.
        faceGeometry.width = json.optInt("numSectors");
        faceGeometry.height = json.optInt("numSteps");
        return faceGeometry;
    }

    public void detectFrame(final Context context, final ByteBuffer data, final String frameParams) {
        // A frame is dropped while the module is paused, while the core is missing, or while the
        // core is paused.
        if (super.isPaused() || core == null || core.isPaused()) {
            Logger.debug("Face detector skipped frame");
        } else {
            Logger.debug("Set detector on pause before detection");
            // Pausing on the caller's thread before the worker starts keeps the next frame from
            // being accepted while this one is processed.
            super.pause();
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    runDetection(context, data, frameParams);
                }
            }).start();
        }
    }

    private void runDetection(Context context, ByteBuffer data, String frameParams) {
        Logger.debug("Run face detection");
        // Uses the width, height, rotation and mirroring stored by the last detectOvals call.
        DetectorResponse response = core.processImage(context, data, this.width, this.height, this.rotation, this.mirrored, frameParams);
        if (response == null) {
            // With no core response, the frame is released so the next one is accepted.
            resume();
            return;
        }
        // Status 4 returns without resuming, so the module stays paused after a no-face result.
        if (FaceStatus.fromValue(response.code) == 4) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onNoFace();
                }
            });
            return;
        }
        final LivenessResult result = ResultParser.parseResult(response.response);
        // A result that cannot be parsed reports no face and leaves the module paused.
        if (result == null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    callback.onNoFace();
                }
            });
            return;
        }
        // Delivery branches that hand the frame over stay paused; the others resume right away.
        int resultType = StateTable.toZeroBased(result.status);
        if (resultType == 0) {
            // Status 1 without images is treated as no face and stays paused.
            if (result.images == null || result.images.length == 0) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        callback.onNoFace();
                    }
                });
                return;
            } else {
                final DetectorResponse finalResponse = response;
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        deliverDetectionResult(result, finalResponse);
                    }
                });
            }
        } else if (resultType == 1) {
            // A stage change takes precedence: the new stage and sector are recorded and the raw
            // frame is handed over while the module stays paused.
            if (result.processingStage != this.processingStage) {
                this.processingStage = result.processingStage;
                this.targetSector = result.targetSector;
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        deliverFrame(data, result);
                    }
                });
                return;
            } else if (result.targetSector != this.targetSector) {
                Logger.debug("Module, set new target sector to: " + result.targetSector);
                this.targetSector = result.targetSector;
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        setTargetSector();
                    }
                });
            } else {
                LivenessResult.PageSet debugOutput = result.debugOutput;
                LivenessResult.PageSet.Segment[] faces;
                final LivenessResult.PageSet.Segment.Region faceRegion;
                // The face region is the orientation of the first face in the debug output, or
                // null when there is none.
                if (debugOutput != null && (faces = debugOutput.faces) != null && faces.length > 0) {
                    faceRegion = faces[0].orientation;
                } else {
                    faceRegion = null;
                }
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        deliverFaceResult(result, faceRegion);
                    }
                });
            }
            // Every status-2 path except a stage change reaches this resume.
            resume();
        } else {
            if (resultType == 2) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        deliverFaceOutcome(response, result);
                    }
                });
                return;
            }
            // Statuses other than 1, 2 and 3 free the module for the next frame.
            resume();
        }
    }

    public void requestAbort() {
        Logger.debug("Called abort process");
        // Runs on a thread of its own because abortDetection may block on the frame latch.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                abortDetection();
            }
        }).start();
    }

    /**
     * Reports whether the core is paused, not this module's pause flag.
     */
    public boolean isBusy() {
        return core.isPaused();
    }

    public void pauseDetection() {
        // Pauses the core rather than the module flag; detectFrame still skips frames because it
        // also checks core.isPaused.
        core.pause();
    }

    public void resetDetector() {
        Logger.debug("Reset face detection module");
        Logger.debug("Public reset face detector module");
        // Resuming lifts the pause and releases any waiting abort. processingStage goes back to
        // Normal so that the next non-Normal stage counts as a change, while targetSector keeps
        // its last value.
        resume();
        this.processingStage = ProcessingStage.eFL_ProcessingStage_Normal;
    }
}
