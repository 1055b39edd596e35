/*
 * Header map sent with a request: the given client key plus an octet-stream content type.
 */
package face.detection;

import java.util.HashMap;

class ClientHeaders extends HashMap<String, String> {
    ClientHeaders(ConfigRequest configRequest, String key) {
        put("X-CLIENT-KEY", key);
        put("Content-Type", "application/octet-stream");
    }
}
