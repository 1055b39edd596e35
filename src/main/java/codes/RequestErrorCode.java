package codes;

/**
 * Image analysis errors; the value is the face service's code.
 */
public enum RequestErrorCode {
    UNDEFINED(0),
    REQUEST_FAILED(1);

    /**
     * The face service's numeric code, matched by fromValue.
     */
    private final int value;

    RequestErrorCode(int value) {
        this.value = value;
    }

    /**
     * A code the SDK does not know gives UNDEFINED.
     */
    public static RequestErrorCode fromValue(int value) {
        // UNDEFINED carries 0, so after the lookup a code of 0 and an unknown code look the same.
        for (RequestErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return UNDEFINED;
    }
}
