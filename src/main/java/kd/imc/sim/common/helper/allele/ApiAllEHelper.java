/*
 * Checks, through AllEleServiceHelper, whether an account under a tax number is logged in to the
 * all-electronic invoice service. It builds a JSON request naming the login-check request path and
 * maps the reply to either null or a not-logged-in ApiResult built by ResponseVo.fail.
 */
package kd.imc.sim.common.helper.allele;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.sim.common.vo.openapi.ResponseVo;

public class ApiAllEHelper {

    // 账号登录校验：已登录返回 null，否则返回失败结果
    public static ApiResult alleLoginCheck(String taxNo, String account) {
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        request.put("account", account);
        request.put("request_path", AllEleInterfaceTypeEnum.ALLE_LOGIN_CHECK.getRequestPath());
        AllEleResponseDTO<Object> response = AllEleServiceHelper.doPost(taxNo, request, Object.class);
        // Any errcode other than success counts as not logged in, whatever the reason the service
        // gave.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            return null;
        }
        return ResponseVo.fail(ApiErrCodeEnum.ALLE_NOT_LOGIN.getCode(), ApiErrCodeEnum.ALLE_NOT_LOGIN.getMsg());
    }
}
