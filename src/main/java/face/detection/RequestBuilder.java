/*
 * Serializes a ProcessRequest into the JSON request string: an images array built from each
 * non-null input image, an optional thumbnails flag, the similarity threshold and the request
 * metadata. For each image, ImageJsonBuilder supplies format, type, detectAll and data, and the
 * loop adds an index and an age picked from the metadata. Any exception during the build is logged
 * and turned into a ProcessingError with API_CALL_FAILED.
 */
package face.detection;

import logging.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import model.LivenessMode;
import codes.ProcessingErrorCode;

import errors.ProcessingError;

import images.InputImage;

import process.ProcessRequest;

final class RequestBuilder {
    private final ProcessRequest source;

    RequestBuilder(final ProcessRequest request) {
        source = request;
    }

    static String buildRequest(final ProcessRequest request) throws ProcessingError {
        final RequestBuilder builder = new RequestBuilder(request);
        String result = null;
        try {
            // Create JSON
            final JSONObject json = new JSONObject();

            // Add images array
            final JSONArray images = new JSONArray();

            // Add each image
            final List<InputImage> files = request.getImages();
            final JSONObject metadata = request.getMetadata();
            final float threshold = request.getSimilarityThreshold();

            if (files != null) {
                // The index counts only images that are written, so skipped nulls leave no gaps:
                // [A, null, B] gives A index 0 and B index 1.
                int index = 0;
                for (final InputImage page : files) {
                    if (page == null) {
                        continue;
                    }

                    final Object age;
                    final Object ageAtIssue;
                    if (metadata != null) {
                        age = metadata.opt("age");
                        ageAtIssue = metadata.opt("ageAtIssue");
                    } else {
                        age = null;
                        ageAtIssue = null;
                    }

                    Object ageToSend = null;
                    // RFID and PRINTED images take ageAtIssue, and every other type takes age.
                    // With metadata {age:30, ageAtIssue:25} an RFID image gets 25 and any other
                    // gets 30, and a missing key means no age field.
                    if (page.getType() == LivenessMode.RFID || page.getType() == LivenessMode.PRINTED) {
                        if (ageAtIssue != null) {
                            ageToSend = ageAtIssue;
                        }
                    } else {
                        if (age != null) {
                            ageToSend = age;
                        }
                    }

                    // toJson returns null when it fails, so the put below then throws and the
                    // whole build ends in ProcessingError.
                    final JSONObject imageJson = new ImageJsonBuilder(page).toJson();
                    imageJson.put("index", index++);
                    if (ageToSend != null) {
                        imageJson.put("age", ageToSend);
                    }

                    images.put(imageJson);
                }
            }
            json.put("images", images);

            if (builder.source.isThumbnailsEnabled()) {
                json.put("thumbnails", true);
            }

            json.put("similarityThreshold", threshold);

            if (metadata != null) {
                // The metadata object goes in whole, with age and ageAtIssue included.
                json.put("metadata", metadata);
            }

            result = json.toString();
        } catch (Exception e) {
            Logger.warn(e);
        }
        // result stays null whenever anything above threw, and that is the only path to this
        // error.
        if (result == null) {
            throw new ProcessingError(ProcessingErrorCode.API_CALL_FAILED);
        }
        return result;
    }

    static final class ImageJsonBuilder {
        private final InputImage image;

        ImageJsonBuilder(final InputImage image) {
            this.image = image;
        }

        public JSONObject toJson() {
            final JSONObject json = new JSONObject();
            try {
                json.put("format", ".JPG");
                json.put("type", this.image.getType().getValue());
                json.put("detectAll", this.image.isDetectAll());
                json.put("data", this.image.getData());
                return json;
            } catch (Exception e) {
                Logger.warn(e);
                return null;
            }
        }
    }
}
