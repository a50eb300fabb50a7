/*
 * Has no constants and serves only to hold the fixed, unmodifiable list of confirm statuses
 * treated as valid.
 */
package kd.imc.sim.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// 红字确认单确认状态
public enum RedConfirmStatusEnum {
    ;

    // 未作废的确认状态 01-04
    public static final List<String> validConfirmStatus =
            Collections.unmodifiableList(Arrays.asList("01", "02", "03", "04"));
}
