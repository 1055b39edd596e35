package com.ralnevio.facesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import app.camera.CameraPreviewFragment;

import face.detection.CoreVerifier;

/**
 * What the host app and the device do for the SDK's tests: permissions, cameras, initialisation,
 * pictures and camera frames with a face, and waiting on the main looper.
 */
final class TestHost {
    /**
     * Preview frames are landscape; turned upright they are 240 wide, which the tests check result
     * widths against.
     */
    static final int FRAME_WIDTH = 320;
    static final int FRAME_HEIGHT = 240;

    private TestHost() {
    }

    /**
     * A fresh, initialised SDK on a device with a back camera (0) and a front camera (1).
     */
    static FaceSdkCore initialisedSdk() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        device();
        // The core is released and the singleton cleared so init runs from scratch, even if an
        // earlier test left the core held.
        CoreVerifier.deinitialize();
        FaceSdkCore.instance = null;
        FaceSdkCore sdk = FaceSdkCore.getInstance();
        CountDownLatch done = new CountDownLatch(1);
        // The callback only releases the latch; success is checked through isInitialized.
        sdk.init(app, (success, error) -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(sdk.isInitialized());
        return sdk;
    }

    /**
     * The device: its back and front cameras, and the user's grant of the permissions the SDK uses.
     */
    static void device() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        ShadowCamera.clearCameraInfo();
        // CameraInfo.orientation is the sensor's clockwise mounting angle, so frames from either
        // camera must be rotated to be upright.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    /**
     * Opens the screen the SDK started, as the platform does, with its camera preview running.
     */
    static <A extends FaceCaptureBaseActivity<?>> ActivityController<A> open(Class<A> screen) throws InterruptedException {
        // getNextStartedActivity consumes the intent, so each open matches exactly one start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        // Only screens that hold a camera fragment get a running preview.
        if (cameraFragment(controller.get()) != null) {
            startPreview(controller.get());
        }
        return controller;
    }

    /**
     * The user waits for the liveness intro video to end, then taps Go.
     */
    static void go(LivenessCaptureActivity activity) {
        // Robolectric's VideoView does not play, so the completion listener is called directly
        // with no player.
        shadowOf((VideoView) activity.findViewById(app.camera.R.id.videoView)).getOnCompletionListener().onCompletion(null);
        activity.findViewById(app.camera.R.id.goButton).performClick();
    }

    /**
     * Runs the main looper, 50 ms of its time a turn, until the condition holds, as the host's main
     * thread would.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 10000 turns of 50 ms each, or 500 s of looper time. The 2 ms real sleep lets
        // background threads make progress between turns.
        for (int i = 0; i < 10000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(2);
        }
        throw new AssertionError("timed out");
    }

    /**
     * A portrait picture with a dark face on a light background; the pattern tells faces apart.
     */
    static Bitmap face(boolean striped) {
        // 240x320 portrait on a light background, with a 120x180 face oval.
        Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(230, 230, 225));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(120, 80, 60));
        canvas.drawOval(60, 60, 180, 240, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        // Striped draws eight bars, at y = 70, 90, …, 210. Plain draws one at y = 110, because the
        // next step, to 310, ends the loop.
        for (int y = striped ? 70 : 110; y < 230; y += striped ? 20 : 200) {
            canvas.drawRect(70, y, 170, y + 8, paint);
        }
        canvas.drawCircle(95, 130, 10, paint);
        canvas.drawCircle(145, 130, 10, paint);
        return bitmap;
    }

    /**
     * An NV21 preview frame with a dark face blob whose height after rotation to portrait fits the
     * core's oval; dx moves it sideways so consecutive frames differ as a live face does.
     */
    static byte[] faceFrame(int dx) {
        // NV21 is a full-size Y plane followed by interleaved VU at quarter resolution: 320 * 240
        // * 3 / 2 = 115200 bytes.
        byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        // 128 leaves the chroma neutral; only the Y plane is overwritten below.
        java.util.Arrays.fill(frame, (byte) 128);
        float cx = FRAME_WIDTH / 2f + dx;
        float cy = FRAME_HEIGHT / 2f;
        for (int y = 0; y < FRAME_HEIGHT; y++) {
            for (int x = 0; x < FRAME_WIDTH; x++) {
                // Radii of 95 and 70 make a 190x140 blob; upright it stands 190 tall and 140 wide.
                float nx = (x - cx) / 95f;
                float ny = (y - cy) / 70f;
                // Luma 60 inside the ellipse and 200 outside give a dark face on a light scene.
                frame[y * FRAME_WIDTH + x] = (byte) (nx * nx + ny * ny <= 1 ? 60 : 200);
            }
        }
        return frame;
    }

    /**
     * The device's camera: Robolectric's, with the optics a real camera reports; the back camera
     * (0) has a torch.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // The stock shadow leaves these keys unset, and Camera.Parameters reads the view
            // angles and focal length from them.
            parameters.set("horizontal-view-angle", "62.0");
            parameters.set("vertical-view-angle", "48.0");
            parameters.set("focal-length", "4.0");
            // Only the back camera, id 0, advertises torch among its flash modes.
            if (getLastOpenedCameraId() == 0) {
                parameters.set("flash-mode-values", "auto,on,off,torch");
            }
            return parameters;
        }
    }

    /**
     * The platform's part once the preview surface exists: the camera starts its preview.
     */
    static void startPreview(FaceCaptureBaseActivity<?> activity) throws InterruptedException {
        // The 480x800 size matches TestSurface's frame; one looper turn runs before returning.
        cameraFragment(activity).surfaceChanged(new TestSurface(), PixelFormat.OPAQUE, 480, 800);
        await(() -> true);
    }

    static CameraPreviewFragment cameraFragment(FaceCaptureBaseActivity<?> activity) {
        return (CameraPreviewFragment) activity.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
    }

    /**
     * Hands one preview frame to the camera's callback and waits until the core has answered it,
     * the screen paused detection, or the capture is over.
     */
    static void feed(FaceCaptureBaseActivity<?> activity, byte[] frame, int count, BooleanSupplier over) throws InterruptedException {
        // More than 1000 frames in one feedUntil loop fails the test instead of spinning forever.
        assertTrue("the core answers in time", count < 1000);
        // The camera is private to the fragment, so reflection reaches it to drive its shadow.
        Camera camera = ReflectionHelpers.getField(cameraFragment(activity), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        await(() -> !activity.faceModule.isPaused() || activity.completed || over.getAsBoolean());
    }

    /**
     * Feeds the frames made for each turn until the condition holds.
     */
    static void feedUntil(FaceCaptureBaseActivity<?> activity, BooleanSupplier done, IntFunction<byte[]> frames) throws InterruptedException {
        // The same i indexes the frame and serves as the count bounded in feed.
        for (int i = 0; !done.getAsBoolean(); i++) {
            feed(activity, frames.apply(i), i, done);
        }
    }

    /**
     * An NV21 frame of a face too far away to fit the oval.
     */
    static byte[] smallFaceFrame() {
        byte[] frame = noFaceFrame();
        // A 40x40 square at x 140–179, y 100–139: centred, but far smaller than the 190x140 face.
        for (int y = 100; y < 140; y++) {
            java.util.Arrays.fill(frame, y * FRAME_WIDTH + 140, y * FRAME_WIDTH + 180, (byte) 60);
        }
        return frame;
    }

    /**
     * An NV21 frame of an empty scene.
     */
    static byte[] noFaceFrame() {
        // All bytes 128 give a flat grey frame with nothing to detect.
        byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        return frame;
    }

    /**
     * The preview surface the platform hands to the camera fragment.
     */
    private static final class TestSurface implements SurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            // Matches the size passed to surfaceChanged in startPreview.
            return new Rect(0, 0, 480, 800);
        }
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }
}
