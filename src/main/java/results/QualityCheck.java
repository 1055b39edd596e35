package results;

import app.face.Range2;

/**
 * A quality criterion as the service measured it: the value, the range it was held to and whether
 * the value is within it.
 */
public class QualityCheck {
    private final String name;
    private final double value;
    private final Range2 range;
    private final boolean inRange;

    /**
     * inRange is stored as given rather than worked out here from value and range.
     */
    public QualityCheck(String name, double value, Range2 range, boolean inRange) {
        this.name = name;
        this.value = value;
        this.range = range;
        this.inRange = inRange;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }

    public Range2 getRange() {
        return range;
    }

    public boolean isInRange() {
        return inRange;
    }
}
