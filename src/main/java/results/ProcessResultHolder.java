package results;

import java.util.Collections;
import java.util.List;

import errors.ProcessingError;

/**
 * Outcome of a face matching request: a detection per image, a match per pair of faces, or the
 * error that stopped the request.
 */
public class ProcessResultHolder {
    /**
     * Both lists default to empty, so a result built only through setError needs no null checks.
     */
    private List<ImageDetection> detections = Collections.emptyList();
    private List<FaceMatch> matches = Collections.emptyList();
    private ProcessingError error;

    public List<ImageDetection> getDetections() {
        return detections;
    }

    public List<FaceMatch> getMatches() {
        return matches;
    }

    public ProcessingError getError() {
        return error;
    }

    public static class Builder {
        private final ProcessResultHolder holder = new ProcessResultHolder();

        /**
         * Replaces all three at once. Null lists passed here override the empty defaults.
         */
        public Builder withResults(List<ImageDetection> detections, List<FaceMatch> matches, ProcessingError error) {
            holder.detections = detections;
            holder.matches = matches;
            holder.error = error;
            return this;
        }

        /**
         * Touches only the error. Lists set earlier stay as they are.
         */
        public Builder setError(ProcessingError error) {
            holder.error = error;
            return this;
        }

        public ProcessResultHolder build() {
            return holder;
        }
    }
}
