/*
 * Declares the face-engine operations that a capture flow drives: start a session, feed it camera
 * frames, abort it, and track a pause flag; each session call returns the engine's
 * DetectorResponse.
 */
package face.detection;

import android.content.Context;

import java.nio.ByteBuffer;

public interface FaceEngine {
    boolean isPaused();

    void pause();

    DetectorResponse abortSession();

    DetectorResponse startSession(FaceImageData data, int width, int height, int displayBrightness, int batteryLevel, float horizontalViewAngle, float focalLength, Integer timeout);

    /**
     * rotation is in degrees, and frameParams is handed to the engine unchanged.
     */
    DetectorResponse processImage(Context context, ByteBuffer frame, int width, int height, int rotation, boolean front, String frameParams);
}
