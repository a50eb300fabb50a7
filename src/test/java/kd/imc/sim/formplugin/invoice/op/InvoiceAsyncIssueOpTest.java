/*
 * Runs the async-issue success and fail operation plugins on sim_async_issue_invoice rows 3001 and
 * 3002 and checks what they write back. Those rows pair with invoices 1004 and 1005 as invoice id
 * plus 1997, for example 1004 + 1997 = 3001. The static op helper mimics the operation pipeline:
 * it loads the rows, calls onPreparePropertys, then calls beginOperationTransaction with them.
 * InvoiceFileRecreateOpTest reuses the helper.
 */
package kd.imc.sim.formplugin.invoice.op;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.SimTestBase;

public class InvoiceAsyncIssueOpTest extends SimTestBase {
    static final String A = "sim_async_issue_invoice";

    /**
     * Rows are loaded in the order the ids are given and passed together to a single transaction
     * call.
     */
    static void op(AbstractOperationServicePlugIn op, String entity, long... ids) {
        DynamicObject[] rows = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            rows[i] = row(entity, ids[i]);
        }
        op.onPreparePropertys(new PreparePropertysEventArgs());
        op.beginOperationTransaction(new BeginOperationTransactionArgs(rows));
    }

    @Test
    public void success() {
        DynamicObject red = row("sim_vatinvoice", 1005);
        // Making 1005 a red invoice with an info code lets the success op reach a red confirmation
        // bill: 2003 is checked as issued with its invoice number, while 2001 stays 0.
        red.set("invoiceamount", -60);
        red.set("infocode", "26310000000000000033");
        SaveServiceHelper.save(new DynamicObject[]{red});
        op(new InvoiceAsyncIssueSuccessOp(), A, 3001, 3002);
        for (long id : new long[]{1004, 1005}) {
            DynamicObject inv = row("sim_vatinvoice", id);
            DynamicObject rec = row(A, id + 1997);
            assertEquals("2", inv.getString("issuestatus"));
            assertEquals(rec.getString("invoiceno"), inv.getString("invoiceno"));
            assertEquals(rec.getDate("issuetime"), inv.getDate("issuetime"));
        }
        DynamicObject bill = row("sim_red_confirm_bill", 2003);
        assertEquals("2", bill.getString("issuestatus"));
        assertEquals("26442000000000000102", bill.getString("invoiceno"));
        assertEquals("0", row("sim_red_confirm_bill", 2001).getString("issuestatus"));
        // no longer issuing: skipped
        op(new InvoiceAsyncIssueFailOp(), A, 3001);
        assertEquals("2", row("sim_vatinvoice", 1004).getString("issuestatus"));
    }

    @Test
    public void fail() {
        // Failure sets status 3 and the result text on both invoices and frees invoice number row
        // 41.
        op(new InvoiceAsyncIssueFailOp(), A, 3001, 3002);
        for (long id : new long[]{1004, 1005}) {
            DynamicObject inv = row("sim_vatinvoice", id);
            assertEquals("3", inv.getString("issuestatus"));
            assertEquals("强制失败", inv.getString("result"));
        }
        assertEquals("free", row("bdm_invoice_no", 41).getString("status"));
        // A record that has already failed is not issued by a later success run, so 1005 stays at
        // 3.
        op(new InvoiceAsyncIssueSuccessOp(), A, 3002);
        assertEquals("3", row("sim_vatinvoice", 1005).getString("issuestatus"));
    }
}
