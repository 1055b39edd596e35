package app.face;

import face.model.AttributeCategory;
import face.model.FaceAttribute;

/**
 * Image characteristics.
 */
public class ImageCriteria {
	/**
	 * Every image criterion shares this category; most bounds here come from the caller.
	 */
	private static Criterion create(FaceAttribute attribute, double... range) {
		return new Criterion(attribute, AttributeCategory.IMAGE_CHARACTERISTICS, range);
	}

	/**
	 * Required value serves both as min and max.
	 */
	public static Criterion imageChannelsNumber(double required) {
		// A single value is stored by Range2 as both min and max, with no rounding.
		return create(FaceAttribute.IMAGE_CHANNELS_NUMBER, required);
	}

	/**
	 * Range given by min and max.
	 */
	public static Criterion imageHeight(double min, double max) {
		// The order of arguments does not matter; Range2 swaps them if needed.
		return create(FaceAttribute.IMAGE_HEIGHT, min, max);
	}

	/**
	 * Range given by min and max.
	 */
	public static Criterion imageWidthToHeight(double min, double max) {
		return create(FaceAttribute.IMAGE_WIDTH_TO_HEIGHT, min, max);
	}

	/**
	 * Range given by min and max.
	 */
	public static Criterion imageWidth(double min, double max) {
		return create(FaceAttribute.IMAGE_WIDTH, min, max);
	}

	/**
	 * Default: &lt;= 0.5 (Max)
	 */
	public static Criterion paddingRatio() {
		return create(FaceAttribute.PADDING_RATIO, 0, 0.5);
	}

}
