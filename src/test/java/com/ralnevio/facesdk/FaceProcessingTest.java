/*
 * Exercises the SDK's two processing calls under Robolectric with native graphics: process for
 * face matching, and processImage for single-image analysis. The helpers process and processImage
 * start a call, wait until the callback fills an AtomicReference, and return its value, so every
 * assertion sees a finished result. Test images come from TestHost.face, plain or striped, wrapped
 * as live InputImages. Error paths are driven by bad requests, a request over the image limit,
 * canned HTTP servers on the loopback address that setServiceUrl points the SDK at, and a denied
 * INTERNET permission.
 */
package com.ralnevio.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.face.AnalysisResult;
import app.face.CropResult;
import app.face.CropSpec;
import app.face.ImageCriteria;
import app.face.ImageRequest;
import app.face.LightingCriteria;

import codes.ProcessingErrorCode;
import codes.RequestErrorCode;

import face.model.AspectRatio;

import images.InputImage;

import model.LivenessMode;

import process.ProcessRequest;

import results.AnalyzedFace;
import results.FaceMatch;
import results.ProcessResult;
import results.ProcessResultHolder;
import results.QualityCheck;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceProcessingTest extends ServiceHostTest {

    /**
     * Matches two plain faces and one striped face. It checks that a single service call covered
     * all images, then the first face's region, landmarks and thumbnail, and that the plain pair
     * scores higher than the mixed pair.
     */
    @Test
    public void matchesTheFacesOfEachPair() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Counts the listener's calls. Exactly one means all three images went in one request.
        listeners.ResponseListener listener = connection -> requests.incrementAndGet();
        sdk.setListener(listener);
        ProcessRequest request = new ProcessRequest(Arrays.asList(input(false), input(false), input(true)))
                .setThumbnailsEnabled(true);

        ProcessResultHolder holder = process(request);

        assertNull(holder.getError());
        assertEquals(1, requests.get());
        assertEquals(3, holder.getDetections().size());
        results.FaceResult face = holder.getDetections().get(0).getFaces().get(0);
        // The region must be wider than 60 pixels, with its centre x between 90 and 150.
        assertTrue(face.getRoi().width() > 60 && face.getRoi().centerX() > 90 && face.getRoi().centerX() < 150);
        assertEquals(5, face.getLandmarks().size());
        assertNotNull(face.getThumbnail());
        // Three matches, one for each of the three pairs the three images form.
        assertEquals(3, holder.getMatches().size());
        FaceMatch same = holder.getMatches().get(0);
        FaceMatch different = holder.getMatches().get(1);
        assertEquals(1, same.getSecond().getImageIndex());
        assertEquals(2, different.getSecond().getImageIndex());
        // Images 0 and 1 are both plain faces and image 2 is striped, so the plain pair must score
        // higher.
        assertTrue(same.getSimilarity() > different.getSimilarity());
    }

    @Test
    public void analysesAnImageAsAScenarioOrConfigurationAsks() throws Exception {
        ProcessResult icao = processImage(ImageRequest.createQualityICAO(TestHost.face(false)));
        assertNull(icao.getError());
        assertFalse(icao.getFaces().get(0).getChecks().isEmpty());

        AnalysisResult config = new AnalysisResult();
        config.setChecks(Arrays.asList(ImageCriteria.imageWidth(200, 300), LightingCriteria.tooDark()));
        config.setCropResult(new CropResult(new CropSpec(AspectRatio.OUTPUT_IMAGE_CROP_ASPECT_RATIO_3X4, new Size(90, 120)), Color.WHITE));
        AnalyzedFace face = processImage(new ImageRequest(TestHost.face(false), config)).getFaces().get(0);

        QualityCheck width = face.getChecks().get(0);
        assertEquals("ImageWidth", width.getName());
        // The test face is 240 pixels wide, inside 200 to 300, so the check is in range and keeps
        // the upper bound 300.
        assertEquals(240, width.getValue(), 0);
        assertTrue(width.isInRange());
        assertEquals(300, width.getRange().getMax(), 0);
        assertEquals("TooDark", face.getChecks().get(1).getName());
        assertEquals(90, face.getCrop().getWidth());
        assertEquals(120, face.getCrop().getHeight());
        assertTrue(face.getRoi().contains(120, 150));
    }

    @Test
    public void processingErrorPaths() throws Exception {
        // Null callbacks leave the calls nowhere to report, so these calls only must not throw.
        sdk.process(new ProcessRequest(Collections.emptyList()), null);
        sdk.processImage(ImageRequest.createThumbnail(TestHost.face(false)), null);
        // A null matching request reports PROCESSING_FAILED. The analysis call instead returns
        // distinct messages for a null request, a null image, and a request with neither
        // configuration nor scenario.
        assertEquals(ProcessingErrorCode.PROCESSING_FAILED, process(null).getError().getErrorCode());
        assertEquals("Input request cannot be null", processImage(null).getError().getMessage());
        assertEquals("Image cannot be null", processImage(ImageRequest.createThumbnail(null)).getError().getMessage());
        // The cast selects the constructor that takes an AnalysisResult.
        assertEquals("Configuration and scenario cannot be null both",
                processImage(new ImageRequest(TestHost.face(false), (AnalysisResult) null)).getError().getMessage());

        // Eleven copies of one image are enough to trigger IMAGES_COUNT_LIMIT_EXCEEDED.
        List<InputImage> many = new ArrayList<>(Collections.nCopies(11, input(false)));
        assertEquals(ProcessingErrorCode.IMAGES_COUNT_LIMIT_EXCEEDED, process(new ProcessRequest(many)).getError().getErrorCode());

        // A 200 answer carrying a nonzero code counts as a failed request, and its msg text
        // becomes the error message.
        HttpServer canned = canned(200, "{\"code\":1,\"msg\":\"no image\"}");
        sdk.setServiceUrl("http://127.0.0.1:" + canned.getAddress().getPort());
        ProcessResult serviceError = processImage(ImageRequest.createThumbnail(TestHost.face(false)));
        assertEquals(RequestErrorCode.REQUEST_FAILED, serviceError.getError().getErrorCode());
        assertEquals("no image", serviceError.getError().getMessage());
        canned.stop(0);

        // A 500 status and a non-JSON body are both treated as broken answers: matching reports
        // API_CALL_FAILED and analysis REQUEST_FAILED.
        for (HttpServer broken : Arrays.asList(canned(500, "{\"code\":0}"), canned(200, "<html>"))) {
            sdk.setServiceUrl("http://127.0.0.1:" + broken.getAddress().getPort());
            assertEquals(ProcessingErrorCode.API_CALL_FAILED, process(new ProcessRequest(Collections.singletonList(input(false)))).getError().getErrorCode());
            assertEquals(RequestErrorCode.REQUEST_FAILED, processImage(ImageRequest.createThumbnail(TestHost.face(false))).getError().getErrorCode());
            broken.stop(0);
        }

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        // Without the permission, the matching call fails with a message that names INTERNET.
        assertTrue(process(new ProcessRequest(Collections.singletonList(input(false)))).getError().getMessage().contains("INTERNET"));
    }

    /**
     * The callback may run on another thread, hence the AtomicReference, and the method returns
     * only once a result is stored.
     */
    private ProcessResultHolder process(ProcessRequest request) throws InterruptedException {
        AtomicReference<ProcessResultHolder> result = new AtomicReference<>();
        sdk.process(request, result::set);
        TestHost.await(() -> result.get() != null);
        return result.get();
    }

    private ProcessResult processImage(ImageRequest request) throws InterruptedException {
        AtomicReference<ProcessResult> result = new AtomicReference<>();
        sdk.processImage(request, result::set);
        TestHost.await(() -> result.get() != null);
        return result.get();
    }

    /**
     * The striped flag picks the TestHost face used as the different face in matching.
     */
    private static InputImage input(boolean striped) {
        return new InputImage(TestHost.face(striped), LivenessMode.LIVE);
    }

    /**
     * A server that answers every request with the given status and body.
     */
    private static HttpServer canned(int status, String body) throws IOException {
        // Port 0 lets the system choose a free loopback port, which callers read back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context matches every path, so any endpoint gets the same answer.
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Sending the exact body length lets the client read the whole body before the
            // exchange is closed.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
