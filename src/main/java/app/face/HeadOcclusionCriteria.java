package app.face;

import face.model.AttributeCategory;
import face.model.FaceAttribute;

/**
 * Detection of occlusions in the face region.
 */
public class HeadOcclusionCriteria {
	/**
	 * Every head occlusion criterion shares this category.
	 */
	private static Criterion create(FaceAttribute attribute, double... range) {
		return new Criterion(attribute, AttributeCategory.HEAD_OCCLUSION, range);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion darkGlasses() {
		return create(FaceAttribute.DARK_GLASSES, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion faceOccluded() {
		return create(FaceAttribute.FACE_OCCLUDED, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion foreheadCovering() {
		return create(FaceAttribute.FOREHEAD_COVERING, 0, 0.5);
	}

	/**
	 * Default: &lt; 6 (Max)
	 */
	public static Criterion framesTooHeavy() {
		// Unlike the other occlusion checks, the limit is 6, not 0.5.
		return create(FaceAttribute.FRAMES_TOO_HEAVY, 0, 6);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion headCovering() {
		return create(FaceAttribute.HEAD_COVERING, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion headPhones() {
		return create(FaceAttribute.HEAD_PHONES, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion medicalMask() {
		return create(FaceAttribute.MEDICAL_MASK, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion reflectionOnGlasses() {
		return create(FaceAttribute.REFLECTION_ON_GLASSES, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion strongMakeup() {
		return create(FaceAttribute.STRONG_MAKEUP, 0, 0.5);
	}
}
