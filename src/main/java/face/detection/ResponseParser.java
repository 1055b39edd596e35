/*
 * Declares the error hook: subclasses turn a JSON reply into their exception type, and BaseRequest
 * treats a null return as no error.
 */
package face.detection;

import org.json.JSONObject;

abstract class ResponseParser<E extends Exception> {
    protected abstract E parseError(JSONObject errorJson);
}
