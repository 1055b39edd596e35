/*
 * Feedback codes from the liveness result, decoded by fromCode through an explicit switch rather
 * than by ordinal.
 */
package face.detection;

import androidx.annotation.Nullable;

public enum FeedbackMessage {
    eFL_Message_Empty,
    eFL_Message_FitFaceIntoOval,
    eFL_Message_LookStraight,
    eFL_Message_MoveCloser,
    eFL_Message_MoveAway,
    eFL_Message_HoldStill,
    eFL_Message_ShowOnlyOneFace,
    eFL_Message_FollowTheArrow;

    @Nullable
    public static FeedbackMessage fromCode(int code) {
        // The switch does not rely on declaration order, so reordering the constants keeps
        // fromCode(3) as eFL_Message_MoveCloser.
        switch (code) {
            case 0:
                return eFL_Message_Empty;
            case 1:
                return eFL_Message_FitFaceIntoOval;
            case 2:
                return eFL_Message_LookStraight;
            case 3:
                return eFL_Message_MoveCloser;
            case 4:
                return eFL_Message_MoveAway;
            case 5:
                return eFL_Message_HoldStill;
            case 6:
                return eFL_Message_ShowOnlyOneFace;
            case 7:
                return eFL_Message_FollowTheArrow;
            // Codes outside 0..7, such as -1 or 8, give null instead of throwing.
            default:
                return null;
        }
    }
}
