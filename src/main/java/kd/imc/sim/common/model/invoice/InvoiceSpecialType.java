/*
 * Wraps the enum that translates blue-invoice special-type flags into all-electronic element
 * codes.
 */
package kd.imc.sim.common.model.invoice;

public class InvoiceSpecialType {

    // 蓝票特殊票种标识到数电特定要素编码
    public enum InvoiceSpecialTypeEnum {
        // 普通
        NORMAL("00", ""),
        // 收购
        PURCHASE("02", "E12"),
        // 成品油
        REFINED_OIL("08", "E01");

        private final String specialType;
        private final String code;

        InvoiceSpecialTypeEnum(String specialType, String code) {
            this.specialType = specialType;
            this.code = code;
        }

        // 未列出的标识（如已是数电编码）原样返回
        public static String getCodeBySpecialType(String specialType) {
            for (InvoiceSpecialTypeEnum value : values()) {
                // For example, "02" maps to "E12" and "08" to "E01". A null flag matches nothing
                // and is returned as null.
                if (value.specialType.equals(specialType)) {
                    return value.code;
                }
            }
            return specialType;
        }
    }
}
