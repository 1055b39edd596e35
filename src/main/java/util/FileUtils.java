/*
 * Wraps whole-file reading so that an IOException is logged instead of thrown.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import logging.Logger;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static byte[] readBytes(File file) {
        try {
            // Loads the entire file into one array, so its size is bounded by memory.
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
    }
}
