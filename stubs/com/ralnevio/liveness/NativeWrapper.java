// Stand-in for the native liveness/face core (the Liveness Core library's NativeWrapper), which is
// not part of this project. It follows the core's command contract with plain pixel statistics.
package com.ralnevio.liveness;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native liveness core. Commands: 0 init, 1 start session, 2 frame or abort,
 * 3 deinit. A "face" is the bounding box of the luma pixels that clearly differ from the
 * background seen on the frame border. Both ovals are centred in the frame, with half axes 0.30
 * (normal stage) and 0.38 (near stage) of the frame's width and height; a frame is good when the
 * face centre is within half the half axes of the oval centre and the face height is 0.65 to
 * 1.35 times the oval height.
 */
public class NativeWrapper {
    public static int a = 1;

    private static final String RESOURCE_MAGIC = "FACE-CORE-RESOURCE";
    /** Luma difference from the background that makes a pixel foreground. */
    private static final int FOREGROUND_DELTA = 40;
    private static final int MAX_PAYLOAD_FACES = 5;

    private boolean initialised;
    private Session session;

    public NativeWrapper() {
    }

    /** Runs one command; see the class comment. */
    public synchronized Result Process(Context context, int cmd, byte[] data, String params) {
        try {
            switch (cmd) {
                case 0:
                    return init(data, params);
                case 1:
                    return startSession(params);
                case 2:
                    return data == null ? abort(params) : frame(data);
                case 3:
                    return deinit();
                default:
                    return new Result(1, null, null);
            }
        } catch (JSONException e) {
            return new Result(1, null, null);
        }
    }

    private Result init(byte[] data, String params) throws JSONException {
        JSONObject p = new JSONObject(params == null ? "{}" : params);
        int magic = RESOURCE_MAGIC.length();
        if (data == null || data.length == 0 || data.length != p.optInt("resourceDatSize", -1)
                || data.length < magic
                || !new String(data, 0, magic, StandardCharsets.US_ASCII).equals(RESOURCE_MAGIC)) {
            return new Result(1, null, null);
        }
        initialised = true;
        session = null;
        String response = new JSONObject().put("initialised", true).put("resourceSize", data.length).toString();
        return new Result(0, response, null);
    }

    private Result deinit() {
        if (!initialised) {
            return new Result(1, null, null);
        }
        initialised = false;
        session = null;
        return new Result(0, null, null);
    }

    private Result startSession(String params) throws JSONException {
        JSONObject config = params == null ? null : new JSONObject(params).optJSONObject("config");
        if (!initialised || config == null || config.optInt("frameWidth") <= 0 || config.optInt("frameHeight") <= 0) {
            return new Result(1, null, null);
        }
        Session s = new Session();
        s.width = config.optInt("frameWidth");
        s.height = config.optInt("frameHeight");
        s.numSectors = Math.max(1, config.optInt("numSectors", 8));
        s.numSteps = Math.max(1, config.optInt("numSteps", config.optInt("scenario") == 1 ? 1 : 2));
        s.framesPerStep = Math.max(1, config.optInt("framesPerStep", 5));
        s.timeoutFrames = Math.max(1, config.optInt("NORMAL_TIMEOUT_MS", 10000) / 33);
        s.ovals = new int[][] {oval(s.width, s.height, 0.30), oval(s.width, s.height, 0.38)};
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        s.key = hex(random);
        session = s;

        JSONArray ovals = new JSONArray();
        for (int[] o : s.ovals) {
            ovals.put(new JSONObject().put("axisX", o[2]).put("axisY", o[3])
                    .put("center", new JSONObject().put("x", o[0]).put("y", o[1])));
        }
        return new Result(0, new JSONObject().put("ovals", ovals).put("numSectors", s.numSectors)
                .put("numSteps", s.numSteps).toString(), null);
    }

    /** Oval {centreX, centreY, halfAxisX, halfAxisY} in the middle of the frame. */
    private static int[] oval(int w, int h, double fraction) {
        return new int[] {w / 2, h / 2, (int) Math.round(w * fraction), (int) Math.round(h * fraction)};
    }

    private Result abort(String params) throws JSONException {
        Session s = session;
        if (s == null || params == null || !new JSONObject(params).optBoolean("abortSession")) {
            return new Result(1, null, null);
        }
        session = null;
        if (s.framesSeen == 0) {
            return new Result(0, null, null);
        }
        return new Result(0, new JSONObject().put("status", 2).put("publicKey", s.key).toString(), payload(s, false));
    }

    private Result frame(byte[] data) throws JSONException {
        Session s = session;
        if (s == null || data.length != s.width * s.height * 3 / 2) {
            return new Result(1, null, null);
        }
        s.framesSeen++;
        int[] face = findFace(data, s.width, s.height);
        int[] oval = s.ovals[Math.min(s.stage, 1)];
        int message;
        int style = 0;
        boolean done = false;
        double dx = 0;
        double dy = 0;
        if (face == null) {
            message = 1;
            style = 1;
        } else {
            s.faceSeen = true;
            s.faces.add(face);
            if (s.faces.size() > MAX_PAYLOAD_FACES) {
                s.faces.remove(0);
            }
            dx = face[0] + face[2] / 2.0 - oval[0];
            dy = face[1] + face[3] / 2.0 - oval[1];
            double ratio = face[3] / (2.0 * oval[3]);
            if (Math.abs(dx) > 0.5 * oval[2] || Math.abs(dy) > 0.5 * oval[3]) {
                message = 1;
            } else if (ratio < 0.65) {
                message = 3;
            } else if (ratio > 1.35) {
                message = 4;
            } else {
                message = 5;
                s.goodInStage++;
                s.goodTotal++;
                if (s.goodInStage >= s.framesPerStep) {
                    s.stage++;
                    done = s.stage >= s.numSteps;
                    if (!done) {
                        s.goodInStage = 0;
                    }
                }
            }
        }
        boolean timedOut = !done && s.framesSeen >= s.timeoutFrames;
        if (timedOut && !s.faceSeen) {
            session = null;
            return new Result(3, null, null);
        }
        double readiness = Math.min(1.0, (double) s.goodInStage / s.framesPerStep);
        int sector = Math.min((int) (readiness * s.numSectors), s.numSectors - 1);
        JSONObject r = new JSONObject()
                .put("message", message)
                .put("messageStyle", style)
                .put("processingStage", Math.min(done ? s.stage - 1 : s.stage, 1))
                .put("status", done ? 0 : timedOut ? 2 : 1)
                .put("readiness", readiness)
                .put("currSector", sector)
                .put("targetSector", Math.min(s.stage, s.numSteps - 1) * s.numSectors / s.numSteps)
                .put("publicKey", s.key);
        if (face != null) {
            r.put("facePosition", new JSONObject().put("x", face[0]).put("y", face[1])
                    .put("width", face[2]).put("height", face[3]));
            JSONObject orientation = new JSONObject()
                    .put("pitch", Math.max(-90, Math.min(90, 30 * dy / oval[3])))
                    .put("roll", 0.0)
                    .put("yaw", Math.max(-90, Math.min(90, 30 * dx / oval[2])));
            r.put("debugOutput", new JSONObject().put("cft", false).put("frameResult", new JSONObject()
                    .put("faces", new JSONArray().put(new JSONObject().put("orientation", orientation)))));
        }
        if (done) {
            r.put("images", new JSONArray().put(toJpegBase64(data, s.width, s.height)));
        }
        byte[] payload = null;
        if (done || timedOut) {
            payload = payload(s, done);
            session = null;
        }
        return new Result(0, r.toString(), payload);
    }

    /**
     * Bounding box {x, y, w, h} of the luma pixels that differ from the border's median level by
     * more than FOREGROUND_DELTA, counting only rows and columns with enough such pixels so that
     * specks are ignored; null when there is none.
     */
    static int[] findFace(byte[] luma, int w, int h) {
        int band = Math.max(1, Math.min(w, h) / 32);
        int[] hist = new int[256];
        int borderCount = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (x < band || y < band || x >= w - band || y >= h - band) {
                    hist[luma[y * w + x] & 0xff]++;
                    borderCount++;
                }
            }
        }
        int background = 0;
        int seen = hist[0];
        while (seen * 2 < borderCount) {
            seen += hist[++background];
        }
        int[] rows = new int[h];
        int[] cols = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Math.abs((luma[y * w + x] & 0xff) - background) > FOREGROUND_DELTA) {
                    rows[y]++;
                    cols[x]++;
                }
            }
        }
        int[] ys = span(rows, Math.max(3, w / 40));
        int[] xs = span(cols, Math.max(3, h / 40));
        if (ys == null || xs == null) {
            return null;
        }
        return new int[] {xs[0], ys[0], xs[1] - xs[0] + 1, ys[1] - ys[0] + 1};
    }

    /** First and last index whose count reaches min, or null. */
    private static int[] span(int[] counts, int min) {
        int first = -1;
        int last = -1;
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= min) {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        return first < 0 ? null : new int[] {first, last};
    }

    /** Converts the NV21 frame to RGB and returns it as base64 JPEG (no line breaks). */
    private static String toJpegBase64(byte[] nv21, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int lum = nv21[y * w + x] & 0xff;
                int uv = w * h + (y / 2) * w + (x & ~1);
                int v = uv + 1 < nv21.length ? (nv21[uv] & 0xff) - 128 : 0;
                int u = uv + 1 < nv21.length ? (nv21[uv + 1] & 0xff) - 128 : 0;
                int r = clamp(lum + 1.402 * v);
                int g = clamp(lum - 0.344 * u - 0.714 * v);
                int b = clamp(lum + 1.772 * u);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /** The UTF-8 JSON handed to the face service's submit. */
    private static byte[] payload(Session s, boolean complete) throws JSONException {
        JSONArray faces = new JSONArray();
        for (int[] f : s.faces) {
            faces.put(new JSONArray().put(f[0]).put(f[1]).put(f[2]).put(f[3]));
        }
        JSONObject p = new JSONObject()
                .put("publicKey", s.key)
                .put("complete", complete)
                .put("goodFrames", s.goodTotal)
                .put("framesSeen", s.framesSeen)
                .put("stages", s.stage)
                .put("numSteps", s.numSteps)
                .put("faces", faces)
                .put("checksum", checksum(s.key, complete, s.goodTotal, s.framesSeen, s.stage, s.numSteps, s.faces));
        return p.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 text
     * "publicKey|complete|goodFrames|framesSeen|stages|numSteps|x,y,w,h;x,y,w,h;..." (the face
     * service stand-in checks it the same way).
     */
    static String checksum(String key, boolean complete, int goodFrames, int framesSeen, int stages,
                           int numSteps, List<int[]> faces) {
        StringBuilder text = new StringBuilder().append(key).append('|').append(complete).append('|')
                .append(goodFrames).append('|').append(framesSeen).append('|').append(stages).append('|')
                .append(numSteps).append('|');
        for (int i = 0; i < faces.size(); i++) {
            int[] f = faces.get(i);
            text.append(i == 0 ? "" : ";").append(f[0]).append(',').append(f[1]).append(',')
                    .append(f[2]).append(',').append(f[3]);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }

    /** State of one capture or liveness session. */
    private static final class Session {
        int width;
        int height;
        int numSectors;
        int numSteps;
        int framesPerStep;
        int timeoutFrames;
        /** Normal and near ovals, each {centreX, centreY, halfAxisX, halfAxisY}. */
        int[][] ovals;
        String key;
        /** Index of the current stage, equal to the number of completed stages. */
        int stage;
        int goodInStage;
        int goodTotal;
        int framesSeen;
        boolean faceSeen;
        /** The latest face boxes seen, at most MAX_PAYLOAD_FACES. */
        final List<int[]> faces = new ArrayList<>();
    }

    /** Answer of one command. */
    public static class Result {
        public int code;
        public String response;
        public byte[] data;

        public Result() {
        }

        Result(int code, String response, byte[] data) {
            this.code = code;
            this.response = response;
            this.data = data;
        }
    }
}
