/*
 * Holds a shared numeric tolerance for invoice amount comparisons.
 */
package kd.imc.sim.common.constant;

import java.math.BigDecimal;

public class InvoiceConstant {

    // 允许误差 0.01
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");
}
