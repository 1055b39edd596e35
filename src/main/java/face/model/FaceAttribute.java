/*
 * Lists the attributes that quality criteria can check, and gives each one its service name by
 * reshaping the constant. getName splits the name on underscores, keeps each word's first letter
 * upper case and lowers the rest.
 */
package face.model;

/**
 * Face and image attributes that quality criteria check; the service name is the constant in
 * camel case, e.g. BLUR_LEVEL is "BlurLevel".
 */
public enum FaceAttribute implements Attribute {
    BACKGROUND_COLOR_MATCH,
    BACKGROUND_UNIFORMITY,
    BLUR_LEVEL,
    DARK_GLASSES,
    EXPRESSION_LEVEL,
    EYES_DISTANCE,
    EYES_RED,
    EYE_LEFT_CLOSED,
    EYE_LEFT_COVERED_WITH_HAIR,
    EYE_LEFT_OCCLUDED,
    EYE_RIGHT_CLOSED,
    EYE_RIGHT_COVERED_WITH_HAIR,
    EYE_RIGHT_OCCLUDED,
    FACE_DYNAMIC_RANGE,
    FACE_GLARE,
    FACE_MID_POINT_HORIZONTAL_POSITION,
    FACE_MID_POINT_VERTICAL_POSITION,
    FACE_OCCLUDED,
    FOREHEAD_COVERING,
    FRAMES_TOO_HEAVY,
    HEAD_COVERING,
    HEAD_HEIGHT_RATIO,
    HEAD_PHONES,
    HEAD_WIDTH_RATIO,
    IMAGE_CHANNELS_NUMBER,
    IMAGE_HEIGHT,
    IMAGE_WIDTH,
    IMAGE_WIDTH_TO_HEIGHT,
    MEDICAL_MASK,
    MOUTH_OPEN,
    NOISE_LEVEL,
    OFF_GAZE,
    OTHER_FACES,
    PADDING_RATIO,
    PITCH,
    REFLECTION_ON_GLASSES,
    ROLL,
    SHADOWS_ON_BACKGROUND,
    SHADOWS_ON_FACE,
    SHOULDERS_POSE,
    SMILE,
    STRONG_MAKEUP,
    TOO_DARK,
    TOO_LIGHT,
    UNNATURAL_SKIN_TONE,
    YAW;

    @Override
    public String getName() {
        StringBuilder name = new StringBuilder();
        for (String word : name().split("_")) {
            // Worked example: EYE_LEFT_COVERED_WITH_HAIR splits into five words and becomes
            // EyeLeftCoveredWithHair, while a one-word constant such as YAW gives Yaw.
            name.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return name.toString();
    }
}
