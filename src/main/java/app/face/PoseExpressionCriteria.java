package app.face;

import face.model.AttributeCategory;
import face.model.FaceAttribute;

/**
 * Pose and expression attributes.
 */
public class PoseExpressionCriteria {
	/**
	 * Every pose and expression criterion shares this category.
	 */
	private static Criterion create(FaceAttribute attribute, double... range) {
		return new Criterion(attribute, AttributeCategory.POSE_AND_EXPRESSION, range);
	}

	/**
	 * Default: &lt;= 0.84 (Max)
	 */
	public static Criterion expressionLevel() {
		return create(FaceAttribute.EXPRESSION_LEVEL, 0, 0.84);
	}

	/**
	 * Default: &lt;= 0.5 (Max)
	 */
	public static Criterion mouthOpen() {
		return create(FaceAttribute.MOUTH_OPEN, 0, 0.5);
	}

	/**
	 * Default: &gt;= 0.6 (Min)
	 */
	public static Criterion shouldersPose() {
		// A lower bound only; 1.0 stands as the upper end.
		return create(FaceAttribute.SHOULDERS_POSE, 0.6, 1.0);
	}

	/**
	 * Default: &lt;= 0.5 (Max)
	 */
	public static Criterion smile() {
		return create(FaceAttribute.SMILE, 0, 0.5);
	}
}
