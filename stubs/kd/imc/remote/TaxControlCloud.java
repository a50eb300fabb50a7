package kd.imc.remote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for the remote tax-control cloud: invoices by order number in its table ismc_invoice. */
public class TaxControlCloud {
    private static final String TABLE = "ismc_invoice";

    /** Stores or updates the invoice's row; files already made are kept. Nothing is stored for a blank order number. */
    public static void push(DynamicObject invoice) {
        String orderNo = invoice.getString("orderno");
        if (StringUtils.isBlank(orderNo)) {
            return;
        }
        DynamicObject row = get(orderNo);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(TABLE);
            row.set("orderno", orderNo);
        }
        for (String field : new String[]{"invoicecode", "invoiceno", "skm", "checkcode"}) {
            row.set(field, invoice.get(field));
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Makes the order's files; false when it holds no row. */
    public static boolean makeFiles(String orderNo) {
        DynamicObject row = get(orderNo);
        if (row == null) {
            return false;
        }
        row.set("fileurl", "ismc/" + orderNo + ".ofd");
        row.set("snapshoturl", "ismc/" + orderNo + ".jpg");
        row.set("ofdstatus", "1");
        SaveServiceHelper.save(new DynamicObject[]{row});
        return true;
    }

    /** The row of the order, or null. */
    public static DynamicObject get(String orderNo) {
        return StringUtils.isBlank(orderNo) ? null
                : BusinessDataServiceHelper.loadSingle(TABLE, "", new QFilter("orderno", "=", orderNo).toArray());
    }
}
