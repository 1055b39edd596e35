/*
 * Checks how FaceResultParser turns a detection outcome into a ProcessResultHolder for a request
 * of three images. Detections are tied back to the request's own InputImage objects, face fields
 * are converted, and comparison entries become FaceMatch objects that point at faces already
 * parsed. Errors are checked both from a service code carried in a nested StatusException and from
 * a body that is not JSON.
 */
package face.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import codes.ProcessingErrorCode;

import images.InputImage;

import model.LivenessMode;

import process.ProcessRequest;

import results.FaceMatch;
import results.ImageDetection;
import results.ProcessResultHolder;

@RunWith(RobolectricTestRunner.class)
public class FaceResultParserTest {
    /**
     * Three images give the valid image indexes 0 to 2; the detection and comparison JSON below
     * relies on that count.
     */
    private final ProcessRequest request = new ProcessRequest(Arrays.asList(image(), image(), image()));

    @Test
    public void mapsDetectionsAndComparisons() {
        String json = "{\"code\":0,\"detections\":["
                + "{\"imageIndex\":0,\"status\":0,\"faces\":[{\"faceIndex\":0,\"rotationAngle\":2.5,"
                + "\"landmarks\":[[1,2],[3],[5,6]],\"roi\":[10,20,30,40]}]},"
                + "{\"imageIndex\":1,\"status\":0,\"faces\":[{\"faceIndex\":0,\"roi\":[0,0,5,5]}]},"
                + "{\"imageIndex\":2,\"status\":2}],"
                + "\"results\":[{\"firstIndex\":0,\"firstFaceIndex\":0,\"secondIndex\":3,\"secondFaceIndex\":0},"
                + "{\"firstIndex\":0,\"firstFaceIndex\":0,\"secondIndex\":1,\"secondFaceIndex\":0,"
                + "\"similarity\":0.9,\"score\":0.8},{\"firstIndex\":0,\"secondIndex\":1}]}";

        ProcessResultHolder holder = FaceResultParser.parseResponse(request, new DetectionOutcome(json, null, 200));

        assertNull(holder.getError());
        ImageDetection first = holder.getDetections().get(0);
        assertSame(request.getImages().get(0), first.getImage());
        // The roi array is read as x, y, width, height: 10+30 gives the right edge 40 and 20+40
        // gives the bottom 60.
        assertEquals(new Rect(10, 20, 40, 60), first.getFaces().get(0).getRoi());
        // The one-element landmark [3] is dropped, which leaves the two complete points.
        assertEquals(Arrays.asList(new Point(1, 2), new Point(5, 6)), first.getFaces().get(0).getLandmarks());
        assertEquals(2.5, first.getFaces().get(0).getRotationAngle(), 0);
        // Status 2 in the third detection is what maps to FACE_NOT_DETECTED.
        assertEquals(ProcessingErrorCode.FACE_NOT_DETECTED, holder.getDetections().get(2).getError());
        // the entry with an image index past the request's images and the one without face
        // indexes are skipped
        assertEquals(1, holder.getMatches().size());
        FaceMatch match = holder.getMatches().get(0);
        // Similarity and score are floats, hence the small tolerance against the doubles 0.9 and
        // 0.8.
        assertEquals(0.9f, match.getSimilarity(), 1e-6);
        assertEquals(0.8f, match.getScore(), 1e-6);
        // assertSame requires the match's first face to be the very object in the detection list,
        // not an equal copy.
        assertSame(first.getFaces().get(0), match.getFirst().getFace());
        assertEquals(1, match.getSecond().getImageIndex());
    }

    @Test
    public void mapsServiceAndTransportErrors() {
        // Code 6 reaches the parser both in the body and in the nested StatusException; the test
        // expects it to map to NO_LICENSE.
        LivenessException serviceError = new LivenessException(2, "6");
        serviceError.setNestedCause(new StatusException(ErrorCodes.fromCode(6)));
        assertEquals(ProcessingErrorCode.NO_LICENSE, FaceResultParser.parseResponse(request,
                new DetectionOutcome("{\"code\":6}", serviceError, 200)).getError().getErrorCode());

        // A code with no known mapping falls back to PROCESSING_FAILED.
        LivenessException unknownCode = new LivenessException(2, "99");
        unknownCode.setNestedCause(new StatusException(ErrorCodes.fromCode(99)));
        assertEquals(ProcessingErrorCode.PROCESSING_FAILED, FaceResultParser.parseResponse(request,
                new DetectionOutcome("{\"code\":99}", unknownCode, 200)).getError().getErrorCode());

        // A non-JSON body together with a transport error yields API_CALL_FAILED and no detections
        // at all.
        ProcessResultHolder notJson = FaceResultParser.parseResponse(request,
                new DetectionOutcome("<html>", new LivenessException(1, "bad"), 200));
        assertEquals(ProcessingErrorCode.API_CALL_FAILED, notJson.getError().getErrorCode());
        assertEquals(0, notJson.getDetections().size());
    }

    /**
     * The parser uses images only by position and identity, so a blank 4 x 4 bitmap is enough.
     */
    private static InputImage image() {
        return new InputImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), LivenessMode.LIVE);
    }
}
