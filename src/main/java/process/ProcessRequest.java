package process;

import org.json.JSONObject;

import java.util.List;

import images.InputImage;

/**
 * A face matching request: the images whose faces are detected and compared pairwise.
 */
public class ProcessRequest {
    private final List<InputImage> images;
    /**
     * 0 unless set; sent as it is.
     */
    private float similarityThreshold;
    /**
     * false unless set.
     */
    private boolean thumbnailsEnabled;
    /**
     * null unless set.
     */
    private JSONObject metadata;

    public ProcessRequest(List<InputImage> images) {
        // The list is kept, not copied, so changes made to it before sending go with the request.
        this.images = images;
    }

    public List<InputImage> getImages() {
        return images;
    }

    public float getSimilarityThreshold() {
        return similarityThreshold;
    }

    /**
     * Sent to the face service with the request.
     */
    public ProcessRequest setSimilarityThreshold(float similarityThreshold) {
        this.similarityThreshold = similarityThreshold;
        return this;
    }

    public boolean isThumbnailsEnabled() {
        return thumbnailsEnabled;
    }

    public ProcessRequest setThumbnailsEnabled(boolean thumbnailsEnabled) {
        this.thumbnailsEnabled = thumbnailsEnabled;
        return this;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    /**
     * Free metadata sent with the request; "age" and "ageAtIssue" also go with each image.
     */
    public ProcessRequest setMetadata(JSONObject metadata) {
        this.metadata = metadata;
        return this;
    }
}
