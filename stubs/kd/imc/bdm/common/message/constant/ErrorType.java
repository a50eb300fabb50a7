package kd.imc.bdm.common.message.constant;

/** Stand-in for module kd.imc.bdm: message result codes. */
public enum ErrorType {
    SUCCESS("0000"), FAIL("9999"), EXCEPTION("1001"), RPA_CONFIRM_STATUS_ERROR("1002");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
