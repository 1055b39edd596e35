// Stand-in for the native liveness/face core (the Liveness Core library's NativeWrapper), which is
// not part of this project. It follows the core's command contract with plain pixel statistics:
// commands 0 init, 1 start session, 2 frame or abort, 3 deinit. A "face" is the bounding box of
// the luma pixels that clearly differ from the background seen on the frame border. Both ovals
// are centred in the frame, with half axes 0.30 (normal stage) and 0.38 (near stage) of the
// frame's width and height; a frame is good when the face centre is within half the half axes of
// the oval centre and the face height is 0.65 to 1.35 times the oval height. A session has the
// config's numSteps stages (default 1) of five good frames each.
package com.ralnevio.liveness;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public class NativeWrapper {
    public static int a = 1;

    private static final String RESOURCE_MAGIC = "FACE-CORE-RESOURCE";
    /** Luma difference from the background that makes a pixel foreground. */
    public static final int FOREGROUND_DELTA = 40;
    private static final int MAX_PAYLOAD_FACES = 5;
    private static final int NUM_SECTORS = 8;
    private static final int FRAMES_PER_STEP = 5;

    private boolean initialised;
    private Session session;

    /** Runs one command; see the comment at the top. */
    public synchronized Result Process(Context context, int cmd, byte[] data, String params) {
        try {
            switch (cmd) {
                case 0: return init(data, new JSONObject(params == null ? "{}" : params));
                case 1: return startSession(params == null ? null : new JSONObject(params).optJSONObject("config"));
                case 2: return data == null ? abort(params) : frame(data);
                case 3: return deinit();
                default: return new Result(1, null, null);
            }
        } catch (JSONException e) {
            return new Result(1, null, null);
        }
    }

    private Result init(byte[] data, JSONObject params) {
        if (data == null || data.length != params.optInt("resourceDatSize", -1)
                || !new String(data, StandardCharsets.US_ASCII).startsWith(RESOURCE_MAGIC)) {
            return new Result(1, null, null);
        }
        initialised = true;
        session = null;
        return new Result(0, null, null);
    }

    private Result deinit() {
        Result result = new Result(initialised ? 0 : 1, null, null);
        initialised = false;
        session = null;
        return result;
    }

    private Result startSession(JSONObject config) throws JSONException {
        if (!initialised || config == null || config.optInt("frameWidth") <= 0 || config.optInt("frameHeight") <= 0) {
            return new Result(1, null, null);
        }
        Session s = new Session();
        s.width = config.optInt("frameWidth");
        s.height = config.optInt("frameHeight");
        s.numSteps = Math.max(1, config.optInt("numSteps", 1));
        s.timeoutFrames = Math.max(1, config.optInt("NORMAL_TIMEOUT_MS", 10000) / 33);
        session = s;
        JSONArray ovals = new JSONArray();
        for (double fraction : new double[] {0.30, 0.38}) {
            int[] o = {s.width / 2, s.height / 2, (int) Math.round(s.width * fraction), (int) Math.round(s.height * fraction)};
            s.ovals.add(o);
            ovals.put(new JSONObject().put("axisX", o[2]).put("axisY", o[3])
                    .put("center", new JSONObject().put("x", o[0]).put("y", o[1])));
        }
        return new Result(0, new JSONObject().put("ovals", ovals).put("numSectors", NUM_SECTORS)
                .put("numSteps", s.numSteps).toString(), null);
    }

    private Result abort(String params) throws JSONException {
        Session s = session;
        if (s == null || params == null || !new JSONObject(params).optBoolean("abortSession")) {
            return new Result(1, null, null);
        }
        session = null;
        return s.framesSeen == 0 ? new Result(0, null, null)
                : new Result(0, new JSONObject().put("status", 2).put("publicKey", s.key).toString(), payload(s, false));
    }

    private Result frame(byte[] data) throws JSONException {
        Session s = session;
        if (s == null || data.length != s.width * s.height * 3 / 2) {
            return new Result(1, null, null);
        }
        s.framesSeen++;
        int[] face = findFace(data, s.width, s.height);
        int[] oval = s.ovals.get(Math.min(s.stage, 1));
        int message = 1;
        if (face != null) {
            s.faceSeen = true;
            s.faces.put(new JSONArray().put(face[0]).put(face[1]).put(face[2]).put(face[3]));
            if (s.faces.length() > MAX_PAYLOAD_FACES) {
                s.faces.remove(0);
            }
            double ratio = face[3] / (2.0 * oval[3]);
            boolean centred = Math.abs(face[0] + face[2] / 2.0 - oval[0]) <= 0.5 * oval[2]
                    && Math.abs(face[1] + face[3] / 2.0 - oval[1]) <= 0.5 * oval[3];
            message = !centred ? 1 : ratio < 0.65 ? 3 : ratio > 1.35 ? 4 : 5;
        }
        boolean done = false;
        if (message == 5 && ++s.goodInStage >= FRAMES_PER_STEP) {
            done = ++s.stage >= s.numSteps;
            if (!done) {
                s.goodInStage = 0;
            }
        }
        boolean timedOut = !done && s.framesSeen >= s.timeoutFrames;
        if (timedOut && !s.faceSeen) {
            session = null;
            return new Result(3, null, null);
        }
        double readiness = Math.min(1.0, (double) s.goodInStage / FRAMES_PER_STEP);
        JSONObject r = new JSONObject()
                .put("message", message)
                .put("messageStyle", face == null ? 1 : 0)
                .put("processingStage", Math.min(done ? s.stage - 1 : s.stage, 1))
                .put("status", done ? 0 : timedOut ? 2 : 1)
                .put("readiness", readiness)
                .put("currSector", Math.min((int) (readiness * NUM_SECTORS), NUM_SECTORS - 1))
                .put("targetSector", Math.min(s.stage, s.numSteps - 1) * NUM_SECTORS / s.numSteps)
                .put("publicKey", s.key);
        if (face != null) {
            r.put("facePosition", new JSONObject().put("x", face[0]).put("y", face[1])
                    .put("width", face[2]).put("height", face[3]));
        }
        if (done) {
            r.put("images", new JSONArray().put(toJpegBase64(data, s.width, s.height)));
        }
        if (done || timedOut) {
            session = null;
            return new Result(0, r.toString(), payload(s, done));
        }
        return new Result(0, r.toString(), null);
    }

    /**
     * Bounding box {x, y, w, h} of the luma pixels that differ from the border's median level by
     * more than FOREGROUND_DELTA, counting only rows and columns with enough such pixels so that
     * specks are ignored, followed by that level; null when there is none. The face service's
     * stand-in finds faces the same way.
     */
    public static int[] findFace(byte[] luma, int w, int h) {
        int band = Math.max(1, Math.min(w, h) / 32);
        int[] hist = new int[256];
        for (int i = 0; i < w * h; i++) {
            if (i % w < band || i / w < band || i % w >= w - band || i / w >= h - band) {
                hist[luma[i] & 0xff]++;
            }
        }
        int background = 0;
        int seen = hist[0];
        while (seen < band * (w + h - 2 * band)) {
            seen += hist[++background];
        }
        int[] rows = new int[h];
        int[] cols = new int[w];
        for (int i = 0; i < w * h; i++) {
            if (Math.abs((luma[i] & 0xff) - background) > FOREGROUND_DELTA) {
                rows[i / w]++;
                cols[i % w]++;
            }
        }
        int[] ys = span(rows, Math.max(3, w / 40));
        int[] xs = span(cols, Math.max(3, h / 40));
        return ys == null || xs == null ? null : new int[] {xs[0], ys[0], xs[1] - xs[0] + 1, ys[1] - ys[0] + 1, background};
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
        int[] colors = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            int lum = nv21[i] & 0xff;
            int uv = w * h + (i / w / 2) * w + (i % w & ~1);
            int v = (nv21[uv] & 0xff) - 128;
            int u = (nv21[uv + 1] & 0xff) - 128;
            colors[i] = 0xff000000 | clamp(lum + 1.402 * v) << 16 | clamp(lum - 0.344 * u - 0.714 * v) << 8 | clamp(lum + 1.772 * u);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /** The UTF-8 JSON handed to the face service's submit: the key, completion and latest faces. */
    private static byte[] payload(Session s, boolean complete) throws JSONException {
        return new JSONObject().put("publicKey", s.key).put("complete", complete).put("faces", s.faces)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** State of one capture or liveness session. */
    private static final class Session {
        int width, height, numSteps, timeoutFrames, framesSeen;
        /** Index of the current stage, equal to the number of completed stages. */
        int stage;
        int goodInStage;
        boolean faceSeen;
        final String key = UUID.randomUUID().toString();
        /** Normal and near ovals, each {centreX, centreY, halfAxisX, halfAxisY}. */
        final List<int[]> ovals = new ArrayList<>();
        /** The latest face boxes seen, at most MAX_PAYLOAD_FACES, each [x, y, w, h]. */
        final JSONArray faces = new JSONArray();
    }

    /** Answer of one command. */
    public static class Result {
        public int code;
        public String response;
        public byte[] data;

        Result(int code, String response, byte[] data) {
            this.code = code;
            this.response = response;
            this.data = data;
        }
    }
}
