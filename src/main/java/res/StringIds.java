/*
 * Maps the capture screens' texts to their string resource ids. These are the camera permission
 * message, positioning hints for distance, sector turn, horizontal and vertical position, framing,
 * orientation and target sector, the start message, and the timeout, low-quality and face-issue
 * messages. Renaming a string resource breaks compilation here.
 */
package res;

import app.camera.R;

public final class StringIds {
    public static final int cameraNoPermission = R.string.camera_no_permission;
    public static final int hintDistance = R.string.hint_distance;
    public static final int hintSectorTurn = R.string.hint_sector_turn;
    public static final int hintPositionHorizontal = R.string.hint_position_horizontal;
    public static final int hintPositionVertical = R.string.hint_position_vertical;
    public static final int hintFraming = R.string.hint_framing;
    public static final int hintOrientation = R.string.hint_orientation;
    public static final int hintTargetSector = R.string.hint_target_sector;
    public static final int startMessage = R.string.start_message;
    public static final int timeoutTitle = R.string.timeout_title;
    public static final int timeoutDetail = R.string.timeout_detail;
    public static final int lowQualityMessage = R.string.low_quality_message;
    public static final int faceIssueMessage = R.string.face_issue_message;
}
