package face.detection;

import android.content.Context;

import util.BitmapUtils;

import java.nio.ByteBuffer;

public class FaceEngineImpl implements FaceEngine {
    private boolean ready;

    public FaceEngineImpl(Context context) {
        SessionManager.initEngine(AssetReader.readAssetBytes(context, "Regula/faceSdkResource.dat"));
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void setReady() {
        ready = true;
    }

    @Override
    public DetectorResponse getEmptyResult() {
        return SessionManager.abortSession();
    }

    @Override
    public DetectorResponse matchFaces(FaceImageData data, int width, int height, int frameMessId, int cameraId, float ration, float cameraDegree, Integer isFront) {
        return SessionManager.startSession(data, width, height, frameMessId, cameraId, ration, cameraDegree, isFront);
    }

    @Override
    public DetectorResponse processImage(Context context, ByteBuffer bytes, int width, int height, int rotation, boolean front, String sessionId) {
        byte[] encodedImage;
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
        return SessionManager.processFrame(encodedImage, sessionId);
    }
}
