/*
 * Turns a config response into errors: a nonzero code becomes a ServerException with the matching
 * message, and a body with neither config nor code becomes LivenessException 7 holding the raw
 * JSON.
 */
package face.detection;

import org.json.JSONObject;

import status.ErrorMessages;

import errors.ServerException;

import listeners.ResponseListener;

class ConfigRequest extends BaseRequest implements AbstractRequestFactory.ConfigTask {
    ConfigRequest(ConfigParams configParams) {
        super(configParams.url, configParams.listener);
    }

    @Override
    protected Exception parseError(JSONObject jsonObject) {
        int code = jsonObject.optInt("code");
        // optInt gives 0 for a missing code, so a response without a code means no error here.
        return (code == 0) ? null : new ServerException(ErrorMessages.getMessage(code));
    }

    @Override
    protected LivenessException parseSuccess(JSONObject jsonObject) {
        // {"code":5} with no config returns null here and leaves the error to parseError.
        return jsonObject.has("config") ? null
                : !jsonObject.has("code") ? new LivenessException(7, jsonObject.toString())
                : null;
    }

    static class ConfigParams {
        String url;
        ResponseListener listener;

        ConfigParams(String url) {
            this.url = url;
        }
    }
}
