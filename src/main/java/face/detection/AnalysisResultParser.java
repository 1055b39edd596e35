/*
 * Turns a face service analysis outcome into a ProcessResult. parse checks the outcome's error
 * first, then reads the faces array and hands each entry to parseFace, which gathers attributes,
 * quality checks, region and crop into an AnalyzedFace. A JSON failure anywhere, including inside
 * parseFace, is caught in parse and returned as a REQUEST_FAILED InputException on the result
 * rather than thrown.
 */
package face.detection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import codes.RequestErrorCode;

import errors.InputException;

import results.AnalyzedFace;
import results.ProcessResult;
import results.QualityCheck;

/**
 * Reads the face service's image analysis answer: under "results", a "faces" array whose entries
 * hold "roi" [x, y, width, height], "attributes" and "quality" arrays of named values (quality
 * entries with their "range" and "inRange") and "crop", a base64 JPEG.
 */
final class AnalysisResultParser {
    private AnalysisResultParser() {
    }

    /**
     * An error the service reported is passed on as it came; any other failure is REQUEST_FAILED.
     */
    static ProcessResult parse(DetectionOutcome outcome) {
        ProcessResult.Builder builder = new ProcessResult.Builder();
        if (outcome.error != null) {
            // Only the nested cause is examined, so an InputException wrapped inside the outcome's
            // error keeps its own code.
            Exception cause = outcome.error.getNestedCause();
            return builder.setError(cause instanceof InputException ? (InputException) cause
                    : new InputException(RequestErrorCode.REQUEST_FAILED, outcome.error.getMessage())).build();
        }
        try {
            // The results object must exist or a JSONException is raised, but a missing faces
            // array just gives an empty face list.
            JSONArray facesJson = new JSONObject(outcome.message).getJSONObject("results").optJSONArray("faces");
            List<AnalyzedFace> faces = new ArrayList<>();
            for (int i = 0; facesJson != null && i < facesJson.length(); i++) {
                faces.add(parseFace(facesJson.getJSONObject(i)));
            }
            return builder.setFaces(faces).build();
        } catch (JSONException e) {
            return builder.setError(new InputException(RequestErrorCode.REQUEST_FAILED, e.getMessage())).build();
        }
    }

    private static AnalyzedFace parseFace(JSONObject face) throws JSONException {
        // LinkedHashMap keeps the attributes in the order the service sent them; a repeated name
        // keeps its last value.
        Map<String, Double> attributes = new LinkedHashMap<>();
        JSONArray attributesJson = face.optJSONArray("attributes");
        for (int i = 0; attributesJson != null && i < attributesJson.length(); i++) {
            JSONObject attribute = attributesJson.getJSONObject(i);
            attributes.put(attribute.getString("name"), attribute.getDouble("value"));
        }
        List<QualityCheck> checks = new ArrayList<>();
        JSONArray qualityJson = face.optJSONArray("quality");
        for (int i = 0; qualityJson != null && i < qualityJson.length(); i++) {
            JSONObject check = qualityJson.getJSONObject(i);
            // A missing range is handed to parseRange as null, and a missing inRange reads as
            // false.
            checks.add(new QualityCheck(check.getString("name"), check.getDouble("value"),
                    JsonParsers.parseRange(check.optJSONArray("range")), check.optBoolean("inRange")));
        }
        Bitmap crop = null;
        String cropData = face.optString("crop");
        // optString yields an empty string when crop is absent, which leaves crop null; bytes that
        // decodeByteArray cannot decode also give null.
        if (!cropData.isEmpty()) {
            byte[] jpeg = Base64.decode(cropData, Base64.NO_WRAP);
            crop = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        }
        return new AnalyzedFace(JsonParsers.parseRect(face.optJSONArray("roi")), attributes, checks, crop);
    }
}
