package kd.imc.bdm.common.constant;

import kd.bos.entity.operate.result.OperationResult;

/** Stand-in for module kd.imc.bdm: operation result texts. */
public class OperationConstant {

    public static String getErrorMsg(OperationResult result) {
        return String.join(";", result.getErrors());
    }
}
