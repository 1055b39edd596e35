/*
 * Callback that receives a ProcessResultHolder once face processing has completed.
 */
package callback;

import results.ProcessResultHolder;

public interface ProcessCallback {
    void onProcessCompleted(ProcessResultHolder result);
}
