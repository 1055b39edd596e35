/*
 * Callback that receives the ProcessResult once an image has been processed.
 */
package callback;

import results.ProcessResult;

public interface ImageCallback {
    void onImageProcessed(ProcessResult result);
}
