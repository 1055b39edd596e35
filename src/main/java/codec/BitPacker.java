package codec;

import com.google.zxing.common.BitArray;

import java.util.List;

final class BitPacker {
    // Writes every 12-bit value of the path, most significant bit first:
    // the middle value of the first step, then leading and (if present) middle of each further step
    static BitArray pack(List<Step> path) {
        // Each step adds 24 bits except the first, which adds 12. Three steps give 3*24-12 = 60
        // bits, or 48 if the last middle is null.
        int bitsetSize = (path.size() * 12) * 2 - 12;
        // Needs a non-empty path; an empty one makes this get(-1) throw.
        Step last = path.get(path.size() - 1);
        if (last.getMiddle() == null) {
            bitsetSize -= 12;
        }
        BitArray bits = new BitArray(bitsetSize);

        int current = 0;
        // copy front
        int bitValue = path.get(0).getMiddle().getValue();
        // Only the low 12 bits of each value are kept; higher bits are dropped.
        for (int b = 11; b >= 0; b--) {
            if ((bitValue & (1 << b)) != 0) {
                bits.set(current);
            }
            current++;
        }

        // copy steps
        for (int i = 1; i < path.size(); i++) {
            Step step = path.get(i);

            // copy leading
            bitValue = step.getLeading().getValue();
            for (int b = 11; b >= 0; b--) {
                if ((bitValue & (1 << b)) != 0) {
                    bits.set(current);
                }
                current++;
            }

            if (step.getMiddle() != null) {
                // copy middle
                bitValue = step.getMiddle().getValue();
                for (int b = 11; b >= 0; b--) {
                    if ((bitValue & (1 << b)) != 0) {
                        bits.set(current);
                    }
                    current++;
                }
            }
        }

        return bits;
    }
}
