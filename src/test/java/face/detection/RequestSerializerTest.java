/*
 * Parses the JSON string that RequestSerializer produces from an ImageRequest and checks its
 * processParam section: the central-face flag, the attribute names, the quality criteria with
 * their ranges, colours as RGB triples and the crop block. A second test checks that a scenario
 * request carries nothing but the scenario name. It also checks that a null request is rejected
 * with an InputException.
 */
package face.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.face.AnalysisResult;
import app.face.BackgroundCriteria;
import app.face.CropResult;
import app.face.CropSpec;
import app.face.FaceQualityCriteria;
import app.face.HeadSizeCriteria;
import app.face.ImageRequest;

import errors.InputException;

import face.model.AspectRatio;
import face.model.FaceAttribute;

@RunWith(RobolectricTestRunner.class)
public class RequestSerializerTest {
    @Test
    public void writesCriteriaAttributesAndCrop() throws Exception {
        AnalysisResult config = new AnalysisResult();
        config.setValid(true);
        config.setFaces(Collections.singletonList(FaceAttribute.SMILE));
        // The yaw range is given reversed, 3 then -3, so the test can check that the serializer
        // orders the bounds.
        config.setChecks(Arrays.asList(FaceQualityCriteria.blurLevel(), HeadSizeCriteria.yaw().withRange(3, -3),
                BackgroundCriteria.backgroundColorMatch(Color.BLUE)));
        config.setCropResult(new CropResult(new CropSpec(AspectRatio.OUTPUT_IMAGE_CROP_ASPECT_RATIO_3X4, new Size(100, 100)), Color.RED));
        ImageRequest request = new ImageRequest(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), config);

        JSONObject json = new JSONObject(RequestSerializer.serializeRequest(request));
        JSONObject params = json.getJSONObject("processParam");

        // The bitmap is sent as a non-empty string under image; its encoding is not checked here.
        assertFalse(json.getString("image").isEmpty());
        // With the config marked valid, the test expects onlyCentralFace to be true.
        assertTrue(params.getBoolean("onlyCentralFace"));
        assertEquals("Smile", params.getJSONObject("attributes").getJSONArray("config").getJSONObject(0).getString("name"));
        JSONArray checks = params.getJSONObject("quality").getJSONArray("config");
        assertEquals("BlurLevel", checks.getJSONObject(0).getString("name"));
        // No range was set on the blur criterion, so its default [0,0.5] is written.
        assertEquals("[0,0.5]", checks.getJSONObject(0).getJSONArray("range").toString());
        // withRange overrides the default and orders the bounds
        assertEquals("[-3,3]", checks.getJSONObject(1).getJSONArray("range").toString());
        // Color.BLUE is written as its red, green and blue components.
        assertEquals("[0,0,255]", params.getJSONObject("quality").getJSONArray("backgroundMatchColor").toString());
        JSONObject output = params.getJSONObject("outputImageParams");
        assertEquals("[255,0,0]", output.getJSONArray("backgroundColor").toString());
        // a square size is fitted to 3:4 and sent height first
        assertEquals("[100,75]", output.getJSONObject("crop").getJSONArray("size").toString());
        // Type 0 is the value expected for the 3:4 aspect ratio.
        assertEquals(0, output.getJSONObject("crop").getInt("type"));
    }

    @Test
    public void scenarioOnlyAndMissingRequest() throws Exception {
        JSONObject json = new JSONObject(RequestSerializer.serializeRequest(
                ImageRequest.createQualityICAO(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));
        // Comparing the whole processParam as a string makes the test fail on any extra key.
        assertEquals("{\"scenario\":\"QualityICAO\"}", json.getJSONObject("processParam").toString());
        try {
            RequestSerializer.serializeRequest(null);
            // This AssertionError is not an InputException, so the catch below does not swallow
            // it, and the test fails when no exception is thrown.
            throw new AssertionError("expected InputException");
        } catch (InputException expected) {
            assertEquals(codes.RequestErrorCode.REQUEST_FAILED, expected.getErrorCode());
        }
    }
}
