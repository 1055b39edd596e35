/*
 * Drives a native liveness engine held in one static field through numbered actions. initEngine
 * creates it and sends action 1 with the resource data, startSession sends action 2 with a JSON
 * config, processFrame and abortSession both use action 3, and deinitEngine sends action 4 and
 * clears the field. initEngine must run first; the other calls except startSession return null
 * while no engine exists. Every call is logged, and all but startSession are timed.
 */
package face.detection;

import logging.Logger;

class SessionManager {
    private static NativeLivenessLoader engine;

    /**
     * Takes frameHeight before frameWidth, and callers must keep that order.
     */
    static DetectorResponse startSession(final FaceImageData data, final int frameHeight,
                                         final int frameWidth, final int displayBrightness,
                                         final int batteryLevel,
                                         final float horizontalViewAngle,
                                         final float focalLength, final Integer timeout) {
        org.json.JSONObject metadata = new org.json.JSONObject();
        try {
            if (data != null) {
                // Image metadata that is not JSON is logged and left out; the request is built
                // without it.
                try {
                    metadata = new org.json.JSONObject(data.imageId);
                } catch (org.json.JSONException jsonException) {
                    Logger.error(jsonException);
                }
            }
            org.json.JSONObject config = metadata.optJSONObject("config");
            // Scenario is 0 when the metadata already carried a config and 1 when a fresh config
            // is created here. Either way, the fields below overwrite any matching keys.
            int scenario = 0;
            if (config == null) {
                config = new org.json.JSONObject();
                metadata.put("config", config);
                scenario = 1;
            }
            config.put("scenario", scenario);
            config.put("frameWidth", frameWidth);
            config.put("frameHeight", frameHeight);
            config.put("fov", horizontalViewAngle);
            config.put("focalLength", focalLength);
            config.put("numChannels", 3);
            config.put("debugOutput", true);
            if (timeout != null) {
                // The timeout arrives in seconds and is sent in milliseconds, so 30 becomes 30000.
                config.put("NORMAL_TIMEOUT_MS", timeout * 1000);
            }

            org.json.JSONObject deviceData = metadata.optJSONObject("metadata");
            if (deviceData == null) {
                deviceData = new org.json.JSONObject();
                metadata.put("metadata", deviceData);
            }
            DeviceInfo.addDeviceInfo(displayBrightness, batteryLevel, deviceData);
        } catch (org.json.JSONException jsonException) {
            Logger.error(jsonException);
        }
        final String requestJson = metadata.toString();
        Logger.debug("Start new session with: " + requestJson);
        final int action = 2;
        // Unlike the other calls, this one has no null check and relies on initEngine having set
        // engine.
        final DetectorResponse result = engine.process(action, null, requestJson);
        Logger.debug("Start new session result: " + result);
        return result;
    }

    static DetectorResponse deinitEngine() {
        if (engine == null) {
            return null;
        }
        final long beforeMs = System.currentTimeMillis();
        int action = 4;
        final DetectorResponse response = engine.process(action, null, null);
        final long endMs = System.currentTimeMillis();
        Logger.debug("Deinit result: " + response);
        Logger.debug("Deinit time, ms: " + (endMs - beforeMs));
        // Clearing the field lets a later initEngine create a new engine.
        engine = null;
        return response;
    }

    static DetectorResponse processFrame(byte[] frameData, final String params) {
        if (engine == null) {
            return null;
        }
        Logger.debug(String.format("params: %s", params));
        final long beforeMs = System.currentTimeMillis();
        final DetectorResponse response = engine.process(3, frameData, params);
        Logger.debug(String.format("Core process time %s ms",
                System.currentTimeMillis() - beforeMs));
        final String str = response.toString();
        // Logs at most 3000 characters of the result; shorter results are logged whole.
        final int limit = 3000;
        final Object shortString = str.length() > limit ? str.substring(0, limit) : response;
        Logger.debug(String.format("Result: %s", shortString));
        return response;
    }

    static DetectorResponse initEngine(final byte[] resourceDatData) {
        // A second call while an engine exists does nothing and returns null.
        if (engine != null) {
            return null;
        }
        final org.json.JSONObject metadata = new org.json.JSONObject();
        try {
            // Only the size goes in the JSON, and the bytes themselves go as the data argument. A
            // null array throws NullPointerException here, before any engine exists.
            metadata.put("resourceDatSize", resourceDatData.length);
        } catch (final org.json.JSONException e) {
            Logger.error(e);
        }

        try {
            engine = new NativeLivenessLoader();
        } catch (NullPointerException ex) {
            return null;
        }
        int action = 1;
        final long beforeMs = System.currentTimeMillis();
        final DetectorResponse result = engine.process(action, resourceDatData, metadata.toString());
        long totalTime = System.currentTimeMillis() - beforeMs;
        Logger.debug("Init result, " + totalTime + " ms: " + result);
        return result;
    }

    static DetectorResponse abortSession() {
        Logger.debug("abort session");
        if (engine == null) {
            return null;
        }
        // Uses the frame action without frame data and sends the abortSession flag in params
        // instead.
        final int action = 3;
        final String params = "{\"abortSession\": true}";
        Logger.debug(String.format("params: %s", params));
        final long beforeMs = System.currentTimeMillis();
        final DetectorResponse response = engine.process(action, null, params);
        Logger.debug(String.format("Core process time %s ms",
                System.currentTimeMillis() - beforeMs));
        final String str = response.toString();
        final int limit = 3000;
        final Object shortString = str.length() > limit ? str.substring(0, limit) : response;
        Logger.debug(String.format("Result abort session: %s", shortString));
        return response;
    }
}
