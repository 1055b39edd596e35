package util;

/**
 * Rotations of NV21 frames (a luma plane, then interleaved V/U pairs at half resolution).
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * Rotates by 90 degrees clockwise, the other way from ImageUtils.rotateNv21; output width and
     * height are swapped. Width and height are expected to be even.
     */
    public static byte[] rotateYuv(byte[] data, int width, int height) {
        int size = width * height;
        // Luma plus half again for chroma. For example, 640x480 gives 307200 + 153600 = 460800
        // bytes.
        byte[] rotated = new byte[size * 3 / 2];
        int i = 0;
        // Each source column, read bottom to top, becomes an output row. For example, a 4x2 frame
        // gives four rows of 2.
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                rotated[i++] = data[y * width + x];
            }
        }
        // Chroma moves as V/U pairs, so x steps by 2 and both bytes of a pair are copied together
        // over height/2 rows.
        for (int x = 0; x < width; x += 2) {
            for (int y = height / 2 - 1; y >= 0; y--) {
                rotated[i++] = data[size + y * width + x];
                rotated[i++] = data[size + y * width + x + 1];
            }
        }
        return rotated;
    }

    /**
     * Rotates by 180 degrees; width and height stay as they are.
     */
    public static byte[] rotate180(byte[] data, int width, int height) {
        int size = width * height;
        byte[] rotated = new byte[size * 3 / 2];
        for (int i = 0; i < size; i++) {
            rotated[i] = data[size - 1 - i];
        }
        // Pairs are reversed as units, so V stays before U. The first output pair is the last
        // input pair.
        for (int i = size; i < rotated.length; i += 2) {
            int from = rotated.length - (i - size) - 2;
            rotated[i] = data[from];
            rotated[i + 1] = data[from + 1];
        }
        return rotated;
    }
}
