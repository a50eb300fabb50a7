/*
 * Drives the red confirmation bill apply service through the base class's api helper with JSON
 * bodies, then checks the returned code, message and data and the rows left in
 * sim_red_confirm_bill and alle_redconfirm. Each case builds a request from the invoice number and
 * serial number fragments. Some cases first edit stored rows with set, so that a later call meets
 * a changed invoice or bill. The cases cover a whole-invoice red, line-level reds and their amount
 * limits, a serial number that already names a bill, which account is accepted, and refusals of
 * malformed requests.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.SimTestBase;

public class RedConfirmBillApplyServiceImplTest extends SimTestBase {
    private static final String NO = "'invoiceNo':'26312000000000000001'";
    /**
     * O is the serial number and SN is its JSON fragment with a leading comma, so SN can follow NO
     * directly. bill(O) finds the bill made from that request because the serial number is stored
     * as orderno.
     */
    private static final String O = "REDAPPLY000000000001", SN = ",'serialNo':'" + O + "'";

    /**
     * Wraps the comma-joined fragments in braces to form the request body for the
     * REDCONFIRMBILL_APPLY service.
     */
    private static ApiResult apply(String data) {
        return api("REDCONFIRMBILL_APPLY", "IMAC_QR", "{" + data + "}");
    }

    private static DynamicObject bill(String orderNo) {
        return BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "", new QFilter("orderno", "=", orderNo).toArray());
    }

    /**
     * kv alternates field name and value. An odd count throws ArrayIndexOutOfBoundsException,
     * because the last name has no value.
     */
    private static void set(String entity, long id, Object... kv) {
        DynamicObject o = row(entity, id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    /**
     * Passes only if the error code matches exactly and the message contains msg. The full message
     * is the assertion text, so a failure shows what came back.
     */
    private static void refused(String code, String msg, String data) {
        ApiResult r = apply(data);
        assertEquals(code, r.getErrorCode());
        assertTrue(r.getMessage(), r.getMessage().contains(msg));
    }

    @Test
    public void fullRed() {
        // No invoiceDetail is sent, so the whole invoice goes into the bill: every original line,
        // with negated amounts totalling -300.00.
        ApiResult r = apply(NO + SN + ",'redReason':'1','remark':'r'");
        assertTrue(r.getMessage(), r.getSuccess());
        DynamicObject b = bill(O);
        assertEquals("{\"number\":\"" + b.getString("number") + "\",\"govRedConfirmBillUuid\":\"" + b.getString("govuuid") + "\",\"confirmStatus\":\"02\"}", r.getData());
        // redReason '1' in the request is expected back as redreason 02, and with no account sent
        // the bill gets 13800000001. setScale(2) makes the amount print as -300.00 even if it was
        // stored as -300.
        assertEquals("02 1 02 r 13800000001 张三 -300.00", b.getString("confirmstatus") + " "
                + b.getString("uploadstatus") + " " + b.getString("redreason") + " " + b.getString("remark") + " "
                + b.getString("account") + " " + b.getString("drawer") + " " + b.getBigDecimal("invoiceamount").setScale(2));
        DynamicObjectCollection items = b.getDynamicObjectCollection("items");
        DynamicObject it = items.get(1);
        assertEquals("2 -200 2 1102", items.size() + " " + it.getBigDecimal("amount").intValue() + " " + it.getLong("originseq") + " " + it.getLong("originalinvoiceitemid"));
    }

    @Test
    public void partRedAndLimits() {
        // The %s slots are the last digit of the serial number, the red reason and the
        // invoiceDetail lines. Digit 1 gives REDAPPLY000000000001, which is O.
        String d = NO + ",'serialNo':'REDAPPLY00000000000%s','redReason':'%s','invoiceDetail':[%s]";
        assertTrue(apply(String.format(d, 1, 1, "{'originalSeq':2,'amount':100,'tax':13}")).getSuccess());
        DynamicObject b = bill(O);
        DynamicObject it = b.getDynamicObjectCollection("items").get(0);
        assertEquals("1 -100 -113 2 1102 1", b.getDynamicObjectCollection("items").size() + " " + b.getBigDecimal("invoiceamount").intValue() + " " + b.getBigDecimal("totalamount").intValue()
                + " " + it.getLong("originseq") + " " + it.getLong("originalinvoiceitemid") + " " + b.getString("uploadstatus"));
        // 100 + 201 = 301, above the 300.00 that the refusal quotes. The last case of this test
        // reuses this request.
        String over = "{'originalSeq':1,'amount':100},{'originalSeq':2,'amount':201}";
        refused("20019", ":300.00", String.format(d, 2, 1, over));
        // Counts the upload rows first, so the next refusal can be shown to add none.
        int uploaded = DataStore.rows("alle_redconfirm").size();
        // Though the net amount is 250 - 200 = 50, this request is still refused with 20019.
        refused("20019", ":300.00", String.format(d, 6, 1, "{'originalSeq':1,'amount':250,'tax':32.5},{'originalSeq':2,'amount':-200,'tax':-26}"));
        // A refused apply leaves neither a bill under serial 6 nor a new alle_redconfirm row.
        assertTrue(bill("REDAPPLY000000000006") == null && DataStore.rows("alle_redconfirm").size() == uploaded);
        // Red reason 2 naming only part of the invoice is refused with 2008. The next call, naming
        // both lines at their full 100 and 200, succeeds.
        refused("2008", "不能部分红冲", String.format(d, 3, 2, "{'originalSeq':2,'amount':100}"));
        assertTrue(apply(String.format(d, 4, 2, "{'originalSeq':1,'amount':100},{'originalSeq':2,'amount':200}")).getSuccess());
        set("sim_vatinvoice", 1001, "remainredamount", 0);
        // With the invoice's remainredamount set to 0 just before, the same 301 request now gets
        // 20025 instead of 20019. So the check on what is left to red runs before the amount
        // limit.
        refused("20025", "无可红冲", String.format(d, 5, 1, over));
    }

    @Test
    public void appliedOrderNumber() {
        // Serial REDORDER000000000033 already names stored bill 2003, so a successful apply
        // returns that bill rather than a new one.
        String d = NO + ",'serialNo':'REDORDER000000000033','remark':'re','account':'%s'";
        // While bill 2003 is at status 02, an account other than 13800000001 is refused with 2007.
        refused("2007", "13800000002不是", String.format(d, "13800000002"));
        ApiResult r = apply(String.format(d, "13800000001"));
        // The response carries the existing bill's number ending in 0033, its stored uuid and
        // status 02. The remark and account from this request are written onto that bill.
        assertTrue(((String) r.getData()).contains("0033\",\"govRedConfirmBillUuid\":\"0a1b2c3d4e5f60718293a4b5c6d7e8f9\",\"confirmStatus\":\"02"));
        DynamicObject b = row("sim_red_confirm_bill", 2003);
        assertEquals("re 13800000001", b.getString("remark") + " " + b.getString("account"));
        set("sim_red_confirm_bill", 2003, "confirmstatus", "07");
        // Once bill 2003 is at status 07, the previously refused account 13800000002 no longer
        // blocks the call, and the data reports 07.
        assertTrue(((String) apply(String.format(d, "13800000002")).getData()).contains("\"07\""));
        set("sim_red_confirm_bill", 2002, "orderno", "REDORDER000000000033");
        // Bill 2002 is given the same order number, so two bills match. The call, which sends the
        // key orderNo instead of serialNo, gets 2006 with that number in the message.
        refused("2006", "REDORDER000000000033", NO + ",'orderNo':'REDORDER000000000033'");
    }

    @Test
    public void accountByChannel() {
        // By default, account 13800000002 is refused for this invoice.
        refused("2007", "13800000002不是", NO + SN + ",'account':'13800000002'");
        set("sim_vatinvoice", 1001, "specialtype", "E12", "buyertaxno", "91440000MA1LQP003C");
        // After the invoice is set to specialtype E12 with buyer 91440000MA1LQP003C, the same
        // account is accepted and stored on the bill.
        assertTrue(apply(NO + SN + ",'account':'13800000002'").getSuccess());
        assertEquals("13800000002", bill(O).getString("account"));
        set("sim_vatinvoice", 1001, "salertaxno", "91310000MA1BUY002B", "buyertaxno", "91310000MA1SIM001A");
        assertTrue(apply(NO + ",'serialNo':'REDAPPLY000000000002','redReason':'1','account':'13800000001','invoiceDetail':[{'originalSeq':2,'amount':100}]").getSuccess());
        assertEquals("张三", bill("REDAPPLY000000000002").getString("drawer"));
    }

    @Test
    public void refusals() {
        // Each call breaks one rule and keeps the rest valid: a blank invoice number, 19 digits
        // instead of 20, a two-digit red reason, a missing serial, a serial containing '!', and a
        // 201-character remark against a 200 limit.
        refused("2004", "号码不能", "'invoiceNo':' '" + SN);
        refused("2004", "长度应为20", "'invoiceNo':'2631200000000000000'" + SN);
        refused("2004", "原因", NO + SN + ",'redReason':'01'");
        refused("2004", "流水号不能", NO);
        refused("2004", "20位", NO + ",'serialNo':'REDAPPLY00000000000!'");
        // new String(new char[201]) holds 201 NUL characters, and replace turns them into 201 x's.
        refused("2005", "200", NO + SN + ",'remark':'" + new String(new char[201]).replace('\0', 'x') + "'");
        refused("2004", "已在发票", NO + ",'serialNo':'BLUE2026120100000001'");
        refused("2008", "蓝票不存在", "'invoiceNo':'26312000000000000999'" + SN);
        // Traveler and vehicle/vessel lists are both refused with 9999. The traveler message has
        // the serial number directly before 旅客.
        refused("9999", O + "旅客", NO + SN + ",'travelerList':[{'traveler':'a','idNo':'1','departure':'b'}]");
        refused("9999", "车船", NO + SN + ",'vehicheVesselShipList':[{'insuranceNo':'a','taxPeriod':'1','licensePlate':'b'}]");
    }
}
