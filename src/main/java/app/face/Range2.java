/*
 * Holds an optional min/max pair built from zero, one or more doubles.
 */
package app.face;

import face.detection.RoundingUtil;

/**
 * Numeric range wrapper.
 */
public class Range2 {

    private Double min, max;

    public Range2(double... parameters) {

        // With null or empty input, both min and max stay null.
        if (parameters == null || parameters.length == 0)
            return;

        // we take first 2 params
        if (parameters.length >= 2) {
            // Only the first two values count: (0.5, 0) gives max 0.5 and min 0.
            max = RoundingUtil.round(Math.max(parameters[0], parameters[1]));
            min = RoundingUtil.round(Math.min(parameters[0], parameters[1]));
        }

        // single value case
        else {
            // A single value is stored without the RoundingUtil step that pairs go through.
            max = min = parameters[0];
        }
    }

    public Double getMax() {
        return max;
    }

    public Double getMin() {
        return min;
    }
}
