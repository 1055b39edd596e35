/*
 * Sends a byte body over HttpConnection and turns the reply into at most one LivenessException,
 * whose content subclasses shape through two hooks. send checks the INTERNET permission, lets the
 * listener see the connection, applies the headers, posts the data, and hands the status and body
 * to parseResponse. A thrown HttpException becomes a connection-failure exception instead.
 * parseResponse tries parseSuccess before parseError, so a body that satisfies both is treated as
 * success. A null from parseResponse means no error, and the DetectionOutcome then carries a null
 * exception.
 */
package face.detection;

import util.AppContextProvider;
import logging.Logger;
import util.PermissionUtils;

import http.HttpConnection;

import java.util.Map;

import org.json.JSONObject;

import listeners.ResponseListener;

/**
 * E is the exception type that the subclass's parseError builds from a JSON body.
 */
abstract class BaseRequest<E extends Exception> extends ResponseParser<E> {
    protected final String baseUrl;
    protected ResponseListener listener;

    protected BaseRequest(String url, ResponseListener listener) {
        baseUrl = url;
        this.listener = listener;
    }

    /**
     * Only 200 and 400 replies are parsed as JSON; any other status, e.g. 500 with body "oops",
     * gives code 4 with the raw body as its message. The empty-body check runs first, so a 500
     * with no body gives code 3.
     */
    LivenessException parseResponse(int statusCode, String body) {
        if (body == null || body.isEmpty()) {
            // 3: empty response body
            return new LivenessException(3);
        }

        if (statusCode == 200 || statusCode == 400) {
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (Exception e) {
                Logger.logException(e);
                // 1: response is not valid JSON
                return new LivenessException(1, e.getMessage());
            }

            LivenessException parsed = parseSuccess(json);
            if (parsed != null) {
                return parsed;
            }

            E error = parseError(json);
            if (error != null) {
                // 2: error reported in the response body
                LivenessException exception = new LivenessException(2, error.getMessage());
                exception.setNestedCause(error);
                return exception;
            }
            // Neither hook found anything, so a parsed 200 or 400 body counts as no error.
            return null;
        }

        // 4: unexpected status code
        return new LivenessException(4, body);
    }

    protected abstract LivenessException parseSuccess(JSONObject json);

    DetectionOutcome send(String urlString, Map<String, String> headers, byte[] data) {
        boolean hasNetwork = PermissionUtils.hasPermission(AppContextProvider.getContext(), "android.permission.INTERNET");
        if (!hasNetwork) {
            // 6: missing permission
            return new DetectionOutcome(null, new LivenessException(6, "Permission denied (missing INTERNET permission?)"));
        }

        String responseText = null;
        int statusCode = 0;
        LivenessException exception;
        try {
            HttpConnection connection = HttpConnection.open(urlString);

            Logger.logInfo(String.format("Sending request to: %s, headers: %s, networkInterceptorListener is null: %s", urlString, headers, listener == null));
            // The listener gets the connection before the headers are set, so it sees it without
            // them.
            if (listener != null) {
                listener.onRequest(connection);
            }
            if (headers != null && !headers.isEmpty()) {
                connection.setHeaders(headers);
            }

            responseText = connection.writeBody(data).readResponse(connection);
            statusCode = connection.getResponseCode();
            Logger.logInfo("Response from URL: " + urlString + " is code: " + statusCode + " json: " + responseText);
            connection.close();
            exception = parseResponse(statusCode, responseText);
        } catch (HttpConnection.HttpException e) {
            Logger.logInfo("Http error from URL: " + urlString + " is " + e.getMessage());
            // 5: connection failure
            exception = new LivenessException(5, e.getMessage());
            exception.setNestedCause(e);
        }
        // When the connection throws before reading, responseText stays null and statusCode stays
        // 0; the outcome always carries the exception field, which is null when parseResponse
        // found nothing.
        return new DetectionOutcome(responseText, exception, statusCode);
    }
}
