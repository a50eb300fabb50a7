package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/** Stand-in for module kd.imc.bdm: decimal arithmetic (null counts as 0). */
public class BigDecimalUtil {

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return nz(a).multiply(nz(b));
    }

    /** True when a and b differ by more than diff. */
    public static boolean compare(BigDecimal a, BigDecimal b, BigDecimal diff) {
        return nz(a).subtract(nz(b)).abs().compareTo(nz(diff)) > 0;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
