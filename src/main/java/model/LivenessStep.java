package model;

/**
 * Liveness screens that can be skipped: START_STEP starts at once, DONE_STEP skips the success
 * screen.
 */
public enum LivenessStep {
    START_STEP,
    DONE_STEP
}
