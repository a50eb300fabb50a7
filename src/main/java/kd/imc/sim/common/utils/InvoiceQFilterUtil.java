package kd.imc.sim.common.utils;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

public class InvoiceQFilterUtil {

    // 按发票号码查询，发票代码非空时一并过滤
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }
}
