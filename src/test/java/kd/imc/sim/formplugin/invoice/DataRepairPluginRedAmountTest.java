/*
 * Checks the repair form's red-invoice business types. Type 3 recomputes remaining red amounts
 * over a period, 10 rebuilds red confirmation bill items from match bills, 11 repairs failed red
 * invoices, 12 applies red confirmation bill usage, and repairinvoiceremainamount repairs one
 * invoice. Blue invoice 1001 is the reference: remain asserts its remainredamount and
 * canredtaxamount and its first item's remaining amount, tax and quantity. Each test can then show
 * whether a repair moved those figures or left them alone.
 */
package kd.imc.sim.formplugin.invoice;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.sim.SimTestBase;

public class DataRepairPluginRedAmountTest extends SimTestBase {
    /**
     * RC is the message prefix for a bill number; appending "10" gives the bill
     * 26310000000000000010 used in the NO values.
     */
    private static final String N = System.lineSeparator(), RC = "红字确认单编号263100000000000000", NO = "redconfirmbillno", B = "businesstype";

    private static String note(Object... kv) {
        return String.join("|", notifications(form(kv)));
    }

    private static void save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    private static DynamicObject item(String entity, long id) {
        return row(entity, id).getDynamicObjectCollection("items").get(0);
    }

    /**
     * Field names pair with v by index with tolerance 1e-9; names beyond v's length are ignored.
     */
    private static void is(DynamicObject o, String fields, double... v) {
        String[] f = fields.split(",");
        for (int i = 0; i < v.length; i++) {
            assertEquals(f[i], v[i], o.getBigDecimal(f[i]).doubleValue(), 1e-9);
        }
    }

    /**
     * The item values are given in the order remaining amount, remaining tax, remaining quantity.
     */
    private static void remain(double a, double t, double... v) {
        is(row("sim_vatinvoice", 1001), "remainredamount,canredtaxamount", a, t);
        is(item("sim_vatinvoice", 1001), "itemremainredamount,itemremainredtax,itemremainrednum", v);
    }

    @Test
    public void periodRemainAmount() {
        form(B, "12");
        // Baseline after type 12: header 250 and 32.5, first item 50, 6.5 and 0.5.
        remain(250, 32.5, 50, 6.5, 0.5);
        // In the period: red invoice 1007, and a copy of 1001 that a second red invoice flushes whole.
        DynamicObject blue = row("sim_vatinvoice", 1001), red = row("sim_vatinvoice", 1007);
        red.set("buyertype", "1");
        save(red);
        // Id 0 makes the save insert a new row, and the id assigned to it is read back later
        // through blue.getLong.
        blue.set("id", 0L);
        blue.set("invoiceno", "26312000000000000008");
        blue.set("invoicestatus", "3");
        save(blue);
        red.set("id", 0L);
        red.set("originalinvoiceno", "26312000000000000008");
        // The red copy gets one negated line for each blue item, with originseq tying each line to
        // the copy's seq.
        DynamicObjectCollection items = red.getDynamicObjectCollection("items");
        items.clear();
        for (DynamicObject blueItem : blue.getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            item.set("originseq", blueItem.getLong("seq"));
            for (String f : new String[]{"amount", "tax", "num"}) {
                item.set(f, blueItem.getBigDecimal(f).negate());
            }
        }
        save(red);
        assertEquals("success: 修复成功", note(B, "3", "starttime", DateUtils.handleDate("2026-12-01"),
                "endtime", DateUtils.handleDate("2026-12-03"), "invoicetype", "10", "buyertype", "1"));
        // The period repair raises 1001 by 20 on amount and 2.6 on tax, for example 250 to 270 and
        // 32.5 to 35.1, while the copy and both red invoices end at zero remaining.
        remain(270, 35.1, 70, 9.1, 0.7);
        is(row("sim_vatinvoice", blue.getLong("id")), "remainredamount,canredtaxamount", 0, 0);
        is(row("sim_vatinvoice", blue.getLong("id")).getDynamicObjectCollection("items").get(1), "itemremainredamount", 0);
        is(row("sim_vatinvoice", 1007), "remainredamount", 0);
        is(row("sim_vatinvoice", red.getLong("id")), "remainredamount", 0);
    }

    @Test
    public void rebuildRedConfirm() {
        assertEquals("tip: 红字确认单编号必填。", note(B, "10"));
        assertEquals("tip: 红字确认单不存在。", note(B, "10", NO, "1"));
        // One request reports both bills in a single tip joined by N: bill 10 is rebuilt, and bill
        // 12 is reported as not a match push.
        assertEquals("tip: " + RC + "10修复成功。" + N + RC + "12非匹配推送。",
                note(B, "10", NO, "26310000000000000010,26310000000000000012"));
        // The rebuilt line links to blue item 1101 with originseq 1 and negated amount -100,
        // taxamount -113 and num -1.
        is(item("sim_red_confirm_bill", 2001), "id,originseq,originalinvoiceitemid,taxratecodeid,rowtype,amount,taxamount,num", 2101, 1, 1101, 501, 0, -100, -113, -1);
        // A second run on a bill that already has items reports that instead of rebuilding.
        assertEquals("tip: " + RC + "10存在明细。", note(B, "10", NO, "26310000000000000010"));
    }

    @Test
    public void rebuildRecomputesOrZeroes() {
        DynamicObject bill = row("sim_match_bill", 4001), line = bill.getDynamicObjectCollection("sim_original_bill_item")
                .get(0).getDynamicObjectCollection("subentryentity").get(0);
        // With quantity 2 and amount 30 on the match line, the rebuild gives amount -30 and num
        // -0.3, which is -30 over the unit price 100.
        line.set("oriitemnum", 2);
        line.set("oriitemamount", 30);
        save(bill);
        String[] kv = {B, "10", NO, "26310000000000000010"};
        form((Object[]) kv);
        String f = "num,unitprice,taxunitprice,amount";
        is(item("sim_red_confirm_bill", 2001), f, -0.3, 100, 143.33333333, -30);

        DynamicObject rc = row("sim_red_confirm_bill", 2001);
        rc.getDynamicObjectCollection("items").clear();
        // With reason 04 and cleared items, the rebuild zeroes quantity and both prices while
        // amount stays -30.
        rc.set("redreason", "04");
        save(rc);
        form((Object[]) kv);
        is(item("sim_red_confirm_bill", 2001), f, 0, 0, 0, -30);
    }

    @Test
    public void failedRedInvoices() {
        for (String c : new String[]{"33", "77"}) {
            // Two copies of red invoice 1006 with info codes ending 33 and 77 give the later run
            // without a bill number two failing candidates.
            DynamicObject inv = row("sim_vatinvoice", 1006);
            inv.set("id", 0L);
            inv.set("infocode", "263100000000000000" + c);
            save(inv);
        }
        // Bill 88 is repaired: 1006 becomes issued with its number and time, and the number is
        // marked used in bdm_invoice_no.
        assertEquals("tip: " + RC + "88修复成功，发票号码:26312000000000000188。", note(B, "11", NO, "26310000000000000088"));
        DynamicObject inv = row("sim_vatinvoice", 1006);
        assertEquals("2 26312000000000000188 2026-12-03 11:00:00",
                inv.getString("issuestatus") + " " + inv.getString("invoiceno") + " " + inv.getString("issuetime"));
        assertTrue(QueryServiceHelper.exists("bdm_invoice_no", new QFilter("invoiceno", "=", "26312000000000000188")
                .and("status", "=", "used").toArray()));
        assertEquals("tip: " + RC + "33修复失败，红字确认单未开具" + N + RC + "77修复失败，未查询到数据。", note(B, "11"));
        // A failreason filter that matches nothing gives the no-data tip.
        assertEquals("tip: 未查询到要修复的待开数据。", note(B, "11", "failreason", "x"));
    }

    @Test
    public void redConfirmUsage() {
        DynamicObject rc = row("sim_red_confirm_bill", 2002), config = row("bdm_config", 31);
        // One is the message with its single '1' replaced, so none reads zero bills; the count
        // stays zero until config 31's value is set to 1.
        rc.set("source", "10");
        save(rc);
        String one = "success: 修复成功1张红字确认单的原蓝票已开信息", none = one.replace('1', '0');
        assertEquals(none, note(B, "12"));
        config.set("value", "1");
        save(config);
        assertEquals(one, note(B, "12"));
        // The usage repair sets originalinvoiceitemid and writes a callback log but leaves 1001's
        // figures at baseline, and a rerun counts zero bills.
        remain(250, 32.5, 50, 6.5, 0.5);
        is(item("sim_red_confirm_bill", 2002), "originalinvoiceitemid", 1101);
        assertTrue(QueryServiceHelper.exists("invsm_botp_callback_log", new QFilter("invoiceno", "=", 2002L).toArray()));
        assertEquals(none, note(B, "12"));
        remain(250, 32.5, 50, 6.5, 0.5);
    }

    @Test
    public void repairInvoiceRemainAmount() {
        String t = "repairinvoiceremainamount";
        // Neither call yields a notification, while an empty code with number ...01 succeeds and
        // raises 1001 to the period-repair figures.
        assertEquals("", note(B, t) + note(B, t, "invoiceno", "26312000000000000007"));
        assertEquals("success: success", note(B, t, "invoicecode", "", "invoiceno", "26312000000000000001"));
        remain(270, 35.1, 70, 9.1, 0.7);
    }
}
