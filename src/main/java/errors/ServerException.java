package errors;

import status.ErrorMessages;

/**
 * An error code the face service answered with.
 */
public class ServerException extends Exception {
    private final ErrorMessages errorMessages;

    public ServerException(ErrorMessages errorMessages) {
        // The message is the constant's name; getErrorMessages gives the constant itself.
        super(errorMessages.name());
        this.errorMessages = errorMessages;
    }

    public ErrorMessages getErrorMessages() {
        return errorMessages;
    }
}
