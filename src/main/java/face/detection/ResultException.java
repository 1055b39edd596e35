/*
 * Checked exception that carries only an integer code, returned by getCode.
 */
package face.detection;

final class ResultException extends Exception {
    private final int code;

    public ResultException(int code) { this.code = code; }
    public int getCode() { return code; }
}
