/*
 * Exercises three parts of the detection package under Robolectric: a session started on an engine
 * loaded from a bundled resource, the oval rectangle a ProgressSectorView keeps once its animation
 * has run, and an OBJ model read through a context's assets. The engine is initialised and
 * released inside the one test that uses it. The model test builds its own asset source from a zip
 * in a temporary folder, so it needs no model file in the project.
 */
package face.detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.RectF;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DetectionEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so the model zip never
     * outlives its test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsASessionWhoseMetadataIsNotJson() {
        // SessionManager is called statically, so the deinit in the finally block stops an
        // initialised engine from carrying over into later tests, even when the assertion fails.
        SessionManager.initEngine(AssetReader.readAssetBytes(context, "Regula/faceSdkResource.dat"));
        try {
            FaceImageData data = new FaceImageData();
            // An imageId that is not JSON must not stop the session from starting. The assertion
            // only requires the response to mention ovals, and it uses the whole response as its
            // failure message.
            data.imageId = "not json";
            DetectorResponse response = SessionManager.startSession(data, 240, 320, 1, 80, 62f, 48f, 10);
            assertTrue(response.response, response.response.contains("ovals"));
        } finally {
            SessionManager.deinitEngine();
        }
    }

    @Test
    public void progressAnimationEndsWhereTheStateDrawsIt() {
        ProgressSectorView sector = new ProgressSectorView(context);
        sector.setOvalRectF(new RectF(100, 100, 300, 400));
        sector.setProgress(0.5f);
        // Advances the main looper's clock by 500 ms so that posted animation frames run before
        // the rectangle is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RectF animated = sector.ovalRect;

        // The assertion then requires that drawing state 0 without animation leaves the rectangle
        // where the animation ended.
        sector.setState(0, false);
        assertEquals(sector.ovalRect, animated);
    }

    @Test
    public void loadsATriangleFace() throws Exception {
        File apk = folder.newFile("model.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/model.obj"));
            // The entry lives under assets/ because an APK's asset manager serves files relative
            // to that folder, so model.obj is found by that name.
            zip.write("v 0 0 0\nv 50 0 0\nv 0 50 0\nvn 0 0 1\nf 1//1 2//1 3//1\n".getBytes(StandardCharsets.US_ASCII));
        }
        // A fresh AssetManager is built by reflection and pointed at the zip. The wrapper below
        // hands it out from getAssets, so the loader reads the test model instead of the app's
        // assets.
        AssetManager assets = ReflectionHelpers.callConstructor(AssetManager.class);
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        Context withModel = new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        ObjModelLoader model = new ObjModelLoader(withModel, "model.obj");
        // The delta of 0 makes the float comparison exact.
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0}, model.vertices, 0f);
    }
}
