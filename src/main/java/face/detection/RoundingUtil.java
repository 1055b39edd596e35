/*
 * Rounds a Double to four decimal places, half up.
 */
package face.detection;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class RoundingUtil {
    /**
     * BigDecimal.valueOf works from the double's decimal string, so 0.12345 rounds to 0.1235. Null
     * and NaN pass through unchanged, while an infinite value makes valueOf throw
     * NumberFormatException.
     */
    public static Double round(Double input) {
        if ((input == null) || (input.isNaN())) {
            return input;
        }
        BigDecimal bigDecimalValue = BigDecimal.valueOf(input);
        return bigDecimalValue.setScale(4, RoundingMode.HALF_UP).doubleValue();
    }
}
