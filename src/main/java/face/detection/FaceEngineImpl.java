/*
 * Implements FaceEngine by forwarding to the static SessionManager, so every instance shares one
 * engine. Construction loads the resource asset and initializes the engine with it. processImage
 * turns each camera frame upright before passing it on.
 */
package face.detection;

import android.content.Context;

import util.BitmapUtils;

import java.nio.ByteBuffer;

public class FaceEngineImpl implements FaceEngine {
    private boolean paused;

    public FaceEngineImpl(Context context) {
        // The init result is ignored here; CoreVerifier.verify is where the status is checked.
        SessionManager.initEngine(AssetReader.readAssetBytes(context, "Regula/faceSdkResource.dat"));
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void pause() {
        // This only sets the flag and does not notify SessionManager, so pausing has an effect
        // only where callers read isPaused.
        paused = true;
    }

    @Override
    public DetectorResponse abortSession() {
        return SessionManager.abortSession();
    }

    @Override
    public DetectorResponse startSession(FaceImageData data, int width, int height, int displayBrightness, int batteryLevel, float horizontalViewAngle, float focalLength, Integer timeout) {
        return SessionManager.startSession(data, width, height, displayBrightness, batteryLevel, horizontalViewAngle, focalLength, timeout);
    }

    @Override
    public DetectorResponse processImage(Context context, ByteBuffer bytes, int width, int height, int rotation, boolean front, String frameParams) {
        byte[] encodedImage;
        // Front and back cameras rotate in opposite directions at 90 and 270, so the two helpers
        // swap between those cases, while 180 uses the same helper for both. Any other value,
        // including 0, passes the frame through unchanged. bytes must be backed by an accessible
        // array, because ByteBuffer.array throws otherwise, and the whole backing array is used
        // regardless of position.
        switch (rotation) {
            case 90:
                encodedImage = front ? BitmapUtils.rotateYuv(bytes.array(), width, height) : ImageUtils.rotateNv21(bytes.array(), width, height);
                break;
            case 180:
                encodedImage = BitmapUtils.rotate180(bytes.array(), width, height);
                break;
            case 270:
                encodedImage = front ? ImageUtils.rotateNv21(bytes.array(), width, height) : BitmapUtils.rotateYuv(bytes.array(), width, height);
                break;
            default:
                encodedImage = bytes.array();
        }
        return SessionManager.processFrame(encodedImage, frameParams);
    }
}
