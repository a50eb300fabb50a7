/*
 * Applies the result of an asynchronous issuing request to the local sim_vatinvoice record.
 * checkInvoiceIssue finds the invoice that is still in issuing status for the async record's
 * orderno, and the caller then passes it to handleFailed or handleLqptInvoiceSuccess. Both of
 * those set issuestatus and persist the invoice. On success, a negative-amount invoice also marks
 * the red confirmation bill whose number equals the invoice's infocode as issued, with the same
 * invoice number.
 */
package kd.imc.sim.async;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.InvoiceNoService;

/**
 * 乐企异步开票结果处理
 */
public class LqAsyncIssueHandlerImpl {

    /**
     * @return 异步开票记录订单号对应的开具中发票，否则 null
     */
    public DynamicObject checkInvoiceIssue(DynamicObject asyncInvoice) {
        // Because the filter requires issuing status, an invoice already set to success or failed
        // is not returned. A repeated async result then gets null instead of overwriting it.
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("orderno", "=", asyncInvoice.getString("orderno"))
                        .and("issuestatus", "=", IssueStatusEnum.issuing.getCode()).toArray());
    }

    /**
     * 开具失败：结果为响应描述，发票号码退回，保存。
     */
    public void handleFailed(DynamicObject invoice, InvoiceNoService invoiceNoService, LqptResponse lqptResponse) {
        invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
        invoice.set("result", lqptResponse.getDescription());
        // The seller tax number and invoice number go to the number service before the save. If
        // this call throws, the failed status and result set above are not persisted.
        invoiceNoService.invoiceFailed(invoice.getString("salertaxno"), invoice.getString("invoiceno"));
        ImcSaveServiceHelper.save(invoice);
    }

    /**
     * 开具成功：发票号码、开票时间取自异步记录；红票（invoiceamount < 0）时其 infocode 对应的红字确认单置为已开具。
     * 发票按 id 重新加载，因调用方可能只加载了部分字段。
     */
    public void handleLqptInvoiceSuccess(DynamicObject invoice, DynamicObject asyncInvoice) {
        invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
        String invoiceNo = asyncInvoice.getString("invoiceno");
        invoice.set("issuestatus", IssueStatusEnum.success.getCode());
        invoice.set("invoiceno", invoiceNo);
        // Both the number and the issue time come from the async record, not from the invoice.
        invoice.set("issuetime", asyncInvoice.getDate("issuetime"));
        if (invoice.getBigDecimal("invoiceamount").signum() < 0) {
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                    new QFilter("number", "=", invoice.getString("infocode")).toArray());
            // If no bill matches infocode, the bill update is skipped and the invoice is still
            // saved as issued.
            if (redConfirm != null) {
                redConfirm.set("issuestatus", IssueStatusEnum.success.getCode());
                redConfirm.set("invoiceno", invoiceNo);
                ImcSaveServiceHelper.save(redConfirm);
            }
        }
        // The red confirmation bill is saved before the invoice, so a failure in this save can
        // leave the bill marked issued while the invoice is not.
        ImcSaveServiceHelper.save(invoice);
    }
}
