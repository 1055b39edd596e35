package face.detection;

/**
 * Maps the native core's status codes to one-based values for StateTable: 0 (done) gives 1,
 * 1 (in progress) 2, 2 (timeout) 3, 3 (no face) 4; any other code 5. Never 0.
 */
final class FaceStatus {
    private static final int OTHER = 5;

    static int fromCode(int code) {
        // e.g. 2 gives 3, while 4, 9 and any negative code give 5.
        return code >= 0 && code < OTHER - 1 ? code + 1 : OTHER;
    }

    static int fromValue(int value) {
        return fromCode(value);
    }
}
