package video;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import face.detection.ImageUtils;

import logging.Logger;

/**
 * Records preview frames into a video file as a motion JPEG stream (one JPEG per frame) on a
 * worker thread, and reports the file when recording stops.
 */
public class VideoEncoder {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    /**
     * A sentinel compared by identity. Its null data is never read, because the loop ends on it.
     */
    private static final Frame END = new Frame(null, 0, 0);

    private final int quality;
    private final String outputPath;
    private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();

    public interface Callback {
        void onEncoded(int resultCode, String outputPath);
    }

    /**
     * @param context     the recording screen
     * @param fullQuality frames are kept at full JPEG quality for a recording the host asked for,
     *                    and more compressed otherwise
     */
    public VideoEncoder(Context context, boolean fullQuality, String outputPath) {
        // JPEG quality on Bitmap.compress's 0 to 100 scale.
        this.quality = fullQuality ? 90 : 60;
        this.outputPath = outputPath;
    }

    public void startEncoding(Callback callback) {
        // Each call starts its own thread reading the one shared queue.
        new Thread(() -> encode(callback), "VideoEncoder").start();
    }

    public void addFrame(byte[] nv21, int width, int height) {
        // Copied so that later changes to the caller's array do not reach a queued frame.
        frames.add(new Frame(nv21.clone(), width, height));
    }

    public void stopEncoding() {
        // Frames queued before this are still encoded, because the worker stops only on reaching
        // END in queue order.
        frames.add(END);
    }

    private void encode(Callback callback) {
        File file = new File(outputPath);
        int count = 0;
        boolean failed = false;
        try (OutputStream out = new FileOutputStream(file)) {
            // take blocks until a frame arrives, so the thread runs until END or an interrupt.
            for (Frame frame = frames.take(); frame != END; frame = frames.take()) {
                Bitmap bitmap = ImageUtils.toBitmap(frame.data, frame.width, frame.height);
                // Each JPEG is appended to the same stream with no container, so the file is the
                // frames back to back.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                count++;
            }
        } catch (IOException | InterruptedException e) {
            Logger.error(e);
            failed = true;
        }
        Logger.log("Encoded " + count + " frames into " + outputPath);
        // A recording with no frames counts as failed, as does a partial one after an error, and
        // the file is deleted.
        if (failed || count == 0) {
            file.delete();
            callback.onEncoded(RESULT_FAILED, outputPath);
        } else {
            callback.onEncoded(RESULT_OK, outputPath);
        }
    }

    private static final class Frame {
        final byte[] data;
        final int width;
        final int height;

        Frame(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }
    }
}
