/*
 * Runs a face capture screen and reports exactly one CaptureResult to the caller before finishing.
 * On creation it reads the liveness-recording flag from the launching Intent and shows a progress
 * fragment. A sector result pauses detection, decodes the Base64 image on a worker thread and
 * posts the finished LiveFaceImage back through the handler. Camera failures are only stored in
 * pendingResult, so the back button or the action callback later sends that stored error, or a
 * CANCEL error when nothing is stored.
 */
package com.ralnevio.facesdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import java.util.UUID;

import face.detection.ProgressFragment;

import res.ViewIds;

import config.CaptureConfig;

import model.CameraError;
import codes.CaptureErrorCode;
import model.LivenessMode;

import errors.CaptureError;

import image.LiveFaceImage;

import response.CaptureResult;

import logging.Logger;

public final class FaceCaptureActivity extends FaceCaptureBaseActivity<CaptureConfig> {
    private CaptureResult pendingResult;

    @Override
    protected String getOutputName() {
        // A fresh random UUID on each call, so repeated calls never reuse an output name.
        return UUID.randomUUID().toString();
    }

    @Override
    protected String getFrameParams() {
        return null;
    }

    @Override
    protected boolean isRecordingEnabled() {
        return true;
    }

    @Override
    public void onAbortResult(byte[] data, String publicKey) {

    }

    /**
     * Prefers a stored camera error over a plain CANCEL, so a back press after a camera failure
     * reports that failure.
     */
    private void sendPendingOrCancel() {
        if (pendingResult != null) {
            notifyResultAndFinish(pendingResult);
        } else {
            notifyResultAndFinish(
                new CaptureResult.Builder()
                    .setError(new CaptureError(CaptureErrorCode.CANCEL))
                    .build()
            );
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        sendPendingOrCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to true when the extra is absent.
            recordLiveness = intent.getBooleanExtra("DoRecordLiveness", true);
        }
        // commitAllowingStateLoss lets the transaction go through even if the activity state has
        // already been saved.
        getSupportFragmentManager().beginTransaction().replace(ViewIds.container, new ProgressFragment()).commitAllowingStateLoss();
    }

    @Override
    public void onCaptureStateChanged(boolean isCaptureActive) {
        super.onCaptureStateChanged(isCaptureActive);
        // Each capture state change begins a new session and clears the completed flag.
        startNewSession();
        completed = false;
        // Hides the overlay content when the configuration turns the UI off, but keeps its layout
        // space.
        uiFragment.setContentVisibility(!configuration.isUiVisible() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onFaceResult(byte[] data, String publicKey) {
        notifyResultAndFinish(
            new CaptureResult.Builder()
                .setError(new CaptureError(CaptureErrorCode.TIMEOUT))
                .build()
        );
    }

    @Override
    public void onAction() {
        super.onAction();
        sendPendingOrCancel();
    }

    @Override
    public void onNoFace() {
        notifyResultAndFinish(
            new CaptureResult.Builder()
                .setError(new CaptureError(CaptureErrorCode.TIMEOUT))
                .build()
        );
    }

    @Override
    public void onSectorResult(String imageBase64, byte[] data, String publicKey) {
        super.onSectorResult(imageBase64, data, publicKey);
        // Detection is paused first so no further frames arrive while this image is being decoded.
        faceModule.pauseDetection();
        // Decoding runs off the main thread; the result is posted back through the handler.
        new Thread(() -> decodeLiveImage(imageBase64)).start();
    }

    @Override
    protected void showError(CameraError cameraError) {
        super.showError(cameraError);
        // Any camera error other than CAMERA_NOT_AVAILABLE is reported as a missing permission.
        CaptureErrorCode errCode = CaptureErrorCode.CAMERA_NO_PERMISSION;
        if (cameraError == CameraError.CAMERA_NOT_AVAILABLE) {
            errCode = CaptureErrorCode.CAMERA_NOT_AVAILABLE;
        }
        // Delivered to the client once the activity is closed.
        pendingResult = new CaptureResult.Builder()
            .setError(new CaptureError(errCode))
            .build();
    }

    private void decodeLiveImage(String imageBase64) {
        byte[] imageArr = Base64.decode(imageBase64, Base64.NO_PADDING | Base64.NO_WRAP);
        // BitmapFactory returns null when the bytes are not a decodable image, so the
        // LiveFaceImage may hold a null bitmap.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageArr, 0, imageArr.length);
        LiveFaceImage image = new LiveFaceImage(LivenessMode.LIVE, bitmap);
        handler.post(() -> notifyResult(image));
    }

    private void notifyResult(LiveFaceImage liveFaceImage) {
        Logger.log("Notify client with face results");
        notifyResultAndFinish(
            new CaptureResult.Builder()
                .setImage(liveFaceImage)
                .build()
        );
    }
}
