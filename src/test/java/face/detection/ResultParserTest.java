/*
 * Feeds JSON strings to ResultParser.parseResult and checks the LivenessResult fields. These
 * include the enum mapping of the message codes, the face position turned into a RectF and the
 * debug face list. The second test covers each status code and input that is not JSON, for which
 * the parser returns null.
 */
package face.detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultParserTest {
    @Test
    public void fillsTheFieldsTheDetectorModuleReads() {
        LivenessResult result = ResultParser.parseResult("{\"message\":3,\"messageStyle\":1,\"processingStage\":1,"
                + "\"status\":1,\"readiness\":0.5,\"currSector\":2,\"targetSector\":4,\"publicKey\":\"key\","
                + "\"facePosition\":{\"x\":10,\"y\":20,\"width\":50,\"height\":60},\"images\":[\"a\",\"b\"],"
                + "\"debugOutput\":{\"frameResult\":{\"faces\":[{\"orientation\":{\"yaw\":1}},{}]}}}");

        assertEquals(FeedbackMessage.eFL_Message_MoveCloser, result.message);
        assertEquals(MessageStyle.eFL_MessageStyle_Alarm, result.messageStyle);
        assertEquals(ProcessingStage.eFL_ProcessingStage_Near, result.processingStage);
        // status 1 (in progress) is the module's second branch
        assertEquals(1, StateTable.toZeroBased(result.status));
        assertEquals(0.5f, result.readiness, 0f);
        assertEquals(2, result.currentSector);
        assertEquals(4, result.targetSector);
        assertEquals("key", result.publicKey);
        // facePosition is x, y, width, height: 10+50 gives the right edge 60 and 20+60 gives the
        // bottom 80.
        assertEquals(new RectF(10, 20, 60, 80), result.bounds);
        assertArrayEquals(new String[]{"a", "b"}, result.images);
        assertEquals(2, result.debugOutput.faces.length);
        assertNotNull(result.debugOutput.faces[0].orientation);
        // The empty second face object leaves a null entry, while the array length still counts
        // it.
        assertNull(result.debugOutput.faces[1]);
    }

    @Test
    public void statusCodesSelectTheModuleBranches() {
        assertEquals(0, StateTable.toZeroBased(ResultParser.parseResult("{\"status\":0}").status));
        assertEquals(2, StateTable.toZeroBased(ResultParser.parseResult("{\"status\":2}").status));
        // Without an images array the field stays null rather than becoming empty.
        assertNull(ResultParser.parseResult("{\"status\":2}").images);
        assertNull(ResultParser.parseResult("not json"));
        // An empty string is treated like any other non-JSON input.
        assertNull(ResultParser.parseResult(""));
    }
}
