package kd.imc.sim.common.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开票服务
 */
public class IssueInvoiceService {

    /**
     * 蓝票剩余可红冲：每行金额、税额、数量即其本身，表头 remainredamount、canredtaxamount 为各行之和。
     */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        BigDecimal remainAmount = BigDecimal.ZERO;
        BigDecimal remainTax = BigDecimal.ZERO;
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            item.set("itemremainredamount", item.getBigDecimal("amount"));
            item.set("itemremainredtax", item.getBigDecimal("tax"));
            item.set("itemremainrednum", item.getBigDecimal("num"));
            remainAmount = remainAmount.add(item.getBigDecimal("amount"));
            remainTax = remainTax.add(item.getBigDecimal("tax"));
        }
        invoice.set("remainredamount", remainAmount);
        invoice.set("canredtaxamount", remainTax);
    }
}
