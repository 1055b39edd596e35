/*
 * Holds one step of a sequence: a leading DataCharacter, an optional middle DataCharacter and a
 * trailing FinderPattern. Its equality is value-based and tolerates null in any field, so steps
 * compare and hash correctly inside lists such as Path.
 */
package codec;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

import java.util.Objects;

final class Step {
    private final DataCharacter leading;
    private final DataCharacter middle;
    private final FinderPattern trailing;

    Step (DataCharacter leading, DataCharacter middle, FinderPattern trailing) {
        this.leading = leading;
        this.middle = middle;
        this.trailing = trailing;
    }

    FinderPattern getTrailing () {
        return trailing;
    }

    DataCharacter getLeading () {
        return leading;
    }

    DataCharacter getMiddle () {
        return middle;
    }

    /**
     * A step with no middle character counts as the end, and BitPacker likewise writes only the
     * leading value for such a step.
     */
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
        // XOR of the three field hashes, with null hashing to 0; equal steps always get equal
        // hashes because equals compares the same three fields.
        return Objects.hashCode(leading) ^
                Objects.hashCode(middle) ^
                Objects.hashCode(trailing);
    }

    @Override
    public String toString () {
        return "[ " + leading + " , " + middle + " : " + (trailing == null ? "null" : trailing.getValue()) + " ]";
    }
}
