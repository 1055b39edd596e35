/*
 * Drives FaceCaptureActivity under Robolectric with native graphics and the TestHost camera
 * shadow, always entering through the SDK's startFaceCapture. Each test starts a capture that
 * reports into the shared result reference, then feeds synthetic frames or clicks the UI and
 * checks the CaptureResult delivered. Together the tests cover a successful capture, the menu,
 * camera-switch and close buttons, back press, an external stop, and the error codes of the start
 * and capture paths. startCapture must run before feed or the controller is used, because it opens
 * the screen and stores its controller.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.R;

import codes.CaptureErrorCode;

import face.detection.ProgressSectorView;

import model.LivenessMode;

import response.CaptureResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestHost.DeviceCamera.class)
public class FaceCaptureTest extends ServiceHostTest {
    /**
     * Filled by the capture callback. Tests poll it to learn that a capture ended, and reset it to
     * null between captures so an earlier result is not mistaken for a later one.
     */
    private final AtomicReference<CaptureResult> result = new AtomicReference<>();
    /**
     * Holds the controller of the screen opened most recently by startCapture. backAndStop uses it
     * to pause and resume that screen.
     */
    private ActivityController<FaceCaptureActivity> controller;

    /**
     * Feeds face frames until the capture completes, checking the framing hint and the sector
     * progress on the way. It then checks the returned image and waits for the default video tag
     * at the service.
     */
    @Test
    public void capturesTheFaceTheCoreFinds() throws Exception {
        FaceCaptureActivity activity = startCapture();
        TextView hint = activity.uiFragment.getView().findViewById(R.id.hintText);

        // After the first frame the hint asks for framing, and the face oval has been laid out.
        feed(activity, 0);
        assertEquals(activity.getString(R.string.hint_framing), hint.getText().toString());
        assertNotNull(activity.faceAreaView.getOvalRectF());
        feed(activity, 1);
        // After the second frame, one of the progress sectors shows exactly 0.4.
        assertTrue("the second frame's progress is shown", shownProgress(activity.faceAreaView).contains(0.4f));
        // Stops at index 19 or as soon as the callback fires. The expression i % 3 cycles the
        // offsets 0, 1, 2 passed to faceFrame.
        for (int i = 2; i < 20 && result.get() == null; i++) {
            feed(activity, i % 3);
        }
        // Waits, instead of reading once, because the result can arrive after the feeding loop
        // returns.
        TestHost.await(() -> result.get() != null);

        assertNull(result.get().getError());
        assertEquals(LivenessMode.LIVE, result.get().getImage().getMode());
        // The bitmap's width equals the frame height, so the image comes back a quarter turn from
        // the raw frame.
        assertEquals(TestHost.FRAME_HEIGHT, result.get().getImage().getBitmap().getWidth());
        assertTrue(activity.isFinishing());
        // The video tag is checked separately by waiting until the service's recorded tags include
        // default.
        TestHost.await(() -> service.getVideoTags().contains("default"));
    }

    /**
     * Covers the buttons in sequence. With no torch, the menu lights the screen: a different
     * overlay colour and full window brightness. The back button switches cameras and wraps
     * around, after which the menu uses the torch. Close reports CANCEL.
     */
    @Test
    public void userControls() throws Exception {
        FaceCaptureActivity activity = startCapture();
        View ui = activity.uiFragment.getView();

        // Keeps the normal overlay colour, so the screen-light mode and its reset after switching
        // can both be detected.
        int darkOverlay = activity.faceAreaView.getOverlayColor();
        ui.findViewById(R.id.menuButton).performClick();
        assertTrue("no torch: the screen lights the face", activity.isToggled());
        assertNotEquals(darkOverlay, activity.faceAreaView.getOverlayColor());
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);

        ui.findViewById(R.id.backButton).performClick();
        // The first switch opens camera 0, and the overlay is back to normal, so switching ends
        // the screen light.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(darkOverlay, activity.faceAreaView.getOverlayColor());
        // The preview of the newly opened camera is started before the menu is pressed again.
        TestHost.startPreview(activity);
        ui.findViewById(R.id.menuButton).performClick();
        assertTrue("the back camera's torch", TestHost.cameraFragment(activity).isTorchOn());
        ui.findViewById(R.id.backButton).performClick();
        // A second switch goes back from 0 to 1.
        assertEquals("switching wraps around", 1, ShadowCamera.getLastOpenedCameraId());

        ui.findViewById(R.id.closeButton).performClick();
        assertEquals(CaptureErrorCode.CANCEL, result.get().getError().getErrorCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * Back press reports CANCEL, and a finished screen that is paused and resumed finishes again.
     * An external stopFaceCapture closes the screen without calling the callback.
     */
    @Test
    public void backAndStop() throws Exception {
        FaceCaptureActivity activity = startCapture();
        activity.onBackPressed();
        assertEquals(CaptureErrorCode.CANCEL, result.get().getError().getErrorCode());
        controller.pause().resume();
        assertTrue("a finished screen that resumes closes again", activity.isFinishing());

        // Cleared so the final null check proves that the stop delivered no result.
        result.set(null);
        activity = startCapture();
        sdk.stopFaceCapture(RuntimeEnvironment.getApplication());
        // The stop may take effect after the call returns, hence the wait.
        TestHost.await(activity::isFinishing);
        assertNull("a stopped capture reports nothing", result.get());
    }

    /**
     * Walks the error codes in order: null callback, null context, a second start while one runs,
     * timeout without a face, denied camera permission, no camera, and start after deinitialize.
     * Each step relies on the state the previous one left, so the order matters.
     */
    @Test
    public void captureErrorPaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no callback there is nothing to check. The call only must not throw.
        sdk.startFaceCapture(app, null);
        sdk.startFaceCapture(null, result::set);
        assertEquals(CaptureErrorCode.CONTEXT_IS_NULL, result.get().getError().getErrorCode());
        FaceCaptureActivity activity = startCapture();
        // The screen from startCapture is still running, so a second start is refused with
        // IN_PROGRESS_ALREADY while the first capture goes on.
        sdk.startFaceCapture(app, result::set);
        assertEquals(CaptureErrorCode.IN_PROGRESS_ALREADY, result.get().getError().getErrorCode());

        // Reset so the TIMEOUT check reads the first capture's own result, not the refusal.
        result.set(null);
        // Faceless frames are fed until the capture gives up and reports TIMEOUT.
        TestHost.feedUntil(activity, () -> result.get() != null, i -> TestHost.noFaceFrame());
        assertEquals("no face until the core gives up", CaptureErrorCode.TIMEOUT, result.get().getError().getErrorCode());

        // With the camera permission denied, the new screen shows its error view, and that view's
        // close button reports CAMERA_NO_PERMISSION.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        activity = startCapture();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorView).getVisibility());
        activity.findViewById(R.id.errorView).findViewById(R.id.closeButton).performClick();
        assertEquals(CaptureErrorCode.CAMERA_NO_PERMISSION, result.get().getError().getErrorCode());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the shadow camera info cleared, no camera opens, so back press reports
        // CAMERA_NOT_AVAILABLE rather than CANCEL.
        ShadowCamera.clearCameraInfo();
        startCapture().onBackPressed();
        assertEquals(CaptureErrorCode.CAMERA_NOT_AVAILABLE, result.get().getError().getErrorCode());

        // After deinitialize, a start is refused at once with NOT_INITIALIZED.
        sdk.deinitialize();
        sdk.startFaceCapture(app, result::set);
        assertEquals(CaptureErrorCode.NOT_INITIALIZED, result.get().getError().getErrorCode());
    }

    /**
     * The progress of each sector the face area shows.
     */
    private static List<Float> shownProgress(ViewGroup faceArea) {
        // Reads the private progress field of each ProgressSectorView child by reflection, in
        // child order. Other children are skipped, so an area with no sectors gives an empty list.
        List<Float> progress = new ArrayList<>();
        for (int i = 0; i < faceArea.getChildCount(); i++) {
            if (faceArea.getChildAt(i) instanceof ProgressSectorView) {
                progress.add(ReflectionHelpers.<Float>getField(faceArea.getChildAt(i), "progress"));
            }
        }
        return progress;
    }

    private FaceCaptureActivity startCapture() throws Exception {
        // The capture request is made first, and then the controller opens the screen.
        sdk.startFaceCapture(RuntimeEnvironment.getApplication(), result::set);
        controller = TestHost.open(FaceCaptureActivity.class);
        return controller.get();
    }

    private void feed(FaceCaptureActivity activity, int dx) throws InterruptedException {
        // Frames come from TestHost.faceFrame(dx). The condition passed on is that the callback
        // has delivered a result.
        TestHost.feed(activity, TestHost.faceFrame(dx), 0, () -> result.get() != null);
    }

}
