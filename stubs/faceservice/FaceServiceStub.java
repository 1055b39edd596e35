// Stand-in for the remote face service (matching, image analysis, liveness sessions and video
// uploads), which is not part of this project. It answers from plain image statistics: a small
// HTTP server on 127.0.0.1 with a free port for /api/match, /api/detect, /api/liveness/start,
// /api/liveness/submit and the video uploads /api/liveness and /api/v2/liveness/video; other
// paths get the server's 404.
package faceservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FaceServiceStub {
    private static final int MAX_MATCH_IMAGES = 10;

    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> videoTags = new CopyOnWriteArrayList<>();

    /** Answers a request body parsed as a JSON object. */
    private interface JsonHandler {
        JSONObject answer(JSONObject request) throws JSONException;
    }

    private FaceServiceStub() throws IOException {
        server.setExecutor(executor);
        server.createContext("/api/match", exchange -> handle(exchange, 11, FaceServiceStub::match));
        server.createContext("/api/detect", exchange -> handle(exchange, 1, FaceServiceStub::detect));
        server.createContext("/api/liveness/start", exchange -> handle(exchange, 1, FaceServiceStub::startLiveness));
        server.createContext("/api/liveness/submit", exchange -> handle(exchange, 1, request ->
                submit(exchange.getRequestHeaders().getFirst("X-CLIENT-KEY"), request)));
        server.createContext("/api/liveness", this::video);
        server.createContext("/api/v2/liveness/video", this::video);
    }

    /** Starts a service on a free loopback port. */
    public static FaceServiceStub start() throws IOException {
        FaceServiceStub stub = new FaceServiceStub();
        stub.server.start();
        return stub;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The tag of each accepted video upload, oldest first. */
    public List<String> getVideoTags() {
        return new ArrayList<>(videoTags);
    }

    /** A body that is not a JSON object, or lacks what the answer needs, gets 400 with badCode. */
    private static void handle(HttpExchange exchange, int badCode, JsonHandler handler) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, 200, handler.answer(request).toString());
        } catch (JSONException e) {
            send(exchange, 400, "{\"code\":" + badCode + ",\"msg\":\"bad request\"}");
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"code\":1,\"msg\":\"internal error\"}");
        }
    }

    private static JSONObject match(JSONObject request) throws JSONException {
        JSONArray images = request.getJSONArray("images");
        if (images.length() > MAX_MATCH_IMAGES) {
            return new JSONObject().put("code", 10);
        }
        List<Integer> indexes = new ArrayList<>();
        List<BufferedImage> pictures = new ArrayList<>();
        List<int[]> faces = new ArrayList<>();
        JSONArray detections = new JSONArray();
        for (int i = 0; i < images.length(); i++) {
            JSONObject item = images.getJSONObject(i);
            int index = item.optInt("index", i);
            BufferedImage raw = FaceAnalysis.decode(item.optString("data"));
            BufferedImage image = raw == null ? null : FaceAnalysis.toRgb(raw);
            int[] f = image == null ? null : FaceAnalysis.findFace(image);
            JSONObject detection = new JSONObject().put("imageIndex", index).put("status", image == null ? 1 : f == null ? 2 : 0);
            if (f != null) {
                // eyes, nose tip and mouth corners at fixed places of the face box
                JSONArray landmarks = new JSONArray();
                for (double[] p : new double[][] {{0.3, 0.38}, {0.7, 0.38}, {0.5, 0.58}, {0.35, 0.78}, {0.65, 0.78}}) {
                    landmarks.put(new JSONArray().put((int) Math.round(f[0] + p[0] * f[2])).put((int) Math.round(f[1] + p[1] * f[3])));
                }
                JSONObject found = new JSONObject().put("faceIndex", 0).put("rotationAngle", 0).put("landmarks", landmarks)
                        .put("roi", new JSONArray().put(f[0]).put(f[1]).put(f[2]).put(f[3]));
                if (request.optBoolean("thumbnails")) {
                    found.put("thumbnail", FaceAnalysis.encodeJpeg(FaceAnalysis.draw(image, f, f[2], f[3], 0)));
                }
                detection.put("faces", new JSONArray().put(found));
                indexes.add(index);
                pictures.add(image);
                faces.add(f);
            }
            detections.put(detection);
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < faces.size(); i++) {
            for (int j = i + 1; j < faces.size(); j++) {
                double similarity = Math.round(FaceAnalysis.similarity(pictures.get(i), faces.get(i), pictures.get(j), faces.get(j)) * 10000) / 10000.0;
                results.put(new JSONObject().put("firstIndex", indexes.get(i)).put("firstFaceIndex", 0)
                        .put("secondIndex", indexes.get(j)).put("secondFaceIndex", 0)
                        .put("similarity", similarity).put("score", similarity));
            }
        }
        return new JSONObject().put("code", 0).put("detections", detections).put("results", results);
    }

    private static JSONObject detect(JSONObject request) throws JSONException {
        BufferedImage image = FaceAnalysis.decode(request.optString("image"));
        if (image == null) {
            return new JSONObject().put("code", 1).put("msg", "image is missing or cannot be decoded");
        }
        JSONObject param = request.optJSONObject("processParam");
        return new JSONObject().put("code", 0)
                .put("results", FaceAnalysis.analyse(param == null ? new JSONObject() : param, image));
    }

    /** A session of two steps under the given output name, or a new one. */
    private static JSONObject startLiveness(JSONObject request) throws JSONException {
        if (request.optJSONObject("metadata") == null) {
            return new JSONObject().put("code", 2);
        }
        String name = request.isNull("outputName") || request.optString("outputName").isEmpty()
                ? UUID.randomUUID().toString() : request.getString("outputName");
        return new JSONObject().put("code", 0).put("config", new JSONObject().put("numSteps", 2)).put("outputName", name);
    }

    /**
     * Judges the native core's payload: a key other than the header's gives code 4, an incomplete
     * session code 2, a face that never moved (a still picture held to the camera, not a live
     * face) code 6, else status 0.
     */
    private static JSONObject submit(String clientKey, JSONObject payload) throws JSONException {
        if (!payload.getString("publicKey").equals(clientKey)) {
            return new JSONObject().put("code", 4);
        }
        if (!payload.getBoolean("complete")) {
            return new JSONObject().put("code", 2);
        }
        JSONArray faces = payload.getJSONArray("faces");
        boolean still = faces.length() > 1;
        for (int i = 1; i < faces.length(); i++) {
            still &= faces.getJSONArray(i).toString().equals(faces.getJSONArray(0).toString());
        }
        return still ? new JSONObject().put("code", 6) : new JSONObject().put("code", 0).put("status", 0);
    }

    /** Records the tag of a motion-JPEG upload holding at least one complete JPEG frame. */
    private void video(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        int start = body.indexOf("\u00ff\u00d8");
        if (start < 0 || body.indexOf("\u00ff\u00d9", start + 2) < 0) {
            send(exchange, 400, "{\"code\":1}");
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("tag=")) {
                videoTags.add(URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8));
            }
        }
        send(exchange, 200, "{\"code\":0}");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
