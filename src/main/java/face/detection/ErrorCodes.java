package face.detection;

/**
 * Maps the face service's error codes to the one-based values FaceResultParser reads: codes 1 to
 * 10 keep their value (1 image empty, 2 no face, 3 no landmarks, 4 aligner failure, 6 no
 * licence, 10 too many images); any other code is 11, a processing failure. Never 0.
 */
final class ErrorCodes {
    private static final int OTHER = 11;

    static int fromCode(int code) {
        // e.g. 6 stays 6, while 0, -1 and 42 all give 11.
        return code >= 1 && code < OTHER ? code : OTHER;
    }

    static int fromStatus(int status) {
        return fromCode(status);
    }
}
