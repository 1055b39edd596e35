package face.detection;

import android.content.Context;

import java.nio.ByteBuffer;

public interface FaceEngine {
    boolean isReady();

    void setReady();

    DetectorResponse getEmptyResult();

    DetectorResponse matchFaces(FaceImageData data, int width, int height, int frameMessId, int cameraId, float ration, float cameraDegree, Integer isFront);

    DetectorResponse processImage(Context context, ByteBuffer bitmap, int width, int height, int rotation, boolean front, String sessionId);
}
