/*
 * Builds ApiResult values in two fixed shapes. fail carries the caller's code and message with
 * success false. success carries ErrorType's success code, the message "success" and the given
 * data.
 */
package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.message.constant.ErrorType;

// OpenAPI 返回结果
public class ResponseVo {

    public static ApiResult fail(String code, String msg) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setErrorCode(code);
        result.setMessage(msg);
        return result;
    }

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode(ErrorType.SUCCESS.getCode());
        result.setMessage("success");
        result.setData(data);
        return result;
    }
}
