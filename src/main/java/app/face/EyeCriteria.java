/*
 * Factories for eye-related criteria in the EYES_CHARACTERISTICS category. Every one of them uses
 * the default range 0 to 0.5.
 */
package app.face;

import face.model.AttributeCategory;
import face.model.FaceAttribute;

/**
 * Eye characteristics.
 */
public class EyeCriteria {
	/**
	 * Range2 orders the two values, so passing 0 and 0.5 gives min 0 and max 0.5.
	 */
	private static Criterion create(FaceAttribute attribute, double... range) {
		return new Criterion(attribute, AttributeCategory.EYES_CHARACTERISTICS, range);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion leftEyeClosed() {
		// Each call returns a new Criterion, so calling withRange on one result does not change
		// criteria from later calls.
		return create(FaceAttribute.EYE_LEFT_CLOSED, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion leftEyeCoveredWithHair() {
		return create(FaceAttribute.EYE_LEFT_COVERED_WITH_HAIR, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion leftEyeOccluded() {
		return create(FaceAttribute.EYE_LEFT_OCCLUDED, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion rightEyeClosed() {
		return create(FaceAttribute.EYE_RIGHT_CLOSED, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion rightEyeCoveredWithHair() {
		return create(FaceAttribute.EYE_RIGHT_COVERED_WITH_HAIR, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion rightEyeOccluded() {
		return create(FaceAttribute.EYE_RIGHT_OCCLUDED, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion eyesRed() {
		return create(FaceAttribute.EYES_RED, 0, 0.5);
	}

	/**
	 * Default: &lt; 0.5 (Max)
	 */
	public static Criterion offGaze() {
		return create(FaceAttribute.OFF_GAZE, 0, 0.5);
	}
}
