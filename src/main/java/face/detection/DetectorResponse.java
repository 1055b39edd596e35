/*
 * Holds a core call's status code, raw payload bytes and JSON text; toString prints all three.
 */
package face.detection;

import java.util.Arrays;

public class DetectorResponse {
    public int code;
    public byte[] data;
    public String response;

    @Override
    public String toString() {
        return "DetectorResponse{code=" + this.code + ", response='" + this.response + "', data=" + Arrays.toString(this.data) + '}';
    }
}
