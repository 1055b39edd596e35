// Stand-in for the remote face service (matching, image analysis, liveness sessions and video
// uploads), which is not part of this project. It answers from plain image statistics.
package faceservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP face service on 127.0.0.1 with a free port. All endpoints take POST:
 * /api/match, /api/detect, /api/liveness/start, /api/liveness/submit and the video uploads
 * /api/liveness and /api/v2/liveness/video.
 */
public final class FaceServiceStub {
    private static final int MAX_MATCH_IMAGES = 10;

    /** One accepted video upload. */
    public static final class VideoUpload {
        public final String path;
        public final String tag;
        /** The "id" query value, or "transactionId" for the v2 upload. */
        public final String id;
        public final int frames;

        VideoUpload(String path, String tag, String id, int frames) {
            this.path = path;
            this.tag = tag;
            this.id = id;
            this.frames = frames;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<VideoUpload> uploads = new CopyOnWriteArrayList<>();

    private FaceServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "face-service-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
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

    /** The accepted video uploads, oldest first. */
    public List<VideoUpload> getVideoUploads() {
        return Collections.unmodifiableList(new ArrayList<>(uploads));
    }

    /** The tag of each accepted video upload, oldest first. */
    public List<String> getVideoTags() {
        List<String> tags = new ArrayList<>();
        for (VideoUpload upload : uploads) {
            tags.add(upload.tag);
        }
        return tags;
    }

    public static void main(String[] args) throws Exception {
        FaceServiceStub stub = start();
        System.out.println(stub.getUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean known = path.equals("/api/match") || path.equals("/api/detect")
                    || path.equals("/api/liveness/start") || path.equals("/api/liveness/submit")
                    || path.equals("/api/liveness") || path.equals("/api/v2/liveness/video");
            if (!known) {
                send(exchange, 404, error(404, "unknown path " + path));
            } else if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, error(1, "POST only"));
            } else if (path.equals("/api/liveness") || path.equals("/api/v2/liveness/video")) {
                video(exchange, path, body);
            } else if (path.equals("/api/liveness/submit")) {
                send(exchange, 200, submit(exchange.getRequestHeaders().getFirst("X-CLIENT-KEY"), body));
            } else {
                JSONObject request = parse(body);
                int badCode = path.equals("/api/match") ? 11 : 1;
                if (request == null) {
                    send(exchange, 400, error(badCode, "body is not a JSON object"));
                    return;
                }
                try {
                    JSONObject answer = path.equals("/api/match") ? match(request)
                            : path.equals("/api/detect") ? detect(request) : startLiveness(request);
                    send(exchange, 200, answer);
                } catch (JSONException e) {
                    send(exchange, 400, error(badCode, "bad request: " + e.getMessage()));
                }
            }
        } catch (RuntimeException | JSONException e) {
            send(exchange, 500, "{\"code\":1,\"msg\":\"internal error\"}");
        } finally {
            exchange.close();
        }
    }

    private static JSONObject match(JSONObject request) throws JSONException {
        JSONArray images = request.getJSONArray("images");
        if (images.length() > MAX_MATCH_IMAGES) {
            return new JSONObject().put("code", 10);
        }
        boolean thumbnails = request.optBoolean("thumbnails");
        double threshold = request.optDouble("similarityThreshold", Double.NaN);
        List<Integer> indexes = new ArrayList<>();
        List<BufferedImage> pictures = new ArrayList<>();
        List<FaceImages.Face> faces = new ArrayList<>();
        JSONArray detections = new JSONArray();
        for (int i = 0; i < images.length(); i++) {
            JSONObject item = images.getJSONObject(i);
            int index = item.optInt("index", i);
            BufferedImage raw = FaceImages.decode(item.optString("data"));
            BufferedImage image = raw == null ? null : FaceImages.toRgb(raw);
            FaceImages.Face face = image == null ? null : FaceImages.findFace(image);
            JSONObject detection = new JSONObject().put("imageIndex", index)
                    .put("status", image == null ? 1 : face == null ? 2 : 0);
            if (face != null) {
                JSONObject found = new JSONObject().put("faceIndex", 0).put("rotationAngle", round(face.roll))
                        .put("landmarks", landmarks(face))
                        .put("roi", new JSONArray().put(face.x).put(face.y).put(face.w).put(face.h));
                if (thumbnails) {
                    found.put("thumbnail", FaceImages.encodeJpeg(
                            FaceImages.crop(image, new int[] {face.x, face.y, face.w, face.h}, 0)));
                }
                detection.put("faces", new JSONArray().put(found));
                indexes.add(index);
                pictures.add(image);
                faces.add(face);
            }
            detections.put(detection);
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < faces.size(); i++) {
            for (int j = i + 1; j < faces.size(); j++) {
                double similarity = FaceImages.similarity(pictures.get(i), faces.get(i), pictures.get(j), faces.get(j));
                results.put(new JSONObject().put("firstIndex", indexes.get(i)).put("firstFaceIndex", 0)
                        .put("secondIndex", indexes.get(j)).put("secondFaceIndex", 0)
                        .put("similarity", round(similarity)).put("score", round(score(similarity, threshold))));
            }
        }
        return new JSONObject().put("code", 0).put("detections", detections).put("results", results);
    }

    /**
     * Similarity rescaled so that the threshold maps to 0.5 (linear on each side); without a
     * threshold in (0, 1) the score is the similarity.
     */
    private static double score(double similarity, double threshold) {
        if (!(threshold > 0 && threshold < 1)) {
            return similarity;
        }
        return similarity >= threshold ? 0.5 + 0.5 * (similarity - threshold) / (1 - threshold)
                : 0.5 * similarity / threshold;
    }

    /** Eyes, nose tip and mouth corners at fixed places of the face box. */
    private static JSONArray landmarks(FaceImages.Face f) {
        double[][] points = {{0.3, 0.38}, {0.7, 0.38}, {0.5, 0.58}, {0.35, 0.78}, {0.65, 0.78}};
        JSONArray out = new JSONArray();
        for (double[] p : points) {
            out.put(new JSONArray().put((int) Math.round(f.x + p[0] * f.w)).put((int) Math.round(f.y + p[1] * f.h)));
        }
        return out;
    }

    private static JSONObject detect(JSONObject request) throws JSONException {
        BufferedImage image = FaceImages.decode(request.optString("image"));
        if (image == null) {
            return error(1, "image is missing or cannot be decoded");
        }
        JSONObject param = request.optJSONObject("processParam");
        return new JSONObject().put("code", 0)
                .put("results", FaceAnalysis.analyse(param == null ? new JSONObject() : param, image));
    }

    /**
     * Session config from the device info (percent values, -1 unknown): a dim display
     * (displayBrightness below 30) needs 8 good frames per step instead of 5 and gets 5 s more;
     * a low battery (batteryLevel below 15) shortens the 10 s timeout by 2 s.
     */
    private static JSONObject startLiveness(JSONObject request) throws JSONException {
        JSONObject metadata = request.optJSONObject("metadata");
        if (metadata == null) {
            return new JSONObject().put("code", 2);
        }
        double brightness = metadata.optDouble("displayBrightness", -1);
        double battery = metadata.optDouble("batteryLevel", -1);
        boolean dim = brightness >= 0 && brightness < 30;
        boolean lowBattery = battery >= 0 && battery < 15;
        JSONObject config = new JSONObject()
                .put("numSectors", 8)
                .put("numSteps", 2)
                .put("framesPerStep", dim ? 8 : 5)
                .put("NORMAL_TIMEOUT_MS", 10000 + (dim ? 5000 : 0) - (lowBattery ? 2000 : 0));
        String name = request.isNull("outputName") || request.optString("outputName").isEmpty()
                ? UUID.randomUUID().toString() : request.getString("outputName");
        return new JSONObject().put("code", 0).put("config", config).put("outputName", name);
    }

    /**
     * Judges the native core's payload: unreadable or bad checksum gives status 1, a key other
     * than the header's code 4, an incomplete session code 2, a face that never moved (a still
     * picture held to the camera, not a live face) code 6, else status 0.
     */
    private static JSONObject submit(String clientKey, byte[] body) throws JSONException {
        JSONObject p = parse(body);
        if (p == null || !validPayload(p)) {
            return new JSONObject().put("code", 0).put("status", 1);
        }
        if (!p.getString("publicKey").equals(clientKey)) {
            return new JSONObject().put("code", 4);
        }
        if (!p.getBoolean("complete")) {
            return new JSONObject().put("code", 2);
        }
        JSONArray faces = p.getJSONArray("faces");
        boolean still = faces.length() > 1;
        for (int i = 1; i < faces.length(); i++) {
            still &= faces.getJSONArray(i).toString().equals(faces.getJSONArray(0).toString());
        }
        if (still) {
            return new JSONObject().put("code", 6);
        }
        return new JSONObject().put("code", 0).put("status", 0);
    }

    /**
     * True when the payload's checksum is the lower-case hex SHA-256 of the UTF-8 text
     * "publicKey|complete|goodFrames|framesSeen|stages|numSteps|x,y,w,h;x,y,w,h;...".
     */
    private static boolean validPayload(JSONObject p) {
        try {
            StringBuilder text = new StringBuilder().append(p.getString("publicKey")).append('|')
                    .append(p.getBoolean("complete")).append('|').append(p.getInt("goodFrames")).append('|')
                    .append(p.getInt("framesSeen")).append('|').append(p.getInt("stages")).append('|')
                    .append(p.getInt("numSteps")).append('|');
            JSONArray faces = p.getJSONArray("faces");
            for (int i = 0; i < faces.length(); i++) {
                JSONArray f = faces.getJSONArray(i);
                text.append(i == 0 ? "" : ";").append(f.getInt(0)).append(',').append(f.getInt(1)).append(',')
                        .append(f.getInt(2)).append(',').append(f.getInt(3));
            }
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equals(p.getString("checksum"));
        } catch (JSONException | NoSuchAlgorithmException e) {
            return false;
        }
    }

    /** Records a motion-JPEG upload holding at least one complete JPEG frame. */
    private void video(HttpExchange exchange, String path, byte[] body) throws IOException {
        int frames = 0;
        int i = 0;
        while (true) {
            int start = find(body, (byte) 0xD8, i);
            int end = start < 0 ? -1 : find(body, (byte) 0xD9, start + 2);
            if (end < 0) {
                break;
            }
            frames++;
            i = end + 2;
        }
        if (frames == 0) {
            send(exchange, 400, "{\"code\":1}");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String id = path.equals("/api/liveness") ? query.get("id") : query.get("transactionId");
        uploads.add(new VideoUpload(path, query.get("tag"), id, frames));
        send(exchange, 200, "{\"code\":0,\"frames\":" + frames + "}");
    }

    /** Index of the marker 0xFF, second at or after from, or -1. */
    private static int find(byte[] data, byte second, int from) {
        for (int i = Math.max(0, from); i + 1 < data.length; i++) {
            if (data[i] == (byte) 0xFF && data[i + 1] == second) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static JSONObject parse(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("msg", message);
    }

    private static double round(double v) {
        return Math.round(v * 10000) / 10000.0;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, body.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
