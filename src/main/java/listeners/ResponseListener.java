package listeners;

import http.HttpConnection;

/**
 * Sees each request to the face service before it is sent, e.g. to add headers.
 */
public interface ResponseListener {
    /**
     * Headers go through connection.setHeaders, which replaces any value already set under a name.
     */
    void onRequest(HttpConnection connection);
}
