/*
 * Holds device and session facts in static fields and writes them, together with per-call
 * readings, into JSON objects. Callers set the statics (location, user and host app ids, current
 * camera, camera list) before addDeviceInfo runs, since it reads them at call time. addCameraInfo
 * builds one entry per camera for such a list.
 */
package face.detection;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;
import android.util.Size;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {

    public static Location location;

    public static String userId;

    public static String hostAppId;
    public static String hostAppVersion;

    public static int currentCameraId;
    public static JSONArray cameras;

    /**
     * Scales the 0 to 255 system brightness to a truncated percent: 128 gives 128/255*100 = 50.2,
     * returned as 50. A missing setting gives -1 before scaling, which truncates to 0, so only a
     * null context returns -1.
     */
    public static int getDisplayBrightness(Context context) {
        if (context == null)
            return -1;

        int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        return (int) ((double) brightness / 255d * 100d);
    }

    /**
     * Writes into body itself when one is given and returns it; otherwise it writes into a new
     * object. With org.json, putting a null value removes the key, so unset statics such as
     * hostAppId or userId leave their keys absent.
     */
    public static JSONObject addDeviceInfo(int displayBrightness, int batteryLevel, JSONObject body) {
        JSONObject deviceInfo = body != null ? body : new JSONObject();
        try {
            deviceInfo.put("platform", "Android");
            deviceInfo.put("osVersion", String.valueOf(android.os.Build.VERSION.SDK_INT));
            deviceInfo.put("sdkVersion", com.ralnevio.facesdk.FaceSdkCore.getInstance().getVersion());
            deviceInfo.put("hostAppVersion", hostAppVersion);
            deviceInfo.put("hostAppId", hostAppId);
            deviceInfo.put("deviceModel", android.os.Build.MODEL);
            deviceInfo.put("displayBrightness", displayBrightness);
            deviceInfo.put("batteryLevel", batteryLevel);
            deviceInfo.put("currentCameraId", currentCameraId);
            deviceInfo.put("cameraState", cameras);
            deviceInfo.put("userID", userId);
            // The location is nested only when set, as an object with "lon" and "lat".
            if (location != null) {
                JSONObject loc = new JSONObject();
                loc.put("lon", location.getLongitude());
                loc.put("lat", location.getLatitude());
                deviceInfo.put("location", loc);
            }
        } catch (JSONException e) {
            // A JSONException stops at the failing key and leaves the keys already written in
            // place.
            Logger.logError(e);
        }

        return deviceInfo;
    }


    /**
     * Appends one camera entry to the given array. A null lensFacing removes "facing" rather than
     * writing null. A NaN or infinite float makes put throw; the exception is caught and the entry
     * is not appended.
     */
    public static void addCameraInfo(JSONArray cameras, int id, Integer lensFacing, int sensorOrientation, int hardwareLevel, Size[] resolutions, float focalLength, float horizontalViewAngle, float verticalViewAngle, int minISO, int maxISO) {
        JSONObject cam = new JSONObject();
        try {
            cam.put("id", id);
            cam.put("facing", lensFacing);
            cam.put("orientation", sensorOrientation);
            cam.put("hardwareLevel", hardwareLevel);
            cam.put("focalLength", focalLength);
            cam.put("horizontalViewAngle", horizontalViewAngle);
            cam.put("verticalViewAngle", verticalViewAngle);
            cam.put("maxISO", maxISO);
            cam.put("minISO", minISO);

            JSONArray resolutionInfo = new JSONArray();
            if (resolutions != null) {
                for (Size res : resolutions) {
                    // Each size becomes a "WxH" string, e.g. 1920x1080.
                    resolutionInfo.put(res.getWidth() + "x" + res.getHeight());
                }
            }
            cam.put("resolution", resolutionInfo);
            cameras.put(cam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
