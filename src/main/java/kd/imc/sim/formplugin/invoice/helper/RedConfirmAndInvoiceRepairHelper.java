/*
 * Recomputes and stores the remaining reversible amounts of one blue invoice, for correcting
 * invoices whose stored figures no longer match their issued red invoices.
 */
package kd.imc.sim.formplugin.invoice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 红字确认单及发票数据修复
 */
public class RedConfirmAndInvoiceRepairHelper {

    /**
     * 重算蓝票剩余可红冲并保存，计算见 IssueInvoiceService.setBlueInvoiceRemainRedAmount。
     */
    public void repairInvoiceRemainAmount(long id) {
        // The full invoice is loaded by id so its items are present for the recalculation.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(id, "sim_vatinvoice");
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
        // The invoice is saved even when it is not blue and the calculation left it unchanged.
        ImcSaveServiceHelper.save(invoice);
    }
}
