/*
 * Holds the two-valued liveness verdict. LivenessResult starts at UNKNOWN and reports PASSED only
 * when its builder sets it.
 */
package status;

public enum LivenessOutcome {
    PASSED,
    UNKNOWN
}
