/*
 * Wraps a single HttpURLConnection used for a POST. open builds it with the method, output flag
 * and timeouts already set; callers then set headers, write the body, read the reply and finally
 * close it. Headers must be set before writeBody, because opening the output stream sends the
 * request headers. Every IOException, and any URL parsing failure, surfaces as the checked
 * HttpException.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One POST request to the face service over HttpURLConnection.
 */
public final class HttpConnection {
    /**
     * Applied separately to connecting and to reading, so each phase can block for up to 30
     * seconds.
     */
    private static final int TIMEOUT_MS = 30000;

    private final HttpURLConnection connection;

    private HttpConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * Characters a URL may not hold, as in an id sent in its query, are percent-encoded first.
     */
    public static HttpConnection open(String url) throws HttpException {
        try {
            URL parsed = new URL(url);
            // The multi-argument URI constructor quotes illegal characters in the path and query;
            // any fragment is dropped, and a port of -1 means the default.
            URL encoded = new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
                    parsed.getPath(), parsed.getQuery(), null).toURL();
            HttpURLConnection connection = (HttpURLConnection) encoded.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return new HttpConnection(connection);
        } catch (IOException | URISyntaxException | ClassCastException e) {
            throw new HttpException(e);
        }
    }

    public void setHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    /**
     * Sends the body; null sends an empty one.
     */
    public HttpConnection writeBody(byte[] body) throws HttpException {
        // Closing the stream completes the body; try-with-resources closes it even when the write
        // fails.
        try (OutputStream out = connection.getOutputStream()) {
            if (body != null) {
                out.write(body);
            }
            return this;
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }

    /**
     * Reads the given connection's answer as UTF-8 text, from the error stream when the status is
     * an error.
     */
    public String readResponse(HttpConnection connection) throws HttpException {
        try {
            // Status 400 and above is read from the error stream, so the service's error body is
            // returned instead of an IOException from getInputStream.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.connection.getInputStream() : connection.connection.getErrorStream();
            // The error stream can be null when the reply has no body; null is returned in that
            // case.
            if (in == null) {
                return null;
            }
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }

    public int getResponseCode() throws HttpException {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }

    public void close() {
        connection.disconnect();
    }

    /**
     * The request could not be sent or its answer not read.
     */
    public static class HttpException extends Exception {
        /**
         * The cause's message is copied so that callers see the underlying reason directly.
         */
        HttpException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }
}
