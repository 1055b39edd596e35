package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

import app.camera.R;

import config.LivenessConfig;

import model.LivenessStep;

import results.LivenessResult;

import status.ErrorMessages;
import status.LivenessError;
import status.LivenessOutcome;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestHost.DeviceCamera.class)
public class LivenessTest extends ServiceHostTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The SDK's result callback sets this value. Tests reset it to null before each new start, so
     * a wait for a non-null value sees only the newest report.
     */
    private final AtomicReference<LivenessResult> result = new AtomicReference<>();
    /**
     * Holds the controller of the most recently opened screen, so tests can pause that activity.
     */
    private ActivityController<LivenessCaptureActivity> controller;

    @Test
    public void passesALiveFace() throws Exception {
        AtomicReference<String> uploaded = new AtomicReference<>();
        // Stores the session id on a successful upload and null otherwise, so a non-null value
        // means an upload succeeded.
        listeners.CaptureActivity videoListener = (sessionId, success) -> uploaded.set(success ? sessionId : null);
        sdk.setSessionListener(videoListener);
        sdk.startLiveness(app, result::set);
        shadowOf(app).peekNextStartedActivity().removeExtra("serviceUrl");
        LivenessCaptureActivity activity = open();
        View go = activity.findViewById(R.id.goButton);
        // Go stays disabled until the intro video's completion listener fires; TestHost.go fires
        // that listener and then taps Go.
        assertFalse("Go waits for the intro video", go.isEnabled());
        TestHost.go(activity);
        assertTrue(go.isEnabled());

        capture(activity, true);

        // Counting the FaceSDK log lines with this message shows that one start opened exactly one
        // session.
        assertEquals("one session a start", 1, ShadowLog.getLogsForTag("FaceSDK").stream()
                .filter(log -> log.msg.equals("Called start new session")).count());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer).getVisibility());
        assertEquals(LivenessOutcome.PASSED, result.get().getOutcome());
        assertNull(result.get().getFailure());
        assertEquals(activity.session.imageId, result.get().getImageId());
        // Frames are 320x240 landscape, so an image width equal to FRAME_HEIGHT (240) shows the
        // reported image was turned upright.
        assertEquals(TestHost.FRAME_HEIGHT, result.get().getImages()[0].getWidth());
        // The upload report can come after the result, so the main looper keeps running until the
        // listener has set a value.
        TestHost.await(() -> uploaded.get() != null);
        assertEquals(activity.session.imageId, uploaded.get());
        assertTrue(service.getVideoTags().contains("liveness_default"));
    }

    @Test
    public void retriesARejectedCaptureUntilTheLimit() throws Exception {
        // With maxRetries 2, the first rejected capture shows a hint and a retry button instead of
        // a report; the second rejection reports the failure.
        sdk.startLivenessWithConfig(app, new LivenessConfig.Builder().setFeatureEnabled(true)
                .setSteps(LivenessStep.DONE_STEP).setMaxRetries(2).build(), result::set);
        LivenessCaptureActivity activity = open();
        TestHost.go(activity);

        // With live set to false, the same unshifted frame is fed on every turn, so the frames
        // lack the motion of a live face and the capture is rejected.
        capture(activity, false);
        assertNull("a still picture gets another try", result.get());
        assertTrue(activity.findViewById(R.id.hint).isShown());
        assertEquals(activity.getString(R.string.face_issue_message),
                ((TextView) activity.findViewById(R.id.statusText)).getText().toString());

        activity.findViewById(R.id.retry).performClick();
        capture(activity, false);
        // The final failure pairs PROCESSING_FRAME_FAILED with the server's reason, which the next
        // lines check.
        LivenessError error = result.get().getFailure().getError();
        assertEquals(LivenessError.PROCESSING_FRAME_FAILED, error);
        assertEquals(ErrorMessages.ELECTRONIC_DEVICE_DETECTED, result.get().getFailure().getServerException().getErrorMessages());
    }

    @Test
    public void cancelBackTimeoutAndPause() throws Exception {
        // With maxRetries 1, a single failure ends the run, so each scenario below reports on its
        // first failure.
        LivenessConfig once = new LivenessConfig.Builder().setMaxRetries(1).build();
        sdk.startLivenessWithConfig(app, once, result::set);
        LivenessCaptureActivity activity = open();
        TestHost.go(activity);
        // Feeds shifting face frames until the oval has been laid out and the screen is marked
        // completed, and then closes the screen from the UI fragment.
        TestHost.feedUntil(activity, () -> activity.faceAreaView.getOvalRectF() != null && activity.completed,
                i -> TestHost.faceFrame(i % 3));
        activity.uiFragment.getView().findViewById(R.id.closeButton).performClick();
        TestHost.await(() -> result.get() != null);
        assertEquals(LivenessError.CANCELLED, result.get().getFailure().getError());
        assertEquals("the last frame, upright", TestHost.FRAME_HEIGHT, result.get().getImages()[0].getWidth());

        result.set(null);
        sdk.startLivenessWithConfig(app, once, result::set);
        // Pressing back on a freshly opened screen, before Go is tapped, also reports CANCELLED.
        open().onBackPressed();
        TestHost.await(() -> result.get() != null);
        assertEquals(LivenessError.CANCELLED, result.get().getFailure().getError());

        result.set(null);
        sdk.startLivenessWithConfig(app, once, result::set);
        LivenessCaptureActivity small = open();
        TestHost.go(small);
        // A face too small for the oval never satisfies the core, so frames are fed until the
        // timeout arrives; the service then gets a video tagged liveness_timeout.
        TestHost.feedUntil(small, () -> result.get() != null, i -> TestHost.smallFaceFrame());
        assertEquals("the core timed out", LivenessError.PROCESSING_TIMEOUT, result.get().getFailure().getError());
        TestHost.await(() -> service.getVideoTags().contains("liveness_timeout"));

        result.set(null);
        sdk.startLivenessWithConfig(app, once, result::set);
        LivenessCaptureActivity paused = open();
        TestHost.go(paused);
        TestHost.await(() -> !paused.completed);
        // Feeds one frame with count 0 and a stop condition that never holds. Pausing mid-capture
        // then ends the run as PROCESSING_TIMEOUT and uploads a video tagged liveness_inactive.
        TestHost.feed(paused, TestHost.faceFrame(1), 0, () -> false);
        controller.pause();
        TestHost.await(() -> result.get() != null);
        assertEquals(LivenessError.PROCESSING_TIMEOUT, result.get().getFailure().getError());
        TestHost.await(() -> service.getVideoTags().contains("liveness_inactive"));

        result.set(null);
        // With two retries, the small-face timeout only shows the hint, and the pause that follows
        // must not report a second failure.
        sdk.startLivenessWithConfig(app, new LivenessConfig.Builder().setMaxRetries(2).build(), result::set);
        LivenessCaptureActivity timedOut = open();
        TestHost.go(timedOut);
        TestHost.feedUntil(timedOut, () -> timedOut.findViewById(R.id.hint).isShown(), i -> TestHost.smallFaceFrame());
        controller.pause();
        // Sleeping and then idling the looper once (50 ms) gives any late result time to arrive
        // before the null check.
        Thread.sleep(300);
        TestHost.await(() -> true);
        assertNull("a pause after the timeout takes no second try", result.get());
    }

    @Test
    public void livenessErrorPaths() throws Exception {
        // A null callback has no one to report to. The null-context start below reports
        // CONTEXT_IS_NULL without any wait, so that report comes before startLiveness returns.
        sdk.startLiveness(app, null);
        sdk.startLiveness(null, result::set);
        assertEquals(LivenessError.CONTEXT_IS_NULL, result.get().getFailure().getError());

        sdk.startLiveness(app, result::set);
        LivenessCaptureActivity activity = open();
        // A second start while the first screen is open is refused with IN_PROGRESS_ALREADY,
        // delivered to the second callback.
        sdk.startLiveness(app, result::set);
        assertEquals(LivenessError.IN_PROGRESS_ALREADY, result.get().getFailure().getError());
        result.set(null);
        // stopLiveness finishes the open screen without any report, so the cleared result stays
        // null.
        sdk.stopLiveness(app);
        TestHost.await(activity::isFinishing);
        assertNull("a stopped liveness reports nothing", result.get());

        // Go is never tapped for this config, yet frames of an empty scene still produce a result,
        // ending with PROCESSING_FRAME_FAILED.
        LivenessConfig autoStart = new LivenessConfig.Builder().setSteps(LivenessStep.START_STEP).setMaxRetries(1).build();
        sdk.startLivenessWithConfig(app, autoStart, result::set);
        TestHost.feedUntil(open(), () -> result.get() != null, i -> TestHost.noFaceFrame());
        assertEquals(LivenessError.PROCESSING_FRAME_FAILED, result.get().getFailure().getError());

        // With camera permission denied, the screen shows its error view; closing it reports
        // CAMERA_NO_PERMISSION, which may arrive on a later looper turn, so the test polls for it.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        sdk.startLiveness(app, result::set);
        activity = open();
        activity.findViewById(R.id.errorView).findViewById(R.id.closeButton).performClick();
        TestHost.await(() -> result.get().getFailure().getError() == LivenessError.CAMERA_NO_PERMISSION);

        sdk.deinitialize();
        sdk.startLiveness(app, result::set);
        // After deinitialize, a start is refused with NOT_INITIALIZED at once, before any screen
        // opens.
        assertEquals(LivenessError.NOT_INITIALIZED, result.get().getFailure().getError());
    }

    /**
     * Opens the activity started by the last SDK call and keeps its controller for later pause
     * calls.
     */
    private LivenessCaptureActivity open() throws InterruptedException {
        controller = TestHost.open(LivenessCaptureActivity.class);
        return controller.get();
    }

    /**
     * Shows the face until the service's verdict is on the screen or reported.
     */
    private void capture(LivenessCaptureActivity activity, boolean live) throws InterruptedException {
        // Feeds only once the screen has a session, and stops when a result is reported or the
        // retry hint shows. Live frames shift by 0, 1 and 2 pixels in turn, while still frames
        // repeat one image.
        TestHost.await(() -> activity.session != null);
        TestHost.feedUntil(activity, () -> result.get() != null || activity.findViewById(R.id.hint).isShown(),
                i -> TestHost.faceFrame(live ? i % 3 : 0));
    }
}
