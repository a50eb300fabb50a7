/*
 * Sign checks that handle null explicitly; each method chooses whether null counts as zero.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

public class MathUtils {

    // null 不算零
    public static boolean isZero(BigDecimal value) {
        return value != null && value.signum() == 0;
    }

    // null 不算非零
    public static boolean isNotZero(BigDecimal value) {
        return value != null && value.signum() != 0;
    }

    /**
     * signum ignores scale, so 0.00 counts as zero here, and null also returns true.
     */
    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }
}
