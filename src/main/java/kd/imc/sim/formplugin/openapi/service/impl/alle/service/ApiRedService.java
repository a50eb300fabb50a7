/*
 * Static checks on the line items of a red confirmation application. One validates each line and
 * reports the first bad row; the other totals the absolute line amounts to compare with the red
 * confirmation bill.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.redconfirm.RedConfirmApplyRequestDTO;

public class ApiRedService {

    // 校验红冲明细，通过或无明细时返回空串，否则返回指明行号的错误信息
    public static String dealCheckInvoiceDetailMethod(String orderNo, List<RedConfirmApplyRequestDTO.Item> details, String specialType) {
        if (details == null) {
            return "";
        }
        // The index is reported 1-based, so a bad third item yields row 3 in the message.
        for (int i = 0; i < details.size(); i++) {
            RedConfirmApplyRequestDTO.Item item = details.get(i);
            // Zero is rejected along with null, because a zero line would reverse nothing.
            if (item.getOriginalSeq() == null || MathUtils.isNullOrZero(item.getAmount())) {
                return String.format(ResManager.loadKDString("流水号%1$s第%2$s行明细的原蓝票行号或金额为空", "ApiRedService_0", "imc-sim-webapi"), orderNo, i + 1);
            }
        }
        return "";
    }

    // 明细金额绝对值合计，与红字确认单明细（均为 -abs(金额)）一致
    public static BigDecimal checkRedItems(List<RedConfirmApplyRequestDTO.Item> details) {
        BigDecimal total = BigDecimal.ZERO;
        for (RedConfirmApplyRequestDTO.Item item : details) {
            // Items with null amounts are skipped. For example, amounts -30 and 20 total 50.
            if (item.getAmount() != null) {
                total = total.add(item.getAmount().abs());
            }
        }
        return total;
    }
}
