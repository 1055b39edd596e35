/*
 * Interprets a face request's JSON reply. parseSuccess flags a reply that has no code key as
 * LivenessException 7. parseError turns a nonzero code into an InputException mapped from that
 * code.
 */
package face.detection;

import codes.RequestErrorCode;

import errors.InputException;

import listeners.ResponseListener;

import org.json.JSONObject;

class DetectionResponseParser extends BaseRequest implements AbstractRequestFactory.FaceTask {

    static class RequestConfig {
        ResponseListener listener;
        String url;

        RequestConfig(String url) {
            this.url = url;
        }
    }

    DetectionResponseParser(RequestConfig requestConfig) {
        super(requestConfig.url, requestConfig.listener);
    }

    @Override
    protected LivenessException parseSuccess(JSONObject response) {
        if (!response.has("code")) {
            return new LivenessException(7, response.toString());
        }
        return null;
    }

    @Override
    protected Exception parseError(JSONObject response) {
        InputException exception = response.optJSONObject("results") == null ? new InputException(RequestErrorCode.UNDEFINED) : null;
        int code = response.optInt("code");
        if (code != 0) {
            String msg = response.optString("msg");
            // optString gives an empty string for a missing msg, so the numeric code is used as
            // the message.
            if (msg.isEmpty()) {
                msg = String.valueOf(code);
            }
            return new InputException(RequestErrorCode.fromValue(code), msg);
        }
        // With code 0 or no code, the reply is an error only when it has no results object, and
        // that error is UNDEFINED.
        return exception;
    }
}
