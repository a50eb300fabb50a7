/*
 * Single web API entry that validates a request, turns its data into plain text, dispatches it to
 * an interface implementation and encodes the answer back. The request map becomes a RequestVo and
 * is checked for interfaceCode, businessSystemCode and data. For exempt systems the data is
 * Base64-decoded; for others decryptData loads the caller's access config and runs AesUtil. The
 * interface code picks an implementation class through OpenApiInterfaceCodeEnum, which is created
 * by reflection and called. Its response is encoded the same way as the request and logged, and
 * exceptions are mapped to fail results.
 */
package kd.imc.sim.formplugin.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.service.ApiLogService;
import kd.imc.bdm.common.util.AesUtil;
import kd.imc.bdm.common.util.Base64Util;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * OpenAPI 总入口类
 */
public class OpenApiPlugin implements IBillWebApiPlugin {

    private static final Log LOG = LogFactory.getLog(OpenApiPlugin.class);

	/**
	 * System code whose data is passed through neither decoded nor encoded.
	 */
	public static final String IGNORE_SYS = "IMAC_QR";

	/**
	 * 金蝶云系统
	 */
	public static final String KINGDEE_CLOUD = "KINGDEECLOUD";
	/**
	 * 金蝶EAS系统
	 */
	public static final String KINGDEE_EAS = "EAS";

	public static final String XK = "XKQJ";

	/**
	 * Systems that skip the access-config lookup and use Base64 instead of AesUtil.
	 */
	private static final ImmutableSet<String> NOT_CHECK_BUSINESS_SYSTEM =
			ImmutableSet.of(IGNORE_SYS, KINGDEE_CLOUD, XK);

	@SuppressWarnings("unchecked")
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		if (null == params) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入参数无效，请核对!", "OpenApiPlugin_0", "imc-sim-webapi", new Object[0]));
		}
		// The round trip through JSON text maps the raw parameter map onto RequestVo fields.
		RequestVo requestVo = JSON.parseObject(JSON.toJSONString(params),RequestVo.class);
		LOG.info("SimOpenApi请求id:" + requestVo.getRequestId());
		// 参数校验
		ApiResult apiResult = apiCommonCheckValid(requestVo);
		if (!apiResult.getSuccess()) {
			return apiResult;
		}
		//打印原始数据
		if (LOG.isInfoEnabled()) {
			LOG.info("openApi原始传入参数" + JSON.toJSONString(requestVo));
		}
		// Stays null on the exempt path; only the AesUtil path needs it, again for the response.
		DynamicObject businessSys = null;
		// 参数解密
		if (isNotCheckSystem(requestVo)){
			// IMAC_QR data is used as received.
			if (!IGNORE_SYS.equals(requestVo.getBusinessSystemCode())) {
				String businessData;
				try {
					businessData = Base64Util.decodeToString(requestVo.getData(), "UTF-8");
				} catch (Exception e) {
					LOG.error("openApi数据加解密失败",e);
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据解密失败，请核对数据加密方式", "OpenApiPlugin_1", "imc-sim-webapi", new Object[0]));
				}
				// Empty decoded text is treated the same as a decode failure.
				if (StringUtils.isEmpty(businessData)) {
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),ResManager.loadKDString("数据解密失败，请核对数据加密方式", "OpenApiPlugin_1", "imc-sim-webapi", new Object[0]));
				}
				requestVo.setData(businessData);
				if (LOG.isInfoEnabled()) {
					LOG.info("openApi解密后数据 " + requestVo.getInterfaceCode() + " == " + businessData);
				}
			}
		} else {
			// decryptData throws MsgException for an unknown or invalid system or failed
			// decryption, and its code and message become the fail result.
			try {
				businessSys = decryptData(requestVo);
			} catch (MsgException e) {
				return ResponseVo.fail(e.getErrorCode(), e.getErrorMsg());
			}
		}
		// 业务处理
		OpenApiInterfaceCodeEnum apiCode = OpenApiInterfaceCodeEnum.getInterfaceByCode(requestVo.getInterfaceCode());
		// An unknown code, or one with no implementation class, falls through to the
		// unsupported-interface result.
		if (null != apiCode && !StringUtils.isEmpty(apiCode.getImpl())) {
			try {
				// 日志记录
				ApiLogService apiLogService = new ApiLogService(requestVo.getInterfaceCode(), "openApi", JSONObject.toJSONString(requestVo));
				// A new instance is created per request through the no-arg constructor.
				Class<OpenApiService> clazz = (Class<OpenApiService>)Class.forName(apiCode.getImpl());
				OpenApiService openApiService = clazz.newInstance();
				ApiResult result = openApiService.processer(requestVo);
				String response = result.getData() == null ? "" : result.getData().toString();
				// Data is encoded on success and also for the four listed error codes, whose data
				// still reaches the caller; null or blank data is left as is.
				if ((result.getSuccess() || ApiErrCodeEnum.ALLE_NOT_LOGIN.getCode().equals(result.getErrorCode())
						|| ErrorType.RPA_CONFIRM_STATUS_ERROR.getCode().equals(result.getErrorCode())
						|| ApiErrCodeEnum.BILL_RISK_CONTROL.getCode().equals(result.getErrorCode())
						|| ApiErrCodeEnum.BILL_RISK_UNLOCK_FAIL.getCode().equals(result.getErrorCode())
				) && null != result.getData() && StringUtils.isNotBlank(response)) {
					// 按业务系统对返回数据编码或加密
					if (isNotCheckSystem(requestVo)) {
						if (!IGNORE_SYS.equals(requestVo.getBusinessSystemCode())) {
							result.setData(Base64Util.encode(response, "UTF-8"));
						}
					} else {
						// AesUtil runs with mode 0 on the response, against mode 1 for the request
						// in decryptData, using the same system config.
						result.setData(AesUtil.getData(businessSys, 0, response));
					}
				}
				// Logs the response text as it was before encoding, or the result message when
				// that text is blank.
				apiLogService.saveLog(StringUtils.isBlank(response) ? result.getMessage() : response);
				return result;
			} catch (Exception e) {
				LOG.error("openApi系统异常", e);
				// MsgException keeps its own code and message, with defaults when either is blank;
				// JSON errors and all other exceptions get the generic error code.
				if (e instanceof MsgException) {
					MsgException msgException = (MsgException)e;
					String errorCode =
						StringUtils.isBlank(msgException.getErrorCode()) ? ErrorType.EXCEPTION.getCode() : msgException.getErrorCode();
					return ResponseVo.fail(errorCode, StringUtils.isEmpty(msgException.getErrorMsg()) ? ResManager.loadKDString("系统忙，请稍后重试!", "OpenApiPlugin_3", "imc-sim-webapi", new Object[0]) : msgException.getErrorMsg());
				}
				if (e instanceof JSONException) {
					String errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "OpenApiPlugin_8", "imc-sim-webapi", new Object[0]), e.getMessage());
					return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
				}
				String errorMsg = e.getMessage();
				return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), StringUtils.isEmpty(errorMsg) ? ResManager.loadKDString("系统忙，请稍后重试!", "OpenApiPlugin_3", "imc-sim-webapi", new Object[0]) : errorMsg);
			}
		}
		return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
				String.format(ResManager.loadKDString("不支持的接口[%s]", "OpenApiPlugin_2", "imc-sim-webapi", new Object[0]), requestVo.getInterfaceCode()));
	}

	private DynamicObject decryptData(RequestVo requestVo) {
		// Loaded from cache by system code; the field list carries the encryption settings AesUtil
		// reads.
		DynamicObject businessSys = BusinessDataServiceHelper.loadSingleFromCache(
				"invsm_app_access_config",
				"code,name,encryption_type, aes_pwds, is_valid",
				new QFilter("code", "=", requestVo.getBusinessSystemCode()).toArray());
		if (null == businessSys) {
			throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
					String.format(ResManager.loadKDString("未知业务系统编码%s", "OpenApiPlugin_4", "imc-sim-webapi", new Object[0]), requestVo.getBusinessSystemCode()));
		}
		// 检查业务系统合法性
		CallbackResponseVo response = CallbackHelperUtil.checkBusinessSystemValid(businessSys);
		if (!ApiErrCodeEnum.OK.getCode().equals(response.getCode())) {
			throw new MsgException(response.getCode(), response.getMessage());
		}
		String businessData;
		try {
			businessData = AesUtil.getData(businessSys, 1, requestVo.getData());
		} catch (Exception e) {
			LOG.error("openApi数据加解密失败",e);
			throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据解密失败，请核对数据加密方式", "OpenApiPlugin_1", "imc-sim-webapi", new Object[0]));
		}
		if (StringUtils.isEmpty(businessData)) {
			throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据解密失败，请核对数据加密方式", "OpenApiPlugin_1", "imc-sim-webapi", new Object[0]));
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("openApi解密后数据 " + requestVo.getInterfaceCode() + " == " + businessData);
		}
		// Replaces the ciphertext on the request, so later steps and the implementation see plain
		// data.
		requestVo.setData(businessData);
		return businessSys;
	}

	private boolean isNotCheckSystem(RequestVo requestVo) {
		if (NOT_CHECK_BUSINESS_SYSTEM.contains(requestVo.getBusinessSystemCode())) {
			return true;
		}

		// EAS is exempt only for the EAS_CALLBACK_CONFIG_INIT interface; its other calls go
		// through the access config and AesUtil.
		return OpenApiInterfaceCodeEnum.EAS_CALLBACK_CONFIG_INIT.getCode().equals(requestVo.getInterfaceCode())
				&& KINGDEE_EAS.equals(requestVo.getBusinessSystemCode());
	}

	/**
	 * 参数校验
	 *
	 * @param requestVo 请求参数
	 */
	@SuppressWarnings("unchecked")
	protected ApiResult apiCommonCheckValid(RequestVo requestVo) {
		// Returns the first failing check; the success result carries empty data, and
		// doCustomService only reads its success flag.
		if (null == requestVo) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入参数无效，请核对!", "OpenApiPlugin_0", "imc-sim-webapi", new Object[0]));
		}
		// 接口名不存在
		if (StringUtils.isEmpty(requestVo.getInterfaceCode())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("接口参数interfaceCode未传入值", "OpenApiPlugin_5", "imc-sim-webapi", new Object[0]));
		}
		// 业务系统编码为空
		if (StringUtils.isEmpty(requestVo.getBusinessSystemCode())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("接口参数businessSystemCode未传入值", "OpenApiPlugin_6", "imc-sim-webapi", new Object[0]));
		}
		// 参数为空
		if (StringUtils.isEmpty(requestVo.getData())) {
			return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("接口参数data未传入值", "OpenApiPlugin_7", "imc-sim-webapi", new Object[0]));
		}
		return ResponseVo.success("");
	}

}
