package face.detection;

import android.graphics.RectF;

/**
 * Plain data holder for a liveness result; all fields are public and may be unset.
 */
public class LivenessResult {
    public String sessionId;
    public String[] warnings;
    public MessageStyle scanConfig;
    public FeedbackMessage frame;
    public PageSet pageSet;
    public float scale;
    public RectF bounds;
    public int documentType;
    public int width;
    public int height;
    public ProcessingStage detectionSet;

    public static class PageSet {
        public Segment[] segments;

        public static class Segment {
            public Region region;

            public static class Region {
            }
        }
    }
}
