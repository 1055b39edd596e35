package app.face;

import android.graphics.Bitmap;
import android.util.Base64;

import face.detection.ImageUtils;

/**
 * Image analysis request.
 */
public class ImageRequest {

	/**
	 * Image
	 */
	private final Bitmap bitmap;

	/**
	 * Request type.
	 */
	private String type;

	/**
	 * Analysis result.
	 */
	private AnalysisResult result;

	/**
	 * Constructor.
	 *
	 * @param bitmap Image
	 * @param type   Request type
	 */
	private ImageRequest(Bitmap bitmap, String type) {
		// Used by the factories; the type string picks the analysis, and the result stays null.
		this.bitmap = bitmap;
		this.type = type;
	}

	/**
	 * Constructor.
	 *
	 * @param bitmap Image
	 * @param result Analysis result.
	 */
	public ImageRequest(Bitmap bitmap, AnalysisResult result) {
		// Carries a finished result; type stays null on this path.
		this.bitmap = bitmap;
		this.result = result;
	}

	/**
	 * Creates request for all attributes.
	 */
	public static ImageRequest createAttributesAll(Bitmap bitmap) {
		// Each factory differs only in the type string it passes; the string must match what the
		// analysis side expects.
		return new ImageRequest(bitmap, "AttributesAll");
	}

	/**
	 * Creates crop request for all faces.
	 */
	public static ImageRequest createCropAllFaces(Bitmap bitmap) {
		return new ImageRequest(bitmap, "CropAllFaces");
	}

	/**
	 * Creates crop request for face in central position of image.
	 */
	public static ImageRequest createCropCentralFace(Bitmap bitmap) {
		return new ImageRequest(bitmap, "CropCentralFace");
	}

	/**
	 * Creates request of quality level 'full'.
	 */
	public static ImageRequest createQualityFull(Bitmap bitmap) {
		return new ImageRequest(bitmap, "QualityFull");
	}

	/**
	 * Creates request of quality level 'ICAO'.
	 */
	public static ImageRequest createQualityICAO(Bitmap bitmap) {
		return new ImageRequest(bitmap, "QualityICAO");
	}

	/**
	 * Creates request of quality level 'Visa Schengen'.
	 */
	public static ImageRequest createQualityVisaSchengen(Bitmap bitmap) {
		return new ImageRequest(bitmap, "QualityVisaSchengen");
	}

	/**
	 * Creates request of quality level 'Visa USA'.
	 */
	public static ImageRequest createQualityVisaUSA(Bitmap bitmap) {
		return new ImageRequest(bitmap, "QualityVisaUSA");
	}

	/**
	 * Creates thumbnail request.
	 */
	public static ImageRequest createThumbnail(Bitmap bitmap) {
		return new ImageRequest(bitmap, "Thumbnail");
	}

	/**
	 * Returns image content encoded as BASE-64 string.
	 */
	public String toBase64() {

		// A request without an image yields null, not an empty string.
		if (bitmap == null) {
			return null;
		}

		// Always sent as JPEG; NO_WRAP keeps the Base64 text on a single line with no line breaks.
		byte[] bytes = ImageUtils.compressToJpeg(bitmap);
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	/**
	 * Returns the image.
	 */
	public Bitmap getImage() {
		return bitmap;
	}

	/**
	 * Returns analysis result.
	 */
	public AnalysisResult getResult() {
		return result;
	}

	/**
	 * Returns request type.
	 */
	public String getType() {
		return type;
	}
}
