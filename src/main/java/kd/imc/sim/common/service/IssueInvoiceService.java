/*
 * Works out how much of a blue invoice can still be reversed, by netting issued red invoices
 * against each blue line. Red lines are grouped by the blue line they point to, and the results
 * are written onto each line and summed into the header.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 开票服务
 */
public class IssueInvoiceService {

    /**
     * 蓝票（invoiceamount > 0）剩余可红冲：每行金额、税额、数量加上已开具红票（原发票代码、号码为该蓝票）
     * 中 originseq 等于该行 seq 的红票明细之和（红票为负数），表头 remainredamount、canredtaxamount
     * 为各行之和。非蓝票不处理。
     */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        // Zero and negative amounts both return immediately, so red invoices are left untouched.
        if (invoice.getBigDecimal("invoiceamount").signum() <= 0) {
            return;
        }
        // Only issued red invoices (negative amount) whose original code and number match this
        // blue invoice count. Red invoices still in progress or failed do not reduce the
        // remainder.
        DynamicObject[] redInvoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("originalinvoicecode", "=", invoice.getString("invoicecode"))
                        .and("originalinvoiceno", "=", invoice.getString("invoiceno"))
                        .and("issuestatus", "=", IssueStatusEnum.success.getCode())
                        .and("invoiceamount", "<", BigDecimal.ZERO).toArray());
        // 原行号 -> 红票明细金额、税额、数量之和
        Map<Long, BigDecimal[]> redSums = new HashMap<>();
        for (DynamicObject redInvoice : redInvoices) {
            for (DynamicObject redItem : redInvoice.getDynamicObjectCollection("items")) {
                // Red lines from several red invoices that share one originseq add into the same
                // three sums.
                BigDecimal[] sums = redSums.computeIfAbsent(redItem.getLong("originseq"),
                        k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                sums[0] = sums[0].add(redItem.getBigDecimal("amount"));
                sums[1] = sums[1].add(redItem.getBigDecimal("tax"));
                sums[2] = sums[2].add(redItem.getBigDecimal("num"));
            }
        }
        BigDecimal remainAmount = BigDecimal.ZERO;
        BigDecimal remainTax = BigDecimal.ZERO;
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            // A blue line with no red lines keeps its full amount, tax and quantity.
            BigDecimal[] sums = redSums.getOrDefault(item.getLong("seq"),
                    new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            // Worked example: blue line seq 1 has amount 100, tax 13, num 10. A red line with
            // originseq 1 has amount -30, tax -3.9, num -3. That gives remaining amount 70, tax
            // 9.1 and num 7, which then add into the header totals.
            BigDecimal amount = item.getBigDecimal("amount").add(sums[0]);
            BigDecimal tax = item.getBigDecimal("tax").add(sums[1]);
            item.set("itemremainredamount", amount);
            item.set("itemremainredtax", tax);
            item.set("itemremainrednum", item.getBigDecimal("num").add(sums[2]));
            remainAmount = remainAmount.add(amount);
            remainTax = remainTax.add(tax);
        }
        invoice.set("remainredamount", remainAmount);
        invoice.set("canredtaxamount", remainTax);
    }
}
