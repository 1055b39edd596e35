/*
 * Plain result holder with public mutable fields and no logic; debugOutput nests faces as Segment
 * objects, each with an orientation Region that holds no fields of its own.
 */
package face.detection;

import android.graphics.RectF;

public class LivenessResult {
    public String publicKey;
    public String[] images;
    public MessageStyle messageStyle;
    public FeedbackMessage message;
    public PageSet debugOutput;
    public float readiness;
    public RectF bounds;
    public int status;
    public int currentSector;
    public int targetSector;
    public ProcessingStage processingStage;

    public static class PageSet {
        public Segment[] faces;

        public static class Segment {
            public Region orientation;

            public static class Region {
            }
        }
    }
}
