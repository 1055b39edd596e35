package face.detection;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class ImageUtils {

    public static byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Rotates an NV21 frame by 90 degrees counter-clockwise; output width and height are swapped.
     * Width and height are expected to be even.
     */
    public static byte[] rotateNv21(byte[] data, int width, int height) {
        int size = width * height;
        byte[] rotated = new byte[size * 3 / 2];

        int i = 0;
        for (int x = width - 1; x >= 0; x--) {
            int offset = 0;
            for (int y = 0; y < height; y++) {
                rotated[i] = data[offset + x];
                i++;
                offset += width;
            }
        }

        // Chroma plane starts after the luma; V/U pairs stay interleaved, so columns are stepped
        // two at a time.
        i = size;
        for (int x = width - 1; x > 0; x -= 2) {
            int offset = size;
            for (int y = 0; y < height / 2; y++) {
                rotated[i] = data[offset + (x - 1)];
                i++;
                rotated[i] = data[offset + x];
                i++;
                offset += width;
            }
        }

        return rotated;
    }
}
