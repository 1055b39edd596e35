/*
 * Callback that receives the LivenessResult when a liveness check has completed.
 */
package callback;

import results.LivenessResult;

public interface LivenessCallback {
    void onLivenessCompleted(LivenessResult result);
}
