package kd.imc.bdm.common.message.exception;

/** Stand-in for module kd.imc.bdm: a business error with a code. */
public class MsgException extends RuntimeException {
    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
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
