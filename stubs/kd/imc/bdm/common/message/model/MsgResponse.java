package kd.imc.bdm.common.message.model;

/** Stand-in for module kd.imc.bdm: a result code and message. */
public class MsgResponse {
    private final String errorCode;
    private final String errorMsg;

    public MsgResponse(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
