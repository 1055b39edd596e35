package app.face;

import face.model.AttributeCategory;
import face.model.FaceAttribute;

/**
 * Criterion which carries an additional value, like the background match color.
 */
public class ValuedCriterion extends Criterion {

	/**
	 * Boxed from the int constructor argument, so it is never null here.
	 */
	private final Integer value;

	/**
	 * Constructor.
	 *
	 * @param attribute Attribute.
	 * @param category     Category.
	 * @param value        Required value.
	 * @param defaultRange Default value range.
	 */
	protected ValuedCriterion(FaceAttribute attribute, AttributeCategory category, int value, double... defaultRange) {
		// The default range is handled the same way as for a plain Criterion.
		super(attribute, category, defaultRange);
		this.value = value;
	}

	public Integer getValue() {
		return value;
	}
}
