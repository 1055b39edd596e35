/*
 * Holds the comparison of two faces, filled through the nested Builder, whose setResult sets all
 * five fields together. Similarity and score are boxed Floats, so they can be null.
 */
package results;

import errors.ProcessingError;

/**
 * The comparison of two faces: their similarity and score, or why they could not be compared.
 */
public class FaceMatch {
    private ComparedFace first;
    private ComparedFace second;
    private ProcessingError error;
    private Float similarity;
    private Float score;

    public ComparedFace getFirst() {
        return first;
    }

    public ComparedFace getSecond() {
        return second;
    }

    public ProcessingError getError() {
        return error;
    }

    public Float getSimilarity() {
        return similarity;
    }

    public Float getScore() {
        return score;
    }

    public static class Builder {
        /**
         * There is one instance per builder. build returns it without copying, so a later
         * setResult rewrites the match already returned.
         */
        private final FaceMatch match = new FaceMatch();

        /**
         * Assigns whatever is passed without cross-checks. Readers tell an error result from a
         * scored one by looking at error, similarity and score themselves.
         */
        public Builder setResult(ComparedFace first, ComparedFace second, ProcessingError error, Float similarity, Float score) {
            match.first = first;
            match.second = second;
            match.error = error;
            match.similarity = similarity;
            match.score = score;
            return this;
        }

        public FaceMatch build() {
            return match;
        }
    }
}
