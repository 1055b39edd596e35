/*
 * Interprets a results response. parseError reports a missing results array as StatusException 11
 * and a nonzero code through ErrorCodes, and parseSuccess flags a body without a code as
 * LivenessException 7 with the raw JSON.
 */
package face.detection;

import org.json.JSONObject;

import listeners.ResponseListener;

class ResultsRequest extends BaseRequest implements AbstractRequestFactory.ResultsTask {
    ResultsRequest(ResultsParams resultsParams) {
        super(resultsParams.url, resultsParams.listener);
    }

    @Override
    protected Exception parseError(JSONObject jsonObject) {
        StatusException exception = null;

        if (jsonObject.optJSONArray("results") == null) {
            exception = new StatusException(11);
        }

        int code = jsonObject.optInt("code");
        // Checked last, so a nonzero code replaces the missing-results error: {"code":3} with no
        // results reports code 3.
        if (code != 0) {
            exception = new StatusException(ErrorCodes.fromCode(code));
        }
        return exception;
    }

    @Override
    protected LivenessException parseSuccess(JSONObject jsonObject) {
        if (!jsonObject.has("code")) {
            return new LivenessException(7, jsonObject.toString());
        }
        return null;
    }

    static class ResultsParams {
        String url;
        ResponseListener listener;

        ResultsParams(String url) {
            this.url = url;
        }
    }
}
