/*
 * Mutable holder for one captured image with its type, id and output name, or for the capture
 * failure.
 */
package face.detection;

import errors.CaptureFailure;

public class FaceImageData {
    public String imageData;
    public String imageType;
    public String imageId;
    public String outputName;
    public CaptureFailure error = null;
}
