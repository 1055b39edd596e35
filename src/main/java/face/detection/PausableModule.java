package face.detection;

import androidx.annotation.NonNull;

import logging.Logger;

/**
 * pause sets the paused flag and resume clears it.
 */
abstract class PausableModule<D extends FaceEngine> implements FaceDetector {
    D core;
    private volatile boolean paused = false;
    /**
     * Each pause or resume logs the time since the previous one, then restarts the timer.
     */
    private long lastTimestamp = System.currentTimeMillis();
    protected PausableModule(@NonNull D core) {
        this.core = core;
    }
    @Override
    public boolean isPaused() {
        return paused;
    }
    public void pause() {
        Logger.debug("Pause face detection module");
        Logger.debug(String.format("Core sleep time %s ms", System.currentTimeMillis() - lastTimestamp));
        this.lastTimestamp = System.currentTimeMillis();
        paused = true;
    }
    public void resume() {
        Logger.debug("Public resume face detector module");
        Logger.debug(String.format("Full process time %s ms", System.currentTimeMillis() - lastTimestamp));
        this.lastTimestamp = System.currentTimeMillis();
        paused = false;
    }
}
