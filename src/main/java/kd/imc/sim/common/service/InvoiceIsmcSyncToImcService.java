/*
 * Pulls tax-control-cloud data for a batch of orders and copies it onto the local invoices that
 * share each orderno. Orders with no cloud record or no local invoice are skipped, and the rest
 * are saved together at the end.
 */
package kd.imc.sim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.remote.TaxControlCloud;

/**
 * 税控云发票数据同步回发票
 */
public class InvoiceIsmcSyncToImcService {
    /**
     * Only these fields are copied; every other invoice field keeps its local value.
     */
    private static final String[] FIELDS = {"skm", "checkcode", "fileurl", "snapshoturl", "ofdstatus"};

    /**
     * 按每个订单的 orderno 取税控云数据，写回同订单号的发票并保存。
     */
    public static void executeSyncIsmcInvoice(List<JSONObject> orders, Integer second) {
        List<DynamicObject> invoices = new ArrayList<>(orders.size());
        for (JSONObject order : orders) {
            String orderNo = order.getString("orderno");
            DynamicObject ismcInvoice = TaxControlCloud.get(orderNo);
            // The cloud is queried before the local load, so orders unknown to the cloud never
            // trigger a database read.
            if (ismcInvoice == null) {
                continue;
            }
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    new QFilter("orderno", "=", orderNo).toArray());
            if (invoice == null) {
                continue;
            }
            for (String field : FIELDS) {
                // A null cloud value leaves the local field unchanged.
                if (ismcInvoice.get(field) != null) {
                    invoice.set(field, ismcInvoice.get(field));
                }
            }
            invoices.add(invoice);
        }
        // All updated invoices go to one save call. Nothing is saved when every order was skipped.
        if (!invoices.isEmpty()) {
            ImcSaveServiceHelper.save(invoices);
        }
    }
}
