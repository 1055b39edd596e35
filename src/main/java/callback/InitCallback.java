/*
 * Callback reporting whether initialisation succeeded, together with an InitError value.
 */
package callback;

import errors.InitError;

public interface InitCallback {
    void onInitCompleted(boolean success, InitError error);
}
