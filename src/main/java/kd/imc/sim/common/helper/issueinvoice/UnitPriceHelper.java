package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 单价、数量计算
 */
public class UnitPriceHelper {

    /**
     * 金额 / 单价 = 数量，或 金额 / 数量 = 单价：a / b，保留 8 位小数，四舍五入（HALF_UP）。
     */
    public static BigDecimal calcPriceOrNum(BigDecimal a, BigDecimal b) {
        return a.divide(b, 8, RoundingMode.HALF_UP);
    }
}
