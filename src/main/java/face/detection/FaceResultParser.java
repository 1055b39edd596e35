/*
 * Builds a ProcessResultHolder from one DetectionOutcome. Its message is parsed as JSON for
 * per-image detections and again for pairwise face matches, and its error, if any, becomes the
 * top-level error. Detections are built first because each match looks up the FaceResult of both
 * its faces among them, by image and face index. Native status numbers are mapped to
 * ProcessingErrorCode through toErrorCode. JSON that cannot be parsed, missing arrays and entries
 * that are not objects are skipped rather than reported.
 */
package face.detection;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;

import codes.ProcessingErrorCode;

import errors.ProcessingError;

import images.InputImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import process.ProcessRequest;

import results.ComparedFace;
import results.FaceMatch;
import results.FaceResult;
import results.ImageDetection;
import results.ProcessResultHolder;

final class FaceResultParser {
    // Maps a one-based native status to an error code.
    private static ProcessingErrorCode toErrorCode(int status) {
        // Zero throws a NullPointerException. Example: 2 gives index 1, which is
        // FACE_NOT_DETECTED; 6 gives NO_LICENSE; 10 gives IMAGES_COUNT_LIMIT_EXCEEDED; 5 or any
        // other unlisted value gives PROCESSING_FAILED.
        if (status == 0) {
            throw null;
        }
        int index = status - 1;
        if (index == 0) {
            return ProcessingErrorCode.IMAGE_EMPTY;
        }
        if (index == 1) {
            return ProcessingErrorCode.FACE_NOT_DETECTED;
        }
        if (index == 2) {
            return ProcessingErrorCode.LANDMARKS_NOT_DETECTED;
        }
        if (index == 3) {
            return ProcessingErrorCode.FACE_ALIGNER_FAILED;
        }
        if (index != 5) {
            return index != 9 ? ProcessingErrorCode.PROCESSING_FAILED : ProcessingErrorCode.IMAGES_COUNT_LIMIT_EXCEEDED;
        }
        return ProcessingErrorCode.NO_LICENSE;
    }

    private static FaceResult findFaceResult(List<ImageDetection> detectionResults, int imageIndex, int faceIndex) {
        // A linear search that returns the first matching face, or null when the image or face
        // index is absent, including when that image failed and so has no faces.
        for (ImageDetection detectionResult : detectionResults) {
            if (detectionResult.getImageIndex() == imageIndex) {
                for (FaceResult faceResult : detectionResult.getFaces()) {
                    if (faceResult.getFaceIndex() == faceIndex) {
                        return faceResult;
                    }
                }
            }
        }
        return null;
    }

    static ProcessResultHolder parseResponse(ProcessRequest request, DetectionOutcome outcome) {
        JSONObject imageJson;
        String detectionJson = outcome.message;
        ArrayList<ImageDetection> imageDetections = new ArrayList<>();
        // A null message or malformed JSON leaves the detection list empty.
        if (detectionJson == null) {
            imageJson = null;
        } else {
            try {
                imageJson = new JSONObject(detectionJson);
            } catch (JSONException e) {
                imageJson = null;
            }
        }
        if (imageJson != null) {
            JSONArray detectionsArray = imageJson.optJSONArray("detections");
            if (detectionsArray != null) {
                for (int i = 0; i < detectionsArray.length(); i++) {
                    JSONObject detectionObj = detectionsArray.optJSONObject(i);
                    if (detectionObj != null) {
                        // imageIndex defaults to 0 when absent and selects the matching input
                        // image from the request.
                        int imageIndex = detectionObj.optInt("imageIndex");
                        int statusCode = detectionObj.optInt("status");
                        InputImage inputImage = request.getImages().get(imageIndex);
                        ImageDetection.Builder resultBuilder = new ImageDetection.Builder(imageIndex, inputImage);
                        ImageDetection imageResult = null;
                        // A nonzero status records an error for that image and ignores any faces
                        // it lists.
                        if (statusCode != 0) {
                            resultBuilder.setError(toErrorCode(ErrorCodes.fromStatus(statusCode)));
                            imageResult = resultBuilder.build();
                        } else {
                            JSONArray facesArray = detectionObj.optJSONArray("faces");
                            if (facesArray != null) {
                                for (int j = 0; j < facesArray.length(); j++) {
                                    JSONObject faceObj = facesArray.optJSONObject(j);
                                    if (faceObj != null) {
                                        int faceIndex = faceObj.optInt("faceIndex");
                                        // rotationAngle stays null when the key is absent, so a
                                        // missing angle can be told apart from zero.
                                        Double rotationAngle = faceObj.has("rotationAngle") ? Double.valueOf(faceObj.optDouble("rotationAngle")) : null;
                                        JSONArray landmarksArray = faceObj.optJSONArray("landmarks");
                                        ArrayList<Point> landmarks = new ArrayList<>();
                                        if (landmarksArray != null) {
                                            for (int k = 0; k < landmarksArray.length(); k++) {
                                                JSONArray pointArray = landmarksArray.optJSONArray(k);
                                                // Landmarks that are not two-element [x, y] arrays
                                                // are skipped.
                                                if (pointArray != null && pointArray.length() == 2) {
                                                    landmarks.add(new Point(pointArray.optInt(0), pointArray.optInt(1)));
                                                }
                                            }
                                        }
                                        JSONArray roiArray = faceObj.optJSONArray("roi");
                                        Rect roi = null;
                                        // roi is read as [left, top, width, height] and converted
                                        // to edges, so [10, 20, 30, 40] gives Rect(10, 20, 40,
                                        // 60). Any other length leaves roi null.
                                        if (roiArray != null && roiArray.length() == 4) {
                                            int left = roiArray.optInt(0);
                                            int top = roiArray.optInt(1);
                                            int right = roiArray.optInt(2) + left;
                                            int bottom = roiArray.optInt(3) + top;
                                            roi = new Rect(left, top, right, bottom);
                                        }
                                        FaceResult.Builder faceBuilder = new FaceResult.Builder().setFace(faceIndex, rotationAngle, landmarks, roi);
                                        String thumbnail = faceObj.optString("thumbnail");
                                        // optString returns an empty string for a missing key, so
                                        // a face without a thumbnail gets none; decodeByteArray
                                        // returns null for bytes that are not an image.
                                        if (!thumbnail.isEmpty()) {
                                            // The thumbnail is expected to hold no line breaks.
                                            byte[] bytes = Base64.decode(thumbnail, Base64.NO_WRAP);
                                            faceBuilder.setThumbnail(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                                        }
                                        resultBuilder.addFace(faceBuilder.build());
                                    }
                                }
                            }
                            imageResult = resultBuilder.build();
                        }
                        imageDetections.add(imageResult);
                    }
                }
            }
        }
        // The same message is read again, this time for a results array of face matches.
        String matchResponse = outcome.message;
        ArrayList<FaceMatch> comparisonResults = new ArrayList<>();
        JSONObject matchJson = null;
        if (matchResponse != null && !matchResponse.isEmpty()) {
            try {
                matchJson = new JSONObject(matchResponse);
            } catch (JSONException e) {
                matchJson = null;
            }
        }
        if (matchJson != null) {
            JSONArray matchesArray = matchJson.optJSONArray("results");
            if (matchesArray != null) {
                for (int i = 0; i < matchesArray.length(); i++) {
                    JSONObject item = matchesArray.optJSONObject(i);
                    if (item != null) {
                        // Similarity and score are null when absent; optDouble turns a non-numeric
                        // value into NaN.
                        Float similarity = item.has("similarity") ? Float.valueOf((float) item.optDouble("similarity")) : null;
                        Float score = item.has("score") ? Float.valueOf((float) item.optDouble("score")) : null;
                        FaceMatch comparison = null;
                        try {
                            // Unlike optInt, getInt throws for a missing or non-numeric index, so
                            // the entry is dropped instead of defaulting to image 0.
                            int firstImgIndex = item.getInt("firstIndex");
                            int firstFaceIndex = item.getInt("firstFaceIndex");
                            int secondImgIndex = item.getInt("secondIndex");
                            int secondFaceIndex = item.getInt("secondFaceIndex");
                            // Both image indexes must be below the image count; a face that was
                            // not found is passed on as a null FaceResult.
                            boolean validAdd = firstImgIndex < request.getImages().size() && secondImgIndex < request.getImages().size();
                            if (validAdd) {
                                FaceResult firstFaceResult = findFaceResult(imageDetections, firstImgIndex, firstFaceIndex);
                                FaceResult secondFaceResult = findFaceResult(imageDetections, secondImgIndex, secondFaceIndex);
                                ComparedFace first = new ComparedFace.Builder().setImage(firstImgIndex, request.getImages().get(firstImgIndex), firstFaceIndex, firstFaceResult).build();
                                ComparedFace second = new ComparedFace.Builder().setImage(secondImgIndex, request.getImages().get(secondImgIndex), secondFaceIndex, secondFaceResult).build();
                                ProcessingError error = null;
                                // An errorCode key attaches a per-match error, mapped the same way
                                // as image statuses, with errorMsg as its text or an empty string
                                // when errorMsg is absent.
                                if (item.has("errorCode")) {
                                    ProcessingErrorCode errorCode = toErrorCode(ErrorCodes.fromStatus(item.optInt("errorCode")));
                                    String errorMsg = item.optString("errorMsg");
                                    error = new ProcessingError(errorCode, errorMsg);
                                }
                                comparison = new FaceMatch.Builder().setResult(first, second, error, similarity, score).build();
                            }
                        } catch (JSONException e) {
                            // an entry without all indexes is skipped
                        }
                        if (comparison != null) {
                            comparisonResults.add(comparison);
                        }
                    }
                }
            }
        }
        ProcessingError topLevelError = null;
        if (outcome.error != null) {
            // The outcome's code is one-based. Code 2 maps the nested StatusException's own code,
            // codes 1 and 3 to 7 become API_CALL_FAILED, and any other nonzero code leaves no
            // top-level error.
            switch (StateTable.toZeroBased(outcome.error.getCode())) {
                case 1:
                    // This branch requires the nested cause to be a StatusException.
                    ProcessingErrorCode errorCode = toErrorCode(((StatusException) outcome.error.getNestedCause()).getCode());
                    topLevelError = new ProcessingError(errorCode, outcome.error.getMessage());
                    break;
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    topLevelError = new ProcessingError(ProcessingErrorCode.API_CALL_FAILED, outcome.error.getMessage());
                    break;
                default:
                    break;
            }
        }
        // Detections, matches and the error are returned together, so a top-level error does not
        // discard detections already parsed.
        return new ProcessResultHolder.Builder().withResults(imageDetections, comparisonResults, topLevelError).build();
    }
}
