/*
 * Serves an open-API query for motor-vehicle information by chassis number. It checks the payload
 * fields, then either checks a supplied issuing account or looks up a default one, and confirms
 * the account's login. It then posts the request to the all-electronic service and returns the
 * response data as a JSON string. The invoice type is checked or defaulted first, but the value
 * actually sent is always overwritten with "12".
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleVehicleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 机动车信息查询
 */
public class VehicleInfoQueryServiceImpl implements OpenApiService {
    private static final Log log = LogFactory.getLog(VehicleInfoQueryServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request gets a generic error code before any parsing.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenAllEServiceImpl_0", "imc-sim-webapi"));
        }
        
        // 解析请求数据
        AllEleVehicleRequestDTO requestDto = JSON.parseObject(requestVo.getData(), AllEleVehicleRequestDTO.class);
        
        // 校验车架号
        if (requestDto == null || StringUtils.isEmpty(requestDto.getChassisNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_CLASSIS_NO_EMPTY.getCode(), ApiErrCodeEnum.ALLE_CLASSIS_NO_EMPTY.getMsg());
        }
        
        // 校验车架号长度
        if (requestDto.getChassisNo().length() > 30) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_CLASSIS_LENGTH_ERROR.getCode(), ApiErrCodeEnum.ALLE_CLASSIS_LENGTH_ERROR.getMsg());
        }
        
        // 校验税号
        if (StringUtils.isEmpty(requestDto.getTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_TAX_NO_EMPTY.getCode(), ApiErrCodeEnum.ALLE_TAX_NO_EMPTY.getMsg());
        }
        
        // 校验票据类型
        if (StringUtils.isNotBlank(requestDto.getInvoiceType())) {
            // A given type must equal the normal vehicle type code exactly. Only a blank type is
            // filled in with the default.
            if (!InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(requestDto.getInvoiceType())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getCode(), ApiErrCodeEnum.ALLE_INVOICE_TYPE_FAIL.getMsg());
            }
        } else {
            // 未传票据类型时使用默认类型
            requestDto.setInvoiceType(InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode());
        }
        
        // 校验传入账号，未传时取默认账号
        String account = requestDto.getAccount();
        // A supplied account is checked against the tax number. Without one, the default account
        // for the tax number is used, and a missing default is an error.
        if (StringUtils.isNotBlank(account)) {
            String taxNo = requestDto.getTaxNo();
            String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
            if (StringUtils.isNotBlank(msg)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
            }
        } else {
            account = AllEleAuthHelper.getEleAccount(requestDto.getTaxNo(), true);
            if (StringUtils.isEmpty(account)) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getCode(), ApiErrCodeEnum.ALLE_NO_DEFAULT_ACCOUNT.getMsg());
            }
        }
        
        // 账号登录校验
        ApiResult result = ApiAllEHelper.alleLoginCheck(requestDto.getTaxNo(), account);
        // A non-null result is the login-check failure response and is returned as-is. Null means
        // the account can proceed.
        if (result != null) {
            return result;
        }
        
        // 设置请求参数
        requestDto.setAccount(account);
        // Whatever the earlier check set, the invoice type sent to the service is "12".
        requestDto.setInvoiceType("12");
        // The request path from the interface enum selects which service endpoint doAPost targets.
        requestDto.setRequest_path(AllEleInterfaceTypeEnum.ELE_PAPER_MOTORVEHICLE_INFO_QUERY.getRequestPath());
        
        // 调用机动车信息查询接口
        AllEleResponseDTO<AllEleVehicleResponseDTO> response = AllEleServiceHelper.doPost(requestDto.getTaxNo(), requestDto, AllEleVehicleResponseDTO.class);
        
        // Success is decided only by the error code matching the SUCCESS code. The data is then
        // serialized and returned as the success body.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            return ResponseVo.success(SerializationUtils.toJsonString(response.getData()));
        }
        
        // On failure, the service's description text is appended to the fixed query-failure
        // message.
        return ResponseVo.fail(ApiErrCodeEnum.ALLE_QUERY_FAIL.getCode(),
                ApiErrCodeEnum.ALLE_QUERY_FAIL.getMsg() + response.getDescription());
    }
}
