package results;

import java.util.Collections;
import java.util.List;

import errors.InputException;

/**
 * Outcome of an image analysis request: the faces the service analysed, or the error that
 * stopped the request.
 */
public class ProcessResult {
    /**
     * Empty rather than null, so a result built with only an error can still be iterated.
     */
    private List<AnalyzedFace> faces = Collections.emptyList();
    private InputException error;

    public List<AnalyzedFace> getFaces() {
        return faces;
    }

    public InputException getError() {
        return error;
    }

    public static class Builder {
        private final ProcessResult result = new ProcessResult();

        /**
         * Stores the list as given, so passing null replaces the empty default.
         */
        public Builder setFaces(List<AnalyzedFace> faces) {
            result.faces = faces;
            return this;
        }

        public Builder setError(InputException error) {
            result.error = error;
            return this;
        }

        public ProcessResult build() {
            return result;
        }
    }
}
