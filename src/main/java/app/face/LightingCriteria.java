/*
 * Factories for lighting criteria in the SHADOWS_AND_LIGHTNING category. Each range starts at 0,
 * so only its max sets the limit.
 */
package app.face;

import face.model.AttributeCategory;
import face.model.FaceAttribute;

/**
 * Lighting attributes.
 */
public class LightingCriteria {
	private static Criterion create(FaceAttribute attribute, double... range) {
		return new Criterion(attribute, AttributeCategory.SHADOWS_AND_LIGHTNING, range);
	}

	/**
	 * Default: &le; 0.01 (Max)
	 */
	public static Criterion faceGlare() {
		// This is the tightest bound in the file, with a max of 0.01.
		return create(FaceAttribute.FACE_GLARE, 0, 0.01);
	}

	/**
	 * Default: &le; 0.5 (Max)
	 */
	public static Criterion shadowsOnFace() {
		return create(FaceAttribute.SHADOWS_ON_FACE, 0, 0.5);
	}

	/**
	 * Default: &le; 0.38 (Max)
	 */
	public static Criterion tooDark() {
		return create(FaceAttribute.TOO_DARK, 0, 0.38);
	}

	/**
	 * Default: &le; 0.5 (Max)
	 */
	public static Criterion tooLight() {
		return create(FaceAttribute.TOO_LIGHT, 0, 0.5);
	}
}
