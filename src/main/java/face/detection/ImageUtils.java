/*
 * Converts image data for the camera path: it JPEG-encodes a Bitmap, rotates an NV21 frame and
 * decodes NV21 to an ARGB Bitmap. The methods share no state, and callers must pass dimensions
 * that match the byte array.
 */
package face.detection;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public final class ImageUtils {

    public static byte[] compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public static byte[] rotateNv21(byte[] data, int width, int height) {
        int size = width * height;
        byte[] rotated = new byte[size * 3 / 2];

        int i = 0;
        // Rotates luma 90° counter-clockwise: each output row is an input column read top-down,
        // rightmost column first. For width 4 and height 2 the output is d3,d7,d2,d6,d1,d5,d0,d4,
        // so the result is height wide and width tall.
        for (int x = width - 1; x >= 0; x--) {
            int offset = 0;
            for (int y = 0; y < height; y++) {
                rotated[i] = data[offset + x];
                i++;
                offset += width;
            }
        }

        i = size;
        // Chroma is rotated the same way but by V,U pairs, so each step moves two columns and
        // keeps V ahead of U.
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

    /**
     * Decodes an NV21 frame into an ARGB bitmap of the same size (BT.601 full-range conversion).
     */
    public static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int size = width * height;
        int[] pixels = new int[size];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // Each V,U pair serves a 2×2 block of luma, so x=5, y=3 reads the pair at size +
                // width + 4.
                int chroma = size + (y / 2) * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                pixels[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
