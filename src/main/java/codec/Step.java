package codec;

import java.util.Objects;

/**
 * One path element made of two data characters and a marker. A null middle marks the end step.
 */
final class Step {
    private final symbols.DataChar leading;
    private final symbols.DataChar middle;
    private final symbols.Marker trailing;

    Step (symbols.DataChar leading, symbols.DataChar middle, symbols.Marker trailing) {
        this.leading = leading;
        this.middle = middle;
        this.trailing = trailing;
    }

    symbols.Marker getTrailing () {
        return trailing;
    }

    symbols.DataChar getLeading () {
        return leading;
    }

    symbols.DataChar getMiddle () {
        return middle;
    }

    boolean isEnd () {
        return middle == null;
    }

    @Override
    public boolean equals (Object o) {
        if (!(o instanceof Step)) {
            return false;
        }
        Step that = (Step) o;
        return Objects.equals(leading, that.leading) &&
                Objects.equals(middle, that.middle) &&
                Objects.equals(trailing, that.trailing);
    }

    @Override
    public int hashCode () {
        // Hashes the same three fields that equals compares, so equal steps hash alike. XOR makes
        // steps with leading and middle swapped collide.
        return Objects.hashCode(leading) ^
                Objects.hashCode(middle) ^
                Objects.hashCode(trailing);
    }

    @Override
    public String toString () {
        // A null trailing prints as "null" instead of throwing.
        return "[ " + leading + " , " + middle + " : " + (trailing == null ? "null" : trailing.getValue()) + " ]";
    }
}
