/*
 * Builds the JSON body of an image request: a processParam object with scenario, attribute,
 * quality and output-image options, plus the image as base64. serializeRequest drives
 * buildProcessParams, which calls the put helpers, and most keys are added only when their input
 * is non-null. The helpers catch JSONException themselves, while any other exception reaches
 * serializeRequest and becomes an InputException.
 */
package face.detection;

import android.graphics.Color;
import android.util.Size;

import app.face.AnalysisResult;
import app.face.CropResult;
import app.face.CropSpec;
import app.face.Criterion;
import app.face.ImageRequest;
import app.face.Range2;
import app.face.ValuedCriterion;

import logging.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import face.model.Attribute;
import codes.RequestErrorCode;

import errors.InputException;

final class RequestSerializer {

    private final ImageRequest request;

    RequestSerializer(ImageRequest request) {
        this.request = request;
    }

    static String serializeRequest(ImageRequest request) throws InputException {
        RequestSerializer serializer = new RequestSerializer(request);
        String result = null;
        // A null request skips building and leaves result null, so the InputException below is
        // thrown.
        if (request != null) {
            try {
                JSONObject rootObject = new JSONObject();
                JSONObject processParam = serializer.buildProcessParams(request);
                rootObject.put("processParam", processParam);
                // Logged before the image is added, so the log leaves out the base64 data.
                Logger.debug("detectFacesRequest = " + rootObject);

                String base64 = request.toBase64();
                rootObject.put("image", base64);
                result = rootObject.toString();
            } catch (Exception e) {
                // Any failure, including one from toBase64, is only logged here; the null result
                // then turns it into an InputException.
                Logger.logException(e);
            }
        }
        if (result == null) {
            throw new InputException(RequestErrorCode.REQUEST_FAILED, "Input request error");
        }
        return result;
    }

    JSONObject buildProcessParams(ImageRequest request) {
        JSONObject processParam = new JSONObject();
        // A JSONException in this block stops any further keys from being added, but the object
        // built so far is still returned.
        try {
            if (request.getType() != null) {
                processParam.put("scenario", request.getType());
            }
            if (request.getResult() != null) {
                AnalysisResult result = request.getResult();
                if (result.getValid() != null) {
                    processParam.put("onlyCentralFace", result.getValid());
                }
                putAttributes(processParam, result.getFaces());
                putQuality(processParam, result.getChecks());

                CropResult cropResult = result.getCropResult();
                if (cropResult != null) {
                    try {
                        JSONObject outputImageParams = new JSONObject();
                        putColor(outputImageParams, "backgroundColor", cropResult.getCode());
                        putCrop(outputImageParams, cropResult.getSpec());
                        // outputImageParams is attached only when a colour or a crop was written
                        // into it.
                        if (outputImageParams.length() != 0) {
                            processParam.put("outputImageParams", outputImageParams);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return processParam;
    }

    void putColor(JSONObject object, String key, Integer color) {
        if (color == null) return;
        try {
            JSONArray jArray = new JSONArray();
            // Alpha is dropped: 0xFF336699 gives [51, 102, 153].
            jArray.put(Color.red(color));
            jArray.put(Color.green(color));
            jArray.put(Color.blue(color));
            object.put(key, jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void putAttributes(JSONObject processParam, List<Attribute> attributes) {
        // A null or empty list adds no attributes key; otherwise the output is {"config":
        // [{"name": ...}, ...]}.
        if (attributes == null || attributes.isEmpty()) return;

        JSONObject attrParam = new JSONObject();
        try {
            JSONArray jArray = new JSONArray();
            for (Attribute attr : attributes) {
                JSONObject jobj = new JSONObject();
                jobj.put("name", attr.getName());
                jArray.put(jobj);
            }
            attrParam.put("config", jArray);
            processParam.put("attributes", attrParam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void putRange(JSONObject object, Range2 range) {
        // Both bounds are required: a range missing either one writes nothing, and a complete
        // range is written as [min, max].
        if (range == null || range.getMin() == null || range.getMax() == null) {
            return;
        }
        try {
            JSONArray jArray = new JSONArray();
            jArray.put(range.getMin());
            jArray.put(range.getMax());
            object.put("range", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    void putCrop(JSONObject outputImageParams, CropSpec spec) {
        // Without an aspect ratio no crop object is written, even if a size or pad colour is set.
        if (spec == null || spec.getAspectRatio() == null) {
            return;
        }

        try {
            JSONObject cropParams = new JSONObject();
            putColor(cropParams, "padColor", spec.getQuality());
            Size size = spec.getSize();
            if (size != null) {
                try {
                    JSONArray jArray = new JSONArray();
                    // Height comes first, so new Size(640, 480) is written as [480, 640].
                    jArray.put(size.getHeight());
                    jArray.put(size.getWidth());
                    cropParams.put("size", jArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The aspect ratio was checked for null on entry, so its type is always written.
            cropParams.put("type", spec.getAspectRatio().getType());
            if (spec.getEnabled() != null) {
                cropParams.put("returnOriginalRect", spec.getEnabled());
            }
            outputImageParams.put("crop", cropParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void putQuality(JSONObject processParam, List<Criterion> criteria) {
        if (criteria == null || criteria.isEmpty()) return;

        JSONObject qualityObject = new JSONObject();
        try {
            JSONArray jArray = new JSONArray();

            // Null entries are skipped, and they also fail the instanceof test below, so they add
            // nothing.
            for (Criterion qualityCriterion : criteria) {
                if (qualityCriterion != null) {
                    try {
                        JSONObject jCriterion = new JSONObject();
                        jCriterion.put("name", qualityCriterion.getAttribute().getName());
                        // An explicit range takes precedence over the criterion's default range.
                        putRange(jCriterion, qualityCriterion.getRange() != null ? qualityCriterion.getRange() : qualityCriterion.getDefaultRange());
                        jArray.put(jCriterion);
                    } catch (JSONException e) {
                        // A JSON failure drops only this criterion, and the loop goes on.
                        e.printStackTrace();
                    }
                }

                if (qualityCriterion instanceof ValuedCriterion) {
                    ValuedCriterion valuedCriterion = (ValuedCriterion) qualityCriterion;
                    // backgroundMatchColor goes on the quality object, not on the criterion entry;
                    // with several valued criteria, the last non-null value wins.
                    putColor(qualityObject, "backgroundMatchColor", valuedCriterion.getValue());
                }
            }
            // The quality key is written even when every entry was null, which gives an empty
            // config array.
            qualityObject.put("config", jArray);

            processParam.put("quality", qualityObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
