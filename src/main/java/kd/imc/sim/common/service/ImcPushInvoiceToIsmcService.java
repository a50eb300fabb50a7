/*
 * Pushes an invoice to the tax control cloud through TaxControlCloud, then reads it back by
 * orderno in the same call so the cloud's file links and OFD status reach the local record.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.remote.TaxControlCloud;

/**
 * 发票推送税控云
 */
public class ImcPushInvoiceToIsmcService {

    /**
     * 推送发票到税控云，把税控云已有的 fileurl、snapshoturl、ofdstatus 写回发票，uploadismcstatus 置 "1"。
     * @param save true 时保存发票，false 时只改发票对象
     */
    public static void componentInvoicePushToISMCRequest(DynamicObject invoice, boolean save) {
        TaxControlCloud.push(invoice);
        DynamicObject ismcInvoice = TaxControlCloud.get(invoice.getString("orderno"));
        if (ismcInvoice != null) {
            for (String field : new String[]{"fileurl", "snapshoturl", "ofdstatus"}) {
                // Only non-null cloud values overwrite, so a field the cloud has not filled keeps
                // its local value.
                if (ismcInvoice.get(field) != null) {
                    invoice.set(field, ismcInvoice.get(field));
                }
            }
        }
        // The upload status is set even when no cloud record came back.
        invoice.set("uploadismcstatus", "1");
        if (save) {
            ImcSaveServiceHelper.save(invoice);
        }
    }
}
