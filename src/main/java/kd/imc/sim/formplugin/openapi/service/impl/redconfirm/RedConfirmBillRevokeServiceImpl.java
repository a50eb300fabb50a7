/*
 * Handles an open-API request to revoke a red confirmation bill. It parses the JSON payload into a
 * request DTO and checks the bill number, the entry side ("0" or "1"), the tax number and the
 * business type "C". It then loads the bill by number and entry side and requires the request's
 * tax number to match the bill's seller or buyer. The bill must be in status "02" or "03", except
 * that a channel tax number with status "04" uses swapped entry-side codes.
 * redConfirmBillDetermine decides whether the caller's side may revoke, and redConfirmBillGoRevoke
 * runs the revoke and saves the bill.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmRevokeRequestDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.op.RedConfirmBillRevokeOp;

/**
 * 红字确认单撤销信息类
 */

public class RedConfirmBillRevokeServiceImpl  implements OpenApiService {

    private static final Log log = LogFactory.getLog(RedConfirmBillRevokeServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // The guard skips building the formatted string, which holds the whole payload, when info
        // logging is off.
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]撤销红字确认单传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        // The null check below also covers a payload that parses to nothing.
        RedConfirmRevokeRequestDTO invoiceDto = JSONObject.parseObject(requestVo.getData(), RedConfirmRevokeRequestDTO.class);

        //1.校验红字确认单号
        if (invoiceDto == null || StringUtils.isBlank(invoiceDto.getNumber())) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(), ResManager.loadKDString("红字确认单号不能为空", "RedConfirmBillRevokeServiceImpl_0", "imc-sim-webapi"));
        }
        //2.校验录入方、纳税人识别号
        if (!StringUtils.equals(invoiceDto.getEnteridentity(), "0") && !StringUtils.equals(invoiceDto.getEnteridentity(), "1")) {
            // A null or any other value fails both equals checks, so only exactly "0" or "1" gets
            // through.
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_ENTERIDENTITY_ERROR.getCode(), ResManager.loadKDString("红字确认单录入方错误", "RedConfirmBillRevokeServiceImpl_1", "imc-sim-webapi"));
        }
        // The tax number is required because it is later compared with the bill's seller and buyer
        // tax numbers.
        if (StringUtils.isBlank(invoiceDto.getTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), ResManager.loadKDString("税号传入不合法", "RedConfirmBillRevokeServiceImpl_2", "imc-sim-webapi"));
        }
        //3.业务类型判断
        if (StringUtils.isBlank(invoiceDto.getQrlx()) || !StringUtils.equalsIgnoreCase(invoiceDto.getQrlx(), "C")) {
            // A null or blank value also fails equalsIgnoreCase, so only "C" or "c" passes.
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(), ResManager.loadKDString("业务类型传入不合法", "RedConfirmBillRevokeServiceImpl_3", "imc-sim-webapi"));
        }
        //4.按单号和录入方查询红字确认单，并校验税号是否匹配
        DynamicObject redConfirmBill = redConfirmBillQuery(invoiceDto);
        // Null means no bill has both this number and this entry side.
        if (redConfirmBill == null) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(), ResManager.loadKDString("未找到符合条件的红字确认单", "RedConfirmBillRevokeServiceImpl_6", "imc-sim-webapi"));
        }
        // The match ignores case, and either side is enough, so a buyer can pass this step as well
        // as a seller.
        if (!StringUtils.equalsIgnoreCase(redConfirmBill.getString("salertaxno"), invoiceDto.getTaxNo()) && !StringUtils.equalsIgnoreCase(redConfirmBill.getString("buyertaxno"), invoiceDto.getTaxNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.NOT_FIND_INV_BY_SELLER_TAX_NO.getCode(), ResManager.loadKDString("税号与红字确认单不匹配", "RedConfirmBillRevokeServiceImpl_4", "imc-sim-webapi"));
        }
        //5.特定渠道且确认单状态为04时，按相反的录入方判断是否可撤销
        if (EnterpriseHelper.isLqptChannel(invoiceDto.getTaxNo()) && StringUtils.equals(redConfirmBill.getString("confirmstatus"), "04")) {
            return redConfirmBillDetermine(redConfirmBill, invoiceDto, "1", "0");
        }
        //6.判断红字确认单据状态，是否可撤销
        if (!StringUtils.equals(redConfirmBill.getString("confirmstatus"), "02") && !StringUtils.equals(redConfirmBill.getString("confirmstatus"), "03")) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_EMPTY_ERROR.getCode(), ResManager.loadKDString("该红字确认单状态不符合撤销条件，不允许撤销", "RedConfirmBillRevokeServiceImpl_5", "imc-sim-webapi"));
        }
        //7.校验开票账号，再按购销方判断撤销权限
        String account = invoiceDto.getAccount();
        String taxNo = invoiceDto.getTaxNo();
        // The account is optional and is checked against the tax number only when supplied. A
        // non-blank message means it is rejected.
        if (StringUtils.isNotBlank(account)) {
            String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
            if (StringUtils.isNotBlank(msg)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
            }
        }
        // On the normal rule, the seller must have entered the bill as "0" and the buyer as "1".
        return redConfirmBillDetermine(redConfirmBill, invoiceDto, "0", "1");
    }

    /**
     * First loads only the id of the bill that matches the number and entry side, then reloads the
     * full object by its primary key. Returns null when nothing matches.
     */
    public static DynamicObject redConfirmBillQuery(RedConfirmRevokeRequestDTO invoiceDto) {
        QFilter filter = new QFilter("number", "=", invoiceDto.getNumber());
        filter.and("enteridentity", "=", invoiceDto.getEnteridentity());
        DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id", new QFilter[]{filter});
        if (redConfirmBill != null) {
            redConfirmBill = BusinessDataServiceHelper.loadSingle(redConfirmBill.getPkValue(), "sim_red_confirm_bill");
        }
        return redConfirmBill;
    }

    /**
     * The status is read before the revoke operation because that operation changes the bill in
     * place. If the status is the same afterwards, the revoke failed, and the bill's failreason is
     * returned without saving. The account is passed as received and may be blank.
     */
    public ApiResult redConfirmBillGoRevoke(DynamicObject redConfirmBill, String account) {
        String confirmStatus = redConfirmBill.getString("confirmstatus");
        RedConfirmBillRevokeOp.redConfirmBillRevokeMethod(redConfirmBill, account);
        if (StringUtils.equals(redConfirmBill.getString("confirmstatus"), confirmStatus)) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_REVOKE_FAIL.getCode(), redConfirmBill.getString("failreason"));
        }
        ImcSaveServiceHelper.save(redConfirmBill);
        return ResponseVo.success(ResManager.loadKDString("撤销成功", "RedConfirmBillRevokeServiceImpl_7", "imc-sim-webapi"));
    }

    /**
     * The seller branch is tried first. When one tax number is both seller and buyer, the buyer
     * branch is still reached if the entry side matches only buyerIdentity.
     */
    public ApiResult redConfirmBillDetermine(DynamicObject redConfirmBill, RedConfirmRevokeRequestDTO invoiceDto, String sellerIdentity, String buyerIdentity) {
        if (StringUtils.equalsIgnoreCase(redConfirmBill.getString("salertaxno"), invoiceDto.getTaxNo()) && StringUtils.equals(invoiceDto.getEnteridentity(), sellerIdentity)) {
            return redConfirmBillGoRevoke(redConfirmBill, invoiceDto.getAccount());
        } else if (StringUtils.equalsIgnoreCase(redConfirmBill.getString("buyertaxno"), invoiceDto.getTaxNo()) && StringUtils.equals(invoiceDto.getEnteridentity(), buyerIdentity)) {
            return redConfirmBillGoRevoke(redConfirmBill, invoiceDto.getAccount());
        } else {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_REVOKE_RULE_ERROR.getCode(), ResManager.loadKDString("无撤销红字确认单权限，请联系对方撤销", "RedConfirmBillRevokeServiceImpl_8", "imc-sim-webapi"));
        }
    }
}
