/*
 * Pairs a list of Step objects with a length value. The constructor copies the given list, so
 * later changes to the caller's list do not reach it. Equality and hashing go by the steps alone
 * and ignore length.
 */
package codec;

import java.util.ArrayList;
import java.util.List;

final class Path {
    private final List<Step> steps;
    private final int length;

    Path (List<Step> steps, int length) {
        this.steps = new ArrayList<>(steps);
        this.length = length;
    }

    List<Step> getSteps () {
        return steps;
    }

    int getLength () {
        return length;
    }

    boolean hasSteps (List<Step> steps) {
        return this.steps.equals(steps);
    }

    @Override
    public boolean equals (Object o) {
        if (!(o instanceof Path)) {
            return false;
        }
        Path that = (Path) o;
        return this.steps.equals(that.steps);
    }

    @Override
    public int hashCode () {
        return steps.hashCode();
    }

    @Override
    public String toString () {
        return "{ " + steps + " }";
    }
}
