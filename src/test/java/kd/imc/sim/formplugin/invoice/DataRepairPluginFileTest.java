/*
 * Checks the data repair form's file-related business types against sample invoices 1002 and 1003,
 * numbered 00000001 and 00000002 under code 031001900111. Type 0 remakes the PDF, type 1 remakes
 * files, type 2 repairs by period, and types 4 and 5 write OFD and JPG URLs into bigtext. Each
 * test asserts the joined notifications and the business type recorded in sim_repair_invoice for
 * the invoice. It also asserts the ofd status the TaxControlCloud stub reports for the invoice's
 * serial number.
 */
package kd.imc.sim.formplugin.invoice;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.remote.TaxControlCloud;
import kd.imc.sim.SimTestBase;

public class DataRepairPluginFileTest extends SimTestBase {
    /**
     * B is the business type key, C the shared invoice code, and OK and FAIL are the expected
     * message prefixes; N is the separator used between bigtext lines.
     */
    private static final String B = "businesstype", C = "031001900111", OK = "success: 数据修复成功，请稍后查看发票文件的生成情况",
            FAIL = "error: 数据修复失败：", N = System.lineSeparator();

    private static String note(Object... kv) {
        return String.join("|", notifications(form(kv)));
    }

    /**
     * nos may hold several comma-separated numbers; the form is returned so a test can read both
     * the model and the notifications.
     */
    private static DataRepairPlugin f(String type, String nos) {
        return form(B, type, "invoicecode", C, "invoiceno", nos);
    }

    private static String n(String type, String nos) {
        return String.join("|", notifications(f(type, nos)));
    }

    /**
     * Returns null when no repair record exists for that invoice pk, which is how a test shows
     * that a failed repair registered nothing.
     */
    private static String type(long invoicePk) {
        DynamicObject r = QueryServiceHelper.queryOne("sim_repair_invoice", "", new QFilter("invoicepk", "=", invoicePk).toArray());
        return r == null ? null : r.getString(B);
    }

    /**
     * The stub key is the prefix plus the short number, for example "2" gives
     * REPAIR00000000000002.
     */
    private static String ofd(String no) {
        return TaxControlCloud.get("REPAIR0000000000000" + no).getString("ofdstatus");
    }

    @Test
    public void pdfRemade() {
        // Number 00000002 belongs to row 1003 and 00000001 to row 1002, as the type and ofd calls
        // pair them.
        assertEquals(OK, n("0", "00000002"));
        assertEquals("0", type(1003));
        assertEquals("1", ofd("2"));
        DynamicObject inv = row("sim_vatinvoice", 1002);
        // With issuesource 3, invoice 1002 becomes ineligible; the failure leaves no repair record
        // and ofd status 0.
        inv.set("issuesource", "3");
        SaveServiceHelper.save(new DynamicObject[]{inv});
        assertEquals(FAIL + "税控盘或则金税盘开具的发票才可以进行此类型的修复", n("0", "00000001"));
        assertNull(type(1002));
        assertEquals("0", ofd("1"));
        inv = row("sim_vatinvoice", 1003);
        // A blank orderno leaves 1003 without a serial number, and the ismc_invoice row count
        // taken before and after shows nothing was pushed.
        inv.set("orderno", "");
        SaveServiceHelper.save(new DynamicObject[]{inv});
        int rows = QueryServiceHelper.query("ismc_invoice", "", null).size();
        assertEquals(FAIL + "税控云无流水号的发票", n("0", "00000002"));
        assertEquals(rows, QueryServiceHelper.query("ismc_invoice", "", null).size());
    }

    @Test
    public void filesRemade() {
        assertEquals(OK, n("1", "00000001"));
        assertEquals("1", type(1002));
        assertEquals("1", ofd("1"));
        // Type 1 on 00000002 fails with the serial number in the message, yet a type 1 record for
        // 1003 still exists afterwards.
        assertEquals(FAIL + "税控云无流水号REPAIR00000000000002的发票", n("1", "00000002"));
        assertEquals("1", type(1003));
    }

    @Test
    public void period() {
        // p[7] and p[9] hold the starttime and endtime values, so they are replaced below to widen
        // the window to the whole of November.
        Object[] p = {B, "2", "invoicetype", "007", "buyertype", "1",
                "starttime", DateUtils.handleDate("2026-11-10 09:30:00"), "endtime", DateUtils.handleDate("2026-11-12 14:00:00")};
        assertEquals("success: 数据修复总数：1,成功：1,失败：0", note(p));
        assertNull(type(1003));
        p[7] = DateUtils.handleDate("2026-11-01");
        p[9] = DateUtils.handleDate("2026-12-01");
        assertEquals("success: 数据修复总数：0,成功：0,失败：0", note(p));
        assertEquals("1", type(1003));
    }

    @Test
    public void fileUrls() {
        // One unknown number fails the whole request, and 1003's uploadismcstatus stays empty.
        assertEquals("error: 发票号码[\"00000009\"]没有找到发票", n("4", "00000002,00000009"));
        assertEquals("", row("sim_vatinvoice", 1003).getString("uploadismcstatus"));
        // Remaking files first gives both invoices files, so types 4 and 5 have URLs to list.
        f("1", "00000001");
        f("0", "00000002");
        // 1003 is pushed, 1002 (uploaded) synced
        DataRepairPlugin f = f("4", "00000002,00000001");
        assertTrue(((String) f.getModel().getValue("bigtext")).startsWith("ismc/REPAIR00000000000002.ofd" + N));
        assertEquals("error: 版式文件没有生成的：[\"00000001\",\"00000002\"]", notifications(f).get(0));
        assertEquals("ismc/REPAIR00000000000001.ofd", row("sim_vatinvoice", 1002).getString("fileurl"));
        // Duplicates and order are kept: 00000001 listed twice yields two lines, each ending with
        // N.
        f = f("5", "00000001,00000002,00000001");
        String u = "ismc/REPAIR0000000000000";
        assertEquals(u + "1.jpg" + N + u + "2.jpg" + N + u + "1.jpg" + N, f.getModel().getValue("bigtext"));
        assertEquals("error: 版式文件没有生成的：[]", notifications(f).get(0));
    }

    @Test
    public void missingFieldsAndCleanup() {
        assertEquals("error: 请选择业务类型", note());
        assertEquals("error: 开始时间必填", note(B, "2"));
        assertNotNull(row("sim_repair_invoice", 4401));
        assertEquals(FAIL + "发票代码、发票号码必填", note(B, "1", "invoiceno", "00000001"));
        assertNull(row("sim_repair_invoice", 4401));
        f("1", "00000001");
        assertEquals(FAIL + "系统里没有找到对应的发票", n("0", "00000009"));
        assertEquals("1", type(1002));
    }
}
