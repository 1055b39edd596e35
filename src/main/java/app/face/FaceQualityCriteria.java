/*
 * Factories for image-quality criteria in the FACE_QUALITY category. Three of them use the range 0
 * to 0.5, and one uses 7 to 8.
 */
package app.face;

import face.model.AttributeCategory;
import face.model.FaceAttribute;

/**
 * Face quality attributes.
 */
public class FaceQualityCriteria {
	private static Criterion create(FaceAttribute attribute, double... range) {
		return new Criterion(attribute, AttributeCategory.FACE_QUALITY, range);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion blurLevel() {
		return create(FaceAttribute.BLUR_LEVEL, 0, 0.5);
	}

	/**
	 * Default: 7-8
	 */
	public static Criterion faceDynamicRange() {
		// Unlike the other factories here, this range does not start at 0: Range2 stores min 7 and
		// max 8.
		return create(FaceAttribute.FACE_DYNAMIC_RANGE, 7, 8);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion noiseLevel() {
		return create(FaceAttribute.NOISE_LEVEL, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion unnaturalSkinTone() {
		return create(FaceAttribute.UNNATURAL_SKIN_TONE, 0, 0.5);
	}
}
