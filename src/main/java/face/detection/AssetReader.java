package face.detection;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import logging.Logger;

public class AssetReader {
    /**
     * Returns null if the asset cannot be opened, and the bytes read so far if a read fails; the
     * stream is closed either way.
     */
    public static byte[] readAssetBytes(Context context, String assetPath) {
        try (InputStream is = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            try {
                while (true) {
                    // Reads one byte per call, which is slow for large assets.
                    int value = is.read();
                    if (value != -1) {
                        byteBuffer.write(value);
                    } else {
                        return byteBuffer.toByteArray();
                    }
                }
            } catch (IOException e) {
                Logger.error(e);
                return byteBuffer.toByteArray();
            }
        } catch (IOException e) {
            Logger.warn(e);
            return null;
        }
    }
}
