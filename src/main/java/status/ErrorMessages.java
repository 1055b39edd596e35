/*
 * Maps the numeric codes in the service's liveness answers to named verdicts. getMessage turns a
 * code into its constant.
 */
package status;

/**
 * Liveness verdicts the face service reports as error codes.
 */
public enum ErrorMessages {
    /**
     * The value -1 is reserved for the fallback constant. getMessage(-1) also returns it through a
     * direct match.
     */
    UNDEFINED(-1),
    NO_LICENSE(1),
    TRACK_BREAK(2),
    LOW_QUALITY(3),
    NOT_MATCHED(4),
    IMAGES_COUNT_LIMIT_EXCEEDED(5),
    ELECTRONIC_DEVICE_DETECTED(6),
    WRONG_OF(7),
    WRONG_GEO(8),
    WRONG_VIEW(9),
    FACE_OVER_EMOTIONAL(10),
    SUNGLASSES_DETECTED(11),
    HIGH_ASYMMETRY(12),
    CLOSED_EYES_DETECTED(13),
    SMALL_AGE(14),
    HEADDRESS_DETECTED(15),
    OCCLUSION_DETECTED(16),
    MEDICINE_MASK_DETECTED(17),
    FOREHEAD_GLASSES_DETECTED(18),
    MOUTH_OPENED(19),
    ART_MASK_DETECTED(20);

    private final int code;

    ErrorMessages(int code) {
        this.code = code;
    }

    /**
     * A code the SDK does not know gives UNDEFINED.
     */
    public static ErrorMessages getMessage(int code) {
        // Scans all twenty-one constants in declaration order. Each code occurs once, so at most
        // one constant matches.
        for (ErrorMessages message : values()) {
            if (message.code == code) {
                return message;
            }
        }
        return UNDEFINED;
    }
}
