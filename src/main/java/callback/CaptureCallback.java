/*
 * Callback that receives the CaptureResult once a face capture has completed.
 */
package callback;

import response.CaptureResult;

public interface CaptureCallback {
    void onCaptureCompleted(CaptureResult result);
}
