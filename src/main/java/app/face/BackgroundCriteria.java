/*
 * Factories that build criteria in the BACKGROUND category, each with a fixed default range. The
 * color-match factories return a ValuedCriterion, which also carries a required integer value.
 */
package app.face;

import face.model.AttributeCategory;
import face.model.FaceAttribute;

/**
 * Background attributes.
 */
public class BackgroundCriteria {
	/**
	 * All plain criteria here pass through this method, so they share one category. The varargs go
	 * to Range2, which sorts two values into min and max and uses a single value for both.
	 */
	private static Criterion create(FaceAttribute attribute, double... range) {
		return new Criterion(attribute, AttributeCategory.BACKGROUND, range);
	}

	/**
	 * Required value: -1.
	 *
	 * Default: &gt;= 0.8 (Min)
	 */
	public static ValuedCriterion defaultBackgroundColorMatch() {
		// Same as backgroundColorMatch(-1): the required value is -1 and the default range is 0.8
		// to 1.0.
		return new ValuedCriterion(FaceAttribute.BACKGROUND_COLOR_MATCH, AttributeCategory.BACKGROUND, -1, 0.8, 1.0);
	}

	/**
	 * Default: &gt;= 0.8 (Min)
	 */
	public static ValuedCriterion backgroundColorMatch(int requiredValue) {
		return new ValuedCriterion(FaceAttribute.BACKGROUND_COLOR_MATCH, AttributeCategory.BACKGROUND, requiredValue, 0.8, 1.0);
	}

	/**
	 * Default: &gt;= 0.9 (Min)
	 */
	public static Criterion backgroundUniformity() {
		return create(FaceAttribute.BACKGROUND_UNIFORMITY, 0.9, 1.0);
	}

	/**
	 * Default: 1 (both Min and Max)
	 */
	public static Criterion otherFaces() {
		// A single value 1.0 gives a Range2 with both min and max equal to 1.0.
		return create(FaceAttribute.OTHER_FACES, 1.0);
	}

	/**
	 * Default: &gt;= 0.9 (Min)
	 */
	public static Criterion shadowsOnBackground() {
		return create(FaceAttribute.SHADOWS_ON_BACKGROUND, 0.9, 1.0);
	}
}
