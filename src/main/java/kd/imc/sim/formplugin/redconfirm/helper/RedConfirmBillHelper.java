/*
 * Builds, uploads and queries red confirmation bills. formatRedConfirm turns a blue invoice into a
 * new, unsaved sim_red_confirm_bill that reverses the invoice in full by negating the header
 * totals and each item's quantity and amounts. submit serializes the HEAD_FIELDS and ITEM_FIELDS
 * of such a bill to JSON and posts it through AllEleServiceHelper under the buyer or seller tax
 * number. On success it writes the returned number, govuuid and confirm status back to the bill
 * and saves it. queryRedConfirmListByLq posts a list query and throws on any non-success code;
 * both posts add a request_path key taken from AllEleInterfaceTypeEnum.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.vo.openapi.ResponseVo;

public class RedConfirmBillHelper {

    // 上传时随单据报送的字段
    private static final String[] HEAD_FIELDS = {"orderno", "salertaxno", "buyertaxno", "enteridentity", "invoicetype", "specialtype",
            "redreason", "originalinvoicecode", "originalinvoiceno", "invoiceamount", "totaltax", "totalamount", "account"};
    /**
     * Only these item keys reach the upload, so fields set locally by formatRedConfirm, such as
     * originalinvoiceitemid and taxamount, are not sent.
     */
    private static final String[] ITEM_FIELDS = {"seq", "originseq", "goodsname", "num", "amount", "tax", "taxrate"};

    // 由蓝票生成全额红冲的红字确认单（明细全部取负）
    public static DynamicObject formatRedConfirm(String number, String orderNo, String redReason, DynamicObject blue, String account) {
        // The copy runs first, so every set call below overrides whatever the copy put in that
        // field, and fields not set here keep the blue invoice's values.
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObjectUtil.copyDynamicObject(blue, red);
        red.set("number", number);
        red.set("orderno", orderNo);
        // All three organisation fields take the blue invoice's orgid.
        for (String field : new String[]{"org", "useorg", "createorg"}) {
            red.set(field, blue.get("orgid"));
        }
        red.set("ctrlstrategy", "7");
        red.set("issuestatus", IssueStatusEnum.none.getCode());
        red.set("issuetime", null);
        // The original number, code and issue time link the red bill to the blue invoice, while
        // invoiceno is blanked and issuetime cleared because no red invoice has been issued yet.
        red.set("originalinvoiceno", blue.get("invoiceno"));
        red.set("originalinvoicecode", blue.get("invoicecode"));
        red.set("invoiceno", "");
        red.set("originalissuetime", blue.get("issuetime"));
        String originalInvoiceType = blue.getString("invoicetype");
        red.set("originalinvoicetype", originalInvoiceType);
        // The blue invoice type is kept in originalinvoicetype, and the bill's own type is mapped
        // through blueTypeToAllEType.
        red.set("invoicetype", InvoiceType.blueTypeToAllEType(originalInvoiceType));
        red.set("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeBySpecialType(blue.getString("specialtype")));
        red.set("systemsource", blue.getString("systemsource"));
        red.set("uploadstatus", "0");
        red.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        red.set("enteridentity", "0");
        red.set("redreason", redReason);
        red.set("source", "4");
        red.set("status", BillHelper.getBillStatusByTableName("sim_red_confirm_bill", "4"));
        red.set("enable", "1");
        red.set("creator", RequestContext.get().getUserId());
        red.set("account", account);
        red.set("drawer", AllEleAuthHelper.getDrawerByAccount(blue.getString("salertaxno"), account));
        // Full reversal of the header: a blue invoice with invoiceamount 100, totaltax 13 and
        // totalamount 113 gives -100, -13 and -113.
        for (String field : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            red.set(field, blue.getBigDecimal(field).negate());
        }
        DynamicObjectCollection redItems = red.getDynamicObjectCollection("items");
        // Each blue item yields one red item; originseq keeps the blue seq and
        // originalinvoiceitemid the blue item's primary key, so every red line can be matched back
        // to its blue line.
        for (DynamicObject blueItem : blue.getDynamicObjectCollection("items")) {
            DynamicObject redItem = redItems.addNew();
            DynamicObjectUtil.copyDynamicObject(blueItem, redItem);
            redItem.set("originseq", blueItem.getLong("seq"));
            redItem.set("originalinvoiceitemid", blueItem.getPkValue());
            // For example, num 1, amount 100, tax 13 and taxamount 113 become -1, -100, -13 and
            // -113.
            for (String field : new String[]{"num", "amount", "tax", "taxamount"}) {
                redItem.set(field, blueItem.getBigDecimal(field).negate());
            }
        }
        // The bill is returned unsaved; submit or the caller must persist it.
        return red;
    }

    // 上传红字确认单并回写，成功返回 null，否则返回失败结果
    public static ApiResult submit(DynamicObject redConfirm) {
        // 购方录入或收购票以购方税号上传
        String taxNo = "1".equals(redConfirm.getString("enteridentity")) || "E12".equals(redConfirm.getString("specialtype"))
                ? redConfirm.getString("buyertaxno") : redConfirm.getString("salertaxno");
        // Header values go in unconverted under the HEAD_FIELDS keys, and the items are nested
        // under items in collection order.
        JSONObject bill = toJson(redConfirm, HEAD_FIELDS);
        JSONArray items = new JSONArray();
        for (DynamicObject item : redConfirm.getDynamicObjectCollection("items")) {
            items.add(toJson(item, ITEM_FIELDS));
        }
        bill.put("items", items);
        JSONObject request = new JSONObject();
        request.put("bill", bill);
        request.put("request_path", AllEleInterfaceTypeEnum.RED_CONFIRM_UPLOAD.getRequestPath());
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
        // On failure the bill is left unchanged and unsaved, and the service description becomes
        // the failure message.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), response.getDescription());
        }
        // The service-assigned number replaces the local one set by formatRedConfirm, and
        // uploadstatus moves from 0 to 1 before the save.
        JSONObject data = response.getData();
        redConfirm.set("number", data.getString("number"));
        redConfirm.set("govuuid", data.getString("govuuid"));
        redConfirm.set("confirmstatus", data.getString("confirmstatus"));
        redConfirm.set("uploadstatus", "1");
        ImcSaveServiceHelper.save(redConfirm);
        return null;
    }

    // 乐企查询红字确认单列表
    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        // The request bean is converted to a JSONObject so that request_path can be added; the tax
        // number for routing comes from getNsrsbh.
        JSONObject json = (JSONObject) JSON.toJSON(request);
        json.put("request_path", AllEleInterfaceTypeEnum.RED_CONFIRM_QUERY.getRequestPath());
        AllEleResponseDTO<RedConfirmDownloadHeadResponse> response =
                AllEleServiceHelper.doPost(request.getNsrsbh(), json, RedConfirmDownloadHeadResponse.class);
        // Unlike submit, a failed query throws KDBizException carrying the service description
        // instead of returning a result.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            throw new KDBizException(response.getDescription());
        }
        return response.getData();
    }

    /**
     * Puts each listed field under its own name with the value from get, without conversion.
     */
    private static JSONObject toJson(DynamicObject obj, String[] fields) {
        JSONObject json = new JSONObject();
        for (String field : fields) {
            json.put(field, obj.get(field));
        }
        return json;
    }
}
