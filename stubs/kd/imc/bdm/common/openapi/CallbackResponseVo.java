package kd.imc.bdm.common.openapi;

/** Stand-in for module kd.imc.bdm: a check result code and message. */
public class CallbackResponseVo {
    private final String code;
    private final String message;

    public CallbackResponseVo(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
