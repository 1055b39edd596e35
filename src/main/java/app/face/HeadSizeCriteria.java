package app.face;

import face.model.AttributeCategory;
import face.model.FaceAttribute;

/**
 * Head size and position.
 */
public class HeadSizeCriteria {
	/**
	 * Every head size and position criterion shares this category.
	 */
	private static Criterion create(FaceAttribute attribute, double... range) {
		return new Criterion(attribute, AttributeCategory.HEAD_SIZE_AND_POSITION, range);
	}

	/**
	 * Default: 240 (Max), 240 (Min)
	 */
	public static Criterion eyesDistance() {
		// Min and max are both 240, so only one exact distance passes by default.
		return create(FaceAttribute.EYES_DISTANCE, 240, 240);
	}

	/**
	 * Default: 0.45 (Min), 0.55 (Max)
	 */
	public static Criterion faceMidPointHorizontalPosition() {
		return create(FaceAttribute.FACE_MID_POINT_HORIZONTAL_POSITION, 0.45, 0.55);
	}

	/**
	 * Default: 0.45 (Min), 0.55 (Max)
	 */
	public static Criterion faceMidPointVerticalPosition() {
		return create(FaceAttribute.FACE_MID_POINT_VERTICAL_POSITION, 0.45, 0.55);
	}

	/**
	 * Default: 0.6 (Min), 0.9 (Max)
	 */
	public static Criterion headHeightRatio() {
		return create(FaceAttribute.HEAD_HEIGHT_RATIO, 0.6, 0.9);
	}

	/**
	 * Default: 0.5 (Min), 0.75 (Max)
	 */
	public static Criterion headWidthRatio() {
		return create(FaceAttribute.HEAD_WIDTH_RATIO, 0.5, 0.75);
	}

	/**
	 * Default: -5 (Min), 5 (Max)
	 */
	public static Criterion pitch() {
		// Angles within plus or minus 5 pass; the same band applies to roll and yaw.
		return create(FaceAttribute.PITCH, -5, 5);
	}

	/**
	 * Default: -5 (Min), 5 (Max)
	 */
	public static Criterion roll() {
		return create(FaceAttribute.ROLL, -5, 5);
	}

	/**
	 * Default: -5 (Min), 5 (Max)
	 */
	public static Criterion yaw() {
		return create(FaceAttribute.YAW, -5, 5);
	}
}
