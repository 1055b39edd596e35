/*
 * Turns the status call's JSON body into a liveness outcome plus an optional failure. A status of
 * 0 means PASSED and anything else means UNKNOWN; an empty or unparsable body becomes an
 * API_CALL_FAILED failure.
 */
package face.detection;

import logging.Logger;

import org.json.JSONObject;

import status.LivenessError;
import status.LivenessOutcome;

import errors.CaptureFailure;

public class StatusResponse {
    private LivenessOutcome status = LivenessOutcome.UNKNOWN;
    private CaptureFailure error;

    private StatusResponse() {
    }

    /**
     * Leaves status at UNKNOWN; this carries a failure without a parsed body.
     */
    public StatusResponse(CaptureFailure error) {
        this.error = error;
    }

    public CaptureFailure getError() {
        return error;
    }

    public LivenessOutcome getStatus() {
        return status;
    }

    /**
     * Examples: {"status":0} gives PASSED with no error; {} uses the default of 1 and gives
     * UNKNOWN; "not json" gives UNKNOWN with API_CALL_FAILED and the parser's message. Only the
     * failure paths set error.
     */
    public static StatusResponse parse(String json) {
        StatusResponse statusResponse = new StatusResponse();
        if (json == null || json.isEmpty()) {
            statusResponse.error = new CaptureFailure(LivenessError.API_CALL_FAILED);
            return statusResponse;
        }

        try {
            JSONObject response = new JSONObject(json);
            StatusResponse result = new StatusResponse();
            result.status = response.optInt("status", 1) == 0 ? LivenessOutcome.PASSED : LivenessOutcome.UNKNOWN;
            return result;
        } catch (Exception e) {
            statusResponse.error = new CaptureFailure(LivenessError.API_CALL_FAILED, e.getMessage());
            Logger.logException(e);
            return statusResponse;
        }
    }
}
