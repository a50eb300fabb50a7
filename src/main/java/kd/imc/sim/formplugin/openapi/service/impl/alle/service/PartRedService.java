/*
 * Turns the requested line items of a partial reversal into negative-amount lines on a red
 * confirmation bill. Each item is matched to its blue-invoice line by original seq, copied from
 * that line, and then given the requested amount, tax and quantity. The bill's header totals are
 * rebuilt from the lines added in the call.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.redconfirm.RedConfirmApplyRequestDTO;

// 部分红冲
public class PartRedService {

    // 按传入明细生成红字确认单明细（金额为负），并由明细汇总表头金额
    public void buildRedConfirmItem(DynamicObject blueInvoice, List<RedConfirmApplyRequestDTO.Item> details, String redReason, DynamicObject redConfirm) {
        DynamicObjectCollection redItems = redConfirm.getDynamicObjectCollection("items");
        // redReason must be in stored form: it is compared with the stored code "04", not the API
        // value "4".
        boolean discount = RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason);
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (RedConfirmApplyRequestDTO.Item detail : details) {
            DynamicObject blueItem = getBlueItem(blueInvoice, detail.getOriginalSeq());
            DynamicObject redItem = redItems.addNew();
            // Every field is copied from the blue line first, so only the values set below differ
            // from it.
            DynamicObjectUtil.copyDynamicObject(blueItem, redItem);
            // redItems.size() already counts the row just added. If the bill already had 2 lines,
            // the first new line gets seq 3.
            redItem.set("seq", redItems.size());
            redItem.set("originseq", blueItem.getLong("seq"));
            redItem.set("originalinvoiceitemid", blueItem.getPkValue());
            // The sign is normalised so either sign in the request gives a negative line. For
            // example, amount 30 and tax 3.9 give -30, -3.9 and a taxamount of -33.9.
            BigDecimal amount = detail.getAmount().abs().negate();
            BigDecimal tax = detail.getTax() == null ? BigDecimal.ZERO : detail.getTax().abs().negate();
            redItem.set("amount", amount);
            redItem.set("tax", tax);
            redItem.set("taxamount", amount.add(tax));
            if (discount) {
                // 销售折让：单价、数量置 0
                redItem.set("num", BigDecimal.ZERO);
                redItem.set("unitprice", BigDecimal.ZERO);
                redItem.set("taxunitprice", BigDecimal.ZERO);
            } else if (detail.getNum() != null) {
                redItem.set("num", detail.getNum().abs().negate());
            } else {
                // 未传数量时按金额/单价计算
                BigDecimal price = blueItem.getBigDecimal("unitprice");
                // For example, amount -30 with unit price 10 gives num -3.00000000. A null or zero
                // price gives 0 instead of dividing by zero.
                redItem.set("num", MathUtils.isNullOrZero(price) ? BigDecimal.ZERO : UnitPriceHelper.calcPriceOrNum(amount, price));
            }
            totalAmount = totalAmount.add(amount);
            totalTax = totalTax.add(tax);
        }
        // The header totals are overwritten with sums over only the lines added in this call.
        redConfirm.set("invoiceamount", totalAmount);
        redConfirm.set("totaltax", totalTax);
        redConfirm.set("totalamount", totalAmount.add(totalTax));
    }

    private DynamicObject getBlueItem(DynamicObject blueInvoice, Long seq) {
        for (DynamicObject item : blueInvoice.getDynamicObjectCollection("items")) {
            // The null check runs before seq is unboxed for the == comparison. If several blue
            // lines share a seq, the first one wins.
            if (seq != null && item.getLong("seq") == seq) {
                return item;
            }
        }
        // Throwing stops the loop, but red lines added for earlier items stay in the bill's
        // collection.
        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                String.format(ResManager.loadKDString("原蓝票不存在行号为%s的明细", "PartRedService_0", "imc-sim-webapi"), seq));
    }
}
