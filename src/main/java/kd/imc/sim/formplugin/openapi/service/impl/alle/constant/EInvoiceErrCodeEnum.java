/*
 * Pairs red-reversal error codes with fixed messages. The messages are plain literals and are not
 * loaded through ResManager.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.constant;

// 数电红冲错误码
public enum EInvoiceErrCodeEnum {

    ERROR("9999", "处理失败"),
    AllE_RED_20019("20019", "超过可红冲限额"),
    AllE_RED_20025("20025", "原蓝票已无可红冲金额");

    private final String code;
    private final String msg;

    EInvoiceErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
