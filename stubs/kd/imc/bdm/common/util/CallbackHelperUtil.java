package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.openapi.CallbackResponseVo;

/** Stand-in for module kd.imc.bdm: business system checks. */
public class CallbackHelperUtil {

    /** OK when the system's is_valid is set (true or "1"), else ERROR. */
    public static CallbackResponseVo checkBusinessSystemValid(DynamicObject businessSys) {
        return businessSys.getBoolean("is_valid") ? new CallbackResponseVo(ApiErrCodeEnum.OK.getCode(), ApiErrCodeEnum.OK.getMsg())
                : new CallbackResponseVo(ApiErrCodeEnum.ERROR.getCode(), "业务系统" + businessSys.getString("code") + "未启用");
    }
}
