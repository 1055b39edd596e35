package com.ralnevio.facesdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

import java.lang.ref.WeakReference;

import callback.CaptureCallback;
import callback.LivenessCallback;

import config.BaseConfiguration;

import listeners.CaptureActivity;

import results.LivenessResult;

import util.PermissionUtils;

/**
 * SDK state shared with the capture screens: initialisation, the running screen and the callbacks
 * that screen reports to.
 */
@SuppressWarnings("deprecation")
public abstract class CaptureController {
    /**
     * Used whenever serviceUrl is null.
     */
    static final String DEFAULT_SERVICE_URL = "https://faceapi.service.example";

    /**
     * True while the core is initialised.
     */
    boolean initialized;
    /**
     * True while a capture or liveness screen is running.
     */
    boolean active;
    CaptureCallback captureCallback;
    LivenessCallback livenessCallback;
    String serviceUrl = DEFAULT_SERVICE_URL;
    /**
     * Held weakly, so the SDK does not keep a closed screen from being collected.
     */
    WeakReference<CaptureActivity> activityRef;

    /**
     * The URL requests go to; the default one when none is set.
     */
    public String getServiceUrl() {
        return serviceUrl != null ? serviceUrl : DEFAULT_SERVICE_URL;
    }

    /**
     * Starts a capture screen with its configuration, the service URL and whether the camera can
     * be used; the screen reports a missing permission or camera itself.
     */
    void startCameraActivity(Context context, BaseConfiguration configuration, Class<? extends Activity> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra("configuration", configuration);
        intent.putExtra("serviceUrl", getServiceUrl());
        // Both checks run once, when the screen is started; a later change is not reflected in
        // these extras.
        intent.putExtra("PermissionGranted", PermissionUtils.hasPermission(context, Manifest.permission.CAMERA));
        intent.putExtra("AnyCameraAvailable", Camera.getNumberOfCameras() > 0);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
        // context, and throws without it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Set before startActivity, so the SDK counts as busy as soon as the screen is requested.
        active = true;
        context.startActivity(intent);
    }

    /**
     * Asks the running screen to close; FinishAwareActivity handles the broadcast.
     */
    void finishCapture(Context context) {
        active = false;
        // Limited to this app's package, so only its own receivers get the broadcast.
        context.sendBroadcast(new Intent("finishActivity").setPackage(context.getPackageName()));
    }

    /**
     * Reports a liveness result once and frees the SDK for the next screen.
     */
    void notifyResult(LivenessResult result) {
        // The callback is cleared before it is called, so a callback set from inside
        // onLivenessCompleted is kept for the next screen.
        LivenessCallback callback = livenessCallback;
        livenessCallback = null;
        active = false;
        if (callback != null) {
            callback.onLivenessCompleted(result);
        }
    }
}
