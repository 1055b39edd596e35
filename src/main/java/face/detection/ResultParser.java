/*
 * Turns the JSON text of a liveness frame result into a LivenessResult: enum codes decoded through
 * the fromCode methods, readiness and sector numbers, public key, face position, images and a
 * debug page set. Parsing is lenient, since missing members fall back to the org.json opt defaults
 * instead of failing, and only null, empty or unparseable text yields null.
 */
package face.detection;

import android.graphics.RectF;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultParser {
    @Nullable
    public static LivenessResult parseResult(@Nullable String response) {
        if (response == null || response.isEmpty()) {
            return null;
        }
        JSONObject o;
        try {
            o = new JSONObject(response);
        } catch (JSONException ignored) {
            ignored.printStackTrace();
            return null;
        }
        LivenessResult r = new LivenessResult();
        // Codes outside each enum's known range map to null, so message, style and stage can be
        // null; status is a code and never null.
        r.message = FeedbackMessage.fromCode(o.optInt("message"));
        // A missing member reads as 0, so an absent message, style or stage decodes as the Empty,
        // Normal and Normal constants, not null.
        r.messageStyle = MessageStyle.fromCode(o.optInt("messageStyle"));
        // read but not stored
        o.optInt("processCommandRes");
        r.processingStage = ProcessingStage.fromCode(o.optInt("processingStage"));
        r.status = FaceStatus.fromCode(o.optInt("status"));
        // optDouble returns NaN for a missing readiness, not 0.
        r.readiness = (float) o.optDouble("readiness");
        // Missing sector numbers read as 0.
        r.currentSector = o.optInt("currSector");
        r.targetSector = o.optInt("targetSector");

        // optString gives an empty string, not null, when publicKey is absent.
        r.publicKey = o.optString("publicKey");

        JSONObject rectObject = o.optJSONObject("facePosition");
        if (rectObject != null) {
            float left = (float) rectObject.optDouble("x");
            float top = (float) rectObject.optDouble("y");
            // Width and height are added to x and y: x 10, y 20, width 100, height 150 give (10,
            // 20, 110, 170); a missing member becomes NaN.
            float right = left + (float) rectObject.optDouble("width");
            float bottom = top + (float) rectObject.optDouble("height");
            r.bounds = new RectF(left, top, right, bottom);
        }

        JSONArray imagesJSON = o.optJSONArray("images");
        // An empty or missing images array leaves r.images untouched.
        if (imagesJSON != null && imagesJSON.length() > 0) {
            r.images = new String[imagesJSON.length()];
            for (int i = 0; i < imagesJSON.length(); i++) {
                r.images[i] = imagesJSON.optString(i);
            }
        }

        r.debugOutput = null;
        JSONObject debugOutputJSON = o.optJSONObject("debugOutput");
        if (debugOutputJSON != null) {
            LivenessResult.PageSet debugOutput = new LivenessResult.PageSet();
            debugOutputJSON.optBoolean("cft");
            JSONObject frameResultJSON = debugOutputJSON.optJSONObject("frameResult");
            if (frameResultJSON != null) {
                JSONArray facesJSON = frameResultJSON.optJSONArray("faces");
                if (facesJSON != null) {
                    // The array has one slot per JSON entry, but only entries with an orientation
                    // object are stored, so the other slots stay null.
                    LivenessResult.PageSet.Segment[] debugFaces = new LivenessResult.PageSet.Segment[facesJSON.length()];
                    for (int i = 0; i < facesJSON.length(); i++) {
                        JSONObject faceJSON = facesJSON.optJSONObject(i);
                        if (faceJSON != null) {
                            LivenessResult.PageSet.Segment debugFace = new LivenessResult.PageSet.Segment();
                            JSONObject orientationJSON = faceJSON.optJSONObject("orientation");
                            if (orientationJSON != null) {
                                LivenessResult.PageSet.Segment.Region orientation = new LivenessResult.PageSet.Segment.Region();
                                orientationJSON.optDouble("pitch");
                                orientationJSON.optDouble("roll");
                                orientationJSON.optDouble("yaw");
                                debugFace.orientation = orientation;
                                debugFaces[i] = debugFace;
                            }
                        }
                    }
                    // faces stays unset when frameResult or its faces array is missing, but
                    // debugOutput is still attached.
                    debugOutput.faces = debugFaces;
                }
            }
            r.debugOutput = debugOutput;
        }
        return r;
    }
}
