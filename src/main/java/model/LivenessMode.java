package model;

/**
 * Where a face image comes from; the value is what the face service expects as image type.
 */
public enum LivenessMode {
    /**
     * The service's values are 3, 2 and 1, not the ordinal; never send ordinal().
     */
    LIVE(3),
    RFID(2),
    PRINTED(1);

    private final int value;

    LivenessMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
