package com.ralnevio.facesdk;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import app.face.ImageRequest;

import faceservice.FaceServiceStub;

import images.InputImage;

import model.LivenessMode;

import process.ProcessRequest;

/**
 * The host app's part, with Robolectric as the device: starts the face service stand-in, sets up
 * the SDK, matches two pictures, analyses one, then runs face capture and liveness on frames from
 * the shadow camera, and prints each callback's result. Run it with
 * {@code mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestHost.DeviceCamera.class)
public class HostExample {
    /**
     * Every callback sets this through say, and waitForAnswer clears it, so each step waits for
     * its own answer rather than an earlier one.
     */
    private final AtomicBoolean answered = new AtomicBoolean();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and cameras must exist before init and before any capture screen opens.
        TestHost.device();
        FaceServiceStub service = FaceServiceStub.start();
        FaceSdkCore sdk = FaceSdkCore.getInstance();

        sdk.init(app, (success, error) -> say("init: " + success + ", error " + error));
        waitForAnswer();
        sdk.setServiceUrl(service.getUrl());

        ProcessRequest match = new ProcessRequest(Arrays.asList(
                new InputImage(TestHost.face(false), LivenessMode.LIVE), new InputImage(TestHost.face(true), LivenessMode.PRINTED)));
        sdk.process(match, result -> say("match: " + result.getDetections().size() + " detections, similarity "
                + result.getMatches().get(0).getSimilarity() + ", error " + result.getError()));
        waitForAnswer();

        sdk.processImage(ImageRequest.createQualityICAO(TestHost.face(false)), result -> say("ICAO quality: "
                + result.getFaces().get(0).getChecks().size() + " checks, error " + result.getError()));
        waitForAnswer();

        // startFaceCapture only starts the screen; TestHost.open builds it from the started
        // intent, and showFace supplies the camera frames.
        sdk.startFaceCapture(app, result -> say("face capture: " + result.getImage().getMode() + " image "
                + result.getImage().getBitmap().getWidth() + "x" + result.getImage().getBitmap().getHeight()
                + ", error " + result.getError()));
        showFace(TestHost.open(FaceCaptureActivity.class).get());

        sdk.startLiveness(app, result -> say("liveness: " + result.getOutcome() + ", session " + result.getSessionId()
                + ", failure " + result.getFailure()));
        LivenessCaptureActivity liveness = TestHost.open(LivenessCaptureActivity.class).get();
        // Liveness captures nothing until the intro video has ended and Go is tapped.
        TestHost.go(liveness);
        showFace(liveness);

        service.stop();
    }

    /**
     * The user shows a live face to the camera until the screen reports.
     */
    private void showFace(FaceCaptureBaseActivity<?> screen) throws InterruptedException {
        // Frames are fed only once the screen reports it is not completed.
        TestHost.await(() -> !screen.completed);
        // i % 3 moves the face 0, 1, 2 pixels in turn, so consecutive frames differ as a live face
        // does.
        TestHost.feedUntil(screen, answered::get, i -> TestHost.faceFrame(i % 3));
        waitForAnswer();
    }

    /**
     * Runs the app's main thread until the last call has answered.
     */
    private void waitForAnswer() throws InterruptedException {
        TestHost.await(answered::get);
        // Cleared after each wait so the next step cannot pass on this answer.
        answered.set(false);
    }

    private void say(String line) {
        System.out.println(line);
        answered.set(true);
    }
}
