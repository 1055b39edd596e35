/*
 * Maps message style code 0 to normal and 1 to alarm; any other code yields null, which
 * ResultParser stores unchanged.
 */
package face.detection;

import androidx.annotation.Nullable;

public enum MessageStyle {
    eFL_MessageStyle_Normal,
    eFL_MessageStyle_Alarm;

    @Nullable
    public static MessageStyle fromCode(int code) {
        switch (code) {
            case 0:
                return eFL_MessageStyle_Normal;
            case 1:
                return eFL_MessageStyle_Alarm;
            default:
                return null;
        }
    }
}
