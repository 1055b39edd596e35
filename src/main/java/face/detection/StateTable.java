/*
 * Converts one-based values to zero-based indexes, throwing on zero, and copies the first n of the
 * values 1 to 11; n above 11 throws.
 */
package face.detection;

public final class StateTable {
    public static final int[] ordinalValues = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    public static int toZeroBased(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    public static int[] firstN(int n) {
        int[] result = new int[n];
        System.arraycopy(ordinalValues, 0, result, 0, n);
        return result;
    }
}
