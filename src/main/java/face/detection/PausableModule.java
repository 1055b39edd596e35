package face.detection;

import androidx.annotation.NonNull;

import logging.Logger;

/**
 * isReady returns the paused flag, so a paused module reports ready and setReady clears it.
 */
abstract class PausableModule<D extends FaceEngine> implements FaceDetector {
    D core;
    private volatile boolean paused = false;
    /**
     * Each pause or setReady logs the time since the previous one, then restarts the timer.
     */
    private long lastTimestamp = System.currentTimeMillis();
    protected PausableModule(@NonNull D core) {
        this.core = core;
    }
    @Override
    public boolean isReady() {
        return paused;
    }
    public void pause() {
        Logger.debug("Pause face detection module");
        Logger.debug(String.format("Core sleep time %s ms", System.currentTimeMillis() - lastTimestamp));
        this.lastTimestamp = System.currentTimeMillis();
        paused = true;
    }
    public void setReady() {
        Logger.debug("Public resume face detector module");
        Logger.debug(String.format("Full process time %s ms", System.currentTimeMillis() - lastTimestamp));
        this.lastTimestamp = System.currentTimeMillis();
        paused = false;
    }
}
