/*
 * Revokes an uploaded red confirmation bill through the all-electronic service. It picks the tax
 * number with the same rule as RedConfirmBillHelper.submit, then posts the bill number, tax number
 * and account. It records either the returned confirm status or the failure description on the
 * in-memory bill.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;

// 红字确认单撤销
public class RedConfirmBillRevokeOp {

    // 成功时更新确认状态，失败时写失败原因且不改状态；不保存
    public static void redConfirmBillRevokeMethod(DynamicObject bill, String account) {
        // The buyer tax number is used when the buyer entered the bill (enteridentity 1) or the
        // special type is E12; otherwise the seller's is used.
        String taxNo = "1".equals(bill.getString("enteridentity")) || "E12".equals(bill.getString("specialtype"))
                ? bill.getString("buyertaxno") : bill.getString("salertaxno");
        // taxNo is sent both inside the body and as the routing argument of doPost.
        JSONObject request = new JSONObject();
        request.put("number", bill.getString("number"));
        request.put("taxNo", taxNo);
        request.put("account", account);
        request.put("request_path", AllEleInterfaceTypeEnum.RED_CONFIRM_REVOKE.getRequestPath());
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
        // On success failreason is not cleared, and on failure confirmstatus is not touched.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrcode())) {
            bill.set("confirmstatus", response.getData().getString("confirmstatus"));
        } else {
            bill.set("failreason", response.getDescription());
        }
    }
}
