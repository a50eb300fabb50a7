package kd.imc.bdm.lqpt.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for module kd.imc.bdm: direct-connect invoice numbers (table bdm_invoice_no). */
public class InvoiceNoService {

    public void invoiceSuccess(String taxNo, String invoiceNo) {
        mark(taxNo, invoiceNo, "used");
    }

    /** Hands the number back. */
    public void invoiceFailed(String taxNo, String invoiceNo) {
        mark(taxNo, invoiceNo, "free");
    }

    private static void mark(String taxNo, String invoiceNo, String status) {
        if (StringUtils.isBlank(invoiceNo)) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bdm_invoice_no", "id",
                new QFilter("taxno", "=", taxNo).and("invoiceno", "=", invoiceNo).toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("bdm_invoice_no");
            row.set("taxno", taxNo);
            row.set("invoiceno", invoiceNo);
        }
        row.set("status", status);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
