/*
 * Handles an open-API request to create or resubmit a red confirmation bill against an original
 * blue invoice. processer parses the JSON payload and validates the invoice number, red reason,
 * order number and remark, and runs the traveler and vehicle/vessel checks. It then looks up bills
 * by order number: an existing bill is either returned as it is or updated and resubmitted.
 * Otherwise the blue invoice is loaded, and a new bill is built as a partial red from detail lines
 * (buildPartRedMain plus PartRedService) or as a full red copy, then saved and submitted.
 * createReturnJson shapes every success payload from the bill's number, govuuid and confirm
 * status.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.allelespecial.BillVehicheVesselShipVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.InvoiceAllESpecialCheckService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmApplyRequestDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.PartRedService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * Keeps no per-request fields, so each call works only from its RequestVo and the database.
 */
public class RedConfirmBillApplyServiceImpl implements OpenApiService {
    private static final Log log = LogFactory.getLog(RedConfirmBillApplyServiceImpl.class);

    /**
     * Validation problems come back as ResponseVo.fail results, but a failed save throws
     * MsgException instead of returning a result.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {

        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]创建红字确认单传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }

        RedConfirmApplyRequestDTO requestDTO = JSONObject.parseObject(requestVo.getData(), RedConfirmApplyRequestDTO.class);
        // A payload that parses to null or has a blank invoice number is rejected before anything
        // else, because the later length check calls getInvoiceNo().length() directly.
        if (requestDTO == null || StringUtils.isBlank(requestDTO.getInvoiceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("原发票号码不能为空", "RedConfirmBillApplyServiceImpl_0", "imc-sim-webapi"));
        }
        // A non-empty serialNo replaces orderNo, so every later check and lookup uses the serial
        // number.
        if (!StringUtils.isEmpty(requestDTO.getSerialNo())) {
            requestDTO.setOrderNo(requestDTO.getSerialNo());
        }
        String invoiceCode = requestDTO.getInvoiceCode();
        // The length rule applies only when no invoice code is given: an invoice number of 20
        // characters with no code passes, while one of 8 characters with no code fails. Once a
        // code is present, the length of the number is not checked.
        if (StringUtils.isBlank(invoiceCode) && requestDTO.getInvoiceNo().length() != 20) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("原发票号码错误，长度应为20", "RedConfirmBillApplyServiceImpl_1", "imc-sim-webapi"));
        }

        // A blank reason defaults to the invoice-error bill code, and a non-blank reason must
        // equal one enum bill code exactly. The reason stays in bill-code form until it is
        // converted later.
        if (StringUtils.isBlank(requestDTO.getRedReason())) {
            requestDTO.setRedReason(RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
        } else if (Arrays.stream(RedConfirmBillRedReasonEnum.values()).noneMatch(redReason -> redReason.getBillCode().equals(requestDTO.getRedReason()))) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("红冲原因填写错误", "RedConfirmBillApplyServiceImpl_2", "imc-sim-webapi"));
        }

        if (StringUtils.isBlank(requestDTO.getOrderNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("流水号不能为空", "RedConfirmBillApplyServiceImpl_3", "imc-sim-webapi"));
        }
        //流水号只能包含数字与字母且为20位
        if (!Pattern.matches("^[0-9a-zA-Z]{20}$", requestDTO.getOrderNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("流水号只能包含数字与字母且为20位", "RedConfirmBillApplyServiceImpl_4", "imc-sim-webapi"));
        }
        //备注长度限制
        if (String.valueOf(requestDTO.getRemark()).length() > 200) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(), ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getMsg());
        }
        // 差旅费和车船等特色校验
        InvoiceAllESpecialCheckService invoiceAllESpecialCheckService = new InvoiceAllESpecialCheckService();
        // The traveler check always runs, even with no traveler list, while the vehicle/vessel
        // check runs only for a non-empty list.
        invoiceAllESpecialCheckService.dealCheckTravelerItemMethod(requestDTO.getOrderNo(), requestDTO.getTravelerList());
        List<BillVehicheVesselShipVo> vehicheVesselShipList = requestDTO.getVehicheVesselShipList();
        if (vehicheVesselShipList != null && !vehicheVesselShipList.isEmpty()) {
            invoiceAllESpecialCheckService.dealCheckVesselVehicheItemMethod(requestDTO.getOrderNo(), requestDTO.getVehicheVesselShipList());
        }

        String account = requestDTO.getAccount();
        // 校验原流水号有没有创建过
        DynamicObject[] redConfirmBills = BusinessDataServiceHelper.load("sim_red_confirm_bill", String.join(",", "number", "uploadstatus", "govuuid", "confirmstatus"), new QFilter("orderno", "=", requestDTO.getOrderNo()).toArray());
        if (redConfirmBills != null && redConfirmBills.length > 1) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getCode(), String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getMsg(), requestDTO.getOrderNo()));
        }
        if (redConfirmBills != null && redConfirmBills.length == 1) {
            // 已生成
            // 已上传且确认状态不在有效状态集合中时，直接返回已有单据
            DynamicObject redConfirmBill = redConfirmBills[0];
            // An already uploaded bill ("1") whose confirm status is outside validConfirmStatus is
            // returned unchanged. Any other existing bill falls through to be updated and
            // submitted again.
            if ("1".equals(redConfirmBill.getString("uploadstatus")) && !RedConfirmStatusEnum.validConfirmStatus.contains(redConfirmBill.getString("confirmstatus"))) {
                return ResponseVo.success(createReturnJson(redConfirmBill));
            }
            // The bill is reloaded in full because the first load fetched only four fields, and
            // specialtype and the tax numbers are read next.
            redConfirmBill = BusinessDataServiceHelper.loadSingle(redConfirmBill.getPkValue(), "sim_red_confirm_bill");
            String specialType = redConfirmBill.getString("specialtype");
            String sellerTaxpayerId = redConfirmBill.getString("salertaxno");
            String buyerTaxpayerId = redConfirmBill.getString("buyertaxno");
            redConfirmBill.set("remark", requestDTO.getRemark());
            String taxNo = sellerTaxpayerId;
            // For special type E12 the buyer's tax number drives the channel and account checks;
            // for every other type the seller's does.
            if ("E12".equals(specialType)) {
                taxNo = buyerTaxpayerId;
            }
            boolean isLeqiChannel = EnterpriseHelper.isLqptChannel(taxNo);
            // 乐企忽略开票账号校验
            if (!isLeqiChannel && StringUtils.isNotBlank(account)) {
                String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                if (StringUtils.isNotBlank(msg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                }
                redConfirmBill.set("account", account);
                redConfirmBill.set("drawer", AllEleAuthHelper.getDrawerByAccount(taxNo, account));
            }
            // A non-null result from submit is passed straight back as the response. A null result
            // means the bill is reported as a success with its current number, govuuid and status.
            ApiResult result = RedConfirmBillHelper.submit(redConfirmBill);
            if (result != null) {
                return result;
            }
            return ResponseVo.success(createReturnJson(redConfirmBill));
        }
        // 生成红字确认单
        if (QueryServiceHelper.exists("sim_vatinvoice", new QFilter("orderno", "=", requestDTO.getOrderNo()).toArray())) {
            return ResponseVo.fail(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), ResManager.loadKDString("流水号已在发票中存在", "RedConfirmBillApplyServiceImpl_5", "imc-sim-webapi"));
        }
        // 查询原发票
        DynamicObject blueInvoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "invoicestatus", "invoiceamount"), InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, requestDTO.getInvoiceNo()).toArray());
        if (blueInvoiceDO == null) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.loadKDString("原蓝票不存在！", "RedConfirmBillApplyServiceImpl_6", "imc-sim-webapi"));
        }
        blueInvoiceDO = BusinessDataServiceHelper.loadSingle(blueInvoiceDO.getPkValue(), "sim_vatinvoice");
        DynamicObject redConfirm = null;
        String specialType = blueInvoiceDO.getString("specialtype");
        String sellerTaxpayerId = blueInvoiceDO.getString("salertaxno");
        String buyerTaxpayerId = blueInvoiceDO.getString("buyertaxno");
        String taxNo = sellerTaxpayerId;
        if ("E12".equals(specialType)) {
            taxNo = buyerTaxpayerId;
        }
        boolean isLeqiChannel = EnterpriseHelper.isLqptChannel(taxNo);
        // Outside the Leqi channel a given account must pass checkIssueAccount, and a missing one
        // is replaced by the default from getEleAccount. On the Leqi channel the request's
        // account, possibly blank, is kept as it is.
        if (!isLeqiChannel) {
            // 校验传入的开票账号，未传时查询默认开票账号
            if (StringUtils.isNotBlank(account)) {
                String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                if (StringUtils.isNotBlank(msg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                }
            } else {
                account = AllEleAuthHelper.getEleAccount(taxNo, true);
            }
        }
        requestDTO.setAccount(account);
        boolean isAllRed = false;
        // With detail lines, the amounts decide between a partial and a full red. With no details,
        // the whole invoice is reversed.
        if (requestDTO.getInvoiceDetail() != null && !requestDTO.getInvoiceDetail().isEmpty()) {
            // 校验明细金额是否超额
            BigDecimal limitRed = blueInvoiceDO.getBigDecimal("remainredamount");
            if (MathUtils.isZero(limitRed)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20025.getCode(), EInvoiceErrCodeEnum.AllE_RED_20025.getMsg());
            }
            // 按明细红冲
            String errorMsg = ApiRedService.dealCheckInvoiceDetailMethod(requestDTO.getOrderNo(), requestDTO.getInvoiceDetail(), blueInvoiceDO.getString("specialtype"));
            if (StringUtils.isNotBlank(errorMsg)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.ERROR.getCode(), errorMsg);
            }
            BigDecimal redTotalAmount = ApiRedService.checkRedItems(requestDTO.getInvoiceDetail());
            // For example, with 100 left to red and detail lines totalling -120, the absolute
            // value 120 exceeds the limit, and the error reports "100.00".
            if (limitRed.compareTo(redTotalAmount.abs()) < 0) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20019.getCode(), String.format(ResManager.loadKDString("超过可红冲限额，剩余可红冲金额（不含税）为:%s", "RedConfirmBillApplyServiceImpl_7", "imc-sim-webapi"), limitRed.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
            }
            // When the absolute detail total equals the invoice amount by compareTo, so that 100
            // and 100.00 match, the request is handled as a full red. The bill is then built from
            // the blue invoice rather than from the detail lines.
            if (redTotalAmount.abs().compareTo(blueInvoiceDO.getBigDecimal("invoiceamount")) == 0) {
                isAllRed = true;
            } else {
                // A partial red is refused for the invoice-error reason, which includes the
                // default applied when no reason was sent.
                if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(requestDTO.getRedReason())) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICE.getCode(), ResManager.loadKDString("开票有误不能部分红冲", "RedConfirmBillApplyServiceImpl_8", "imc-sim-webapi"));
                }
                // The reason is converted from its bill code to its stored code only after the
                // check above, which compares against the invoice-error bill code. Swapping the two
                // steps would change what that check matches.
                requestDTO.setRedReason(RedConfirmBillRedReasonEnum.getCodeByBillCode(requestDTO.getRedReason()));
                redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
                // The blue invoice's fields are copied first and then overridden. Issue time and
                // remark are cleared so the blue values do not carry over, and buildPartRedMain
                // sets the request's remark.
                DynamicObjectUtil.copyDynamicObject(blueInvoiceDO, redConfirm);
                redConfirm.set("issuetime", null);
                redConfirm.set("remark",  null);
                buildPartRedMain(requestDTO, blueInvoiceDO, redConfirm, taxNo);
                PartRedService partRedService = new PartRedService();
                // Items are built after the header, and this builder receives the reason already
                // converted to its stored code.
                partRedService.buildRedConfirmItem(blueInvoiceDO, requestDTO.getInvoiceDetail(), requestDTO.getRedReason(), redConfirm);
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill",
                        new DynamicObject[]{redConfirm}, null);
                if (!operationResult.isSuccess()) {
                    throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                            OperationConstant.getErrorMsg(operationResult));
                }
            }
        } else {
            isAllRed = true;
        }
        if (isAllRed) {
            // 全额红冲，复制蓝字
            redConfirm = RedConfirmBillHelper.formatRedConfirm("", requestDTO.getOrderNo(), RedConfirmBillRedReasonEnum.getCodeByBillCode(requestDTO.getRedReason()), blueInvoiceDO, account);
            // 初始化信息
            if (StringUtils.isNotBlank(account) && !isLeqiChannel) {
                // 乐企忽略开票账号校验
                redConfirm.set("drawer", AllEleAuthHelper.getDrawerByAccount(taxNo, account));
            }
            // 设置接口标识
            redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.REDCONFIRMBILL_APPLY.getCode());
            redConfirm.set("remark", requestDTO.getRemark());
            // The detail check runs again here. It gets the request's detail list, which is null
            // or empty when no detail was sent, or the list already checked when the amounts
            // matched the full invoice.
            String errorMsg = ApiRedService.dealCheckInvoiceDetailMethod(requestDTO.getOrderNo(), requestDTO.getInvoiceDetail(), blueInvoiceDO.getString("specialtype"));
            if (StringUtils.isNotBlank(errorMsg)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.ERROR.getCode(), errorMsg);
            }
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill",
                    new DynamicObject[]{redConfirm}, null);
            if (!operationResult.isSuccess()) {
                throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(),
                        OperationConstant.getErrorMsg(operationResult));
            }
        }
        // Both new-bill paths meet here with redConfirm set: the partial branch assigns it when
        // the totals differ, and the isAllRed branch assigns it otherwise.
        ApiResult result = RedConfirmBillHelper.submit(redConfirm);
        if (result != null) {
            return result;
        }
        return ResponseVo.success(createReturnJson(redConfirm));
    }

    /**
     * Turns the copied blue-invoice header into a red confirmation header. It must run after
     * copyDynamicObject and before buildRedConfirmItem, because it negates the copied totals and
     * reads the request's account and reason as they stand at call time.
     */
    private void buildPartRedMain(RedConfirmApplyRequestDTO requestDTO, DynamicObject blueInvoiceDO, DynamicObject redConfirm, String taxNo) {
        // 主表赋值
        // 流水号
        redConfirm.set("orderno", requestDTO.getOrderNo());
        // 所属组织
        redConfirm.set("org", blueInvoiceDO.get("orgid"));
        // 使用组织
        redConfirm.set("useorg", blueInvoiceDO.get("orgid"));
        // 录入组织
        redConfirm.set("createorg", blueInvoiceDO.get("orgid"));
        redConfirm.set("remark", requestDTO.getRemark());
        // 控制策略
        redConfirm.set("ctrlstrategy", "7");
        // 开具状态
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        // 原发票代码 // 原发票号码 // 原发票日期
        redConfirm.set("originalinvoiceno", blueInvoiceDO.get("invoiceno"));
        redConfirm.set("originalinvoicecode", blueInvoiceDO.get("invoicecode"));
        // The red bill carries no invoice number of its own; the blue number is kept only in
        // originalinvoiceno.
        redConfirm.set("invoiceno", "");
        redConfirm.set("originalissuetime", blueInvoiceDO.get("issuetime"));
        // 原发票类型 票种
        String originalInvoiceType = blueInvoiceDO.getString("invoicetype");
        redConfirm.set("originalinvoicetype", originalInvoiceType);
        // The ticket type is mapped through blueTypeToAllEType, while the original type is kept
        // unchanged in originalinvoicetype.
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));

        // 特殊标识
        String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(blueInvoiceDO.getString("specialtype"));
        redConfirm.set("specialtype", specialType);
        redConfirm.set("systemsource", blueInvoiceDO.getString("systemsource"));
        // 上传状态
        redConfirm.set("uploadstatus", "0");
        // 申请人
        redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        // 主体身份
        redConfirm.set("enteridentity", "0");
        // 红冲原因
        redConfirm.set("redreason", requestDTO.getRedReason());
        redConfirm.set("source", "4");
        // The status is looked up from the source just set, so source must be assigned first.
        redConfirm.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", redConfirm.getString("source")));
        redConfirm.set("enable", "1");
        redConfirm.set("creator", RequestContext.get().getUserId());
        redConfirm.set("account", requestDTO.getAccount());
        redConfirm.set("drawer", AllEleAuthHelper.getDrawerByAccount(taxNo, requestDTO.getAccount()));
        // The copied totals are negated, so an invoice amount of 100.00 becomes -100.00, and the
        // same happens for tax and total.
        redConfirm.set("invoiceamount", redConfirm.getBigDecimal("invoiceamount").negate());
        redConfirm.set("totaltax", redConfirm.getBigDecimal("totaltax").negate());
        redConfirm.set("totalamount", redConfirm.getBigDecimal("totalamount").negate());
        redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.REDCONFIRMBILL_APPLY.getCode());
    }


    /**
     * Reads only number, govuuid and confirmstatus. This is why the early return can use the
     * four-field load without reloading the bill.
     */
    private String createReturnJson(DynamicObject redConfirmBill) {
        JSONObject json = new JSONObject();
        json.put("number", redConfirmBill.getString("number"));
        json.put("govRedConfirmBillUuid", redConfirmBill.getString("govuuid"));
        json.put("confirmStatus", redConfirmBill.getString("confirmstatus"));
        return json.toJSONString();
    }
}
