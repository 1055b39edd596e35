/*
 * Carries an initialisation status as a checked exception whose message is the status constant's
 * name.
 */
package errors;

import codes.InitStatus;

public class InitError extends Exception {
    private final InitStatus errorCode;

    public InitError(InitStatus errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public InitStatus getErrorCode() {
        return errorCode;
    }
}
