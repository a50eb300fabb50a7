/*
 * Converts red-reason values between the form the API receives and the form stored on bills.
 */
package kd.imc.sim.common.constant;

// 红冲原因：code 为单据存储值，billCode 为接口传入值
public enum RedConfirmBillRedReasonEnum {

    // 销货退回
    SALES_RETURN("02", "1"),
    // 开票有误
    INVOICE_ERR("01", "2"),
    // 服务中止
    SERVICE_STOP("03", "3"),
    // 销售折让
    SALES_DISCOUNTS("04", "4");

    private final String code;
    private final String billCode;

    RedConfirmBillRedReasonEnum(String code, String billCode) {
        this.code = code;
        this.billCode = billCode;
    }

    public String getCode() {
        return code;
    }

    public String getBillCode() {
        return billCode;
    }

    /**
     * For example, "1" returns "02" and "2" returns "01", because the two numberings differ. A
     * stored code passed in by mistake, or null, returns null.
     */
    public static String getCodeByBillCode(String billCode) {
        for (RedConfirmBillRedReasonEnum value : values()) {
            if (value.billCode.equals(billCode)) {
                return value.code;
            }
        }
        return null;
    }
}
