/*
 * Builds the query that finds a blue invoice by number. The code is added to the filter only when
 * one is supplied, so a lookup by number alone also works.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

public class InvoiceQFilterUtil {

    // 按发票号码查询蓝票（invoiceamount > 0），发票代码非空时一并过滤
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo).and("invoiceamount", ">", BigDecimal.ZERO);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }
}
