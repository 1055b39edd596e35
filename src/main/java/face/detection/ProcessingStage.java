/*
 * Maps stage code 0 to Normal and 1 to Near; other codes give null, which ResultParser stores
 * unchanged.
 */
package face.detection;

import androidx.annotation.Nullable;

public enum  ProcessingStage {
    eFL_ProcessingStage_Normal,
    eFL_ProcessingStage_Near;

    @Nullable
    public static ProcessingStage fromCode(int code) {
        switch (code) {
            case 0:
                return eFL_ProcessingStage_Normal;
            case 1:
                return eFL_ProcessingStage_Near;
            default:
                return null;
        }
    }
}
