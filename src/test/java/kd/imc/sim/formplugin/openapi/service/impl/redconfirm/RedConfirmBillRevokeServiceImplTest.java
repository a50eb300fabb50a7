/*
 * Calls the red confirmation bill revoke service with a bill number, enteridentity, tax number,
 * qrlx and account. It checks the error code and the confirmstatus of local bill 2003 and of row
 * 72 in alle_redconfirm. A successful revoke moves both to 07, while the refusals shown leave the
 * local bill at 02. A row 72 already at 07 blocks the revoke, and at status 04 the buyer's tax
 * number, not the seller's, may revoke.
 */
package kd.imc.sim.formplugin.openapi.service.impl.redconfirm;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.SimTestBase;

public class RedConfirmBillRevokeServiceImplTest extends SimTestBase {
    static final String N = "26310000000000000033", S = "91310000MA1SIM001A";

    static ApiResult rv(String no, String ent, String tax, String qrlx, String acc) {
        return api("REDCONFIRMBILL_REVOKE", "IMAC_QR", String.format(
                "{number:'%s',enteridentity:'%s',taxNo:'%s',qrlx:'%s',account:'%s'}", no, ent, tax, qrlx, acc));
    }

    static void is(String code, ApiResult r) {
        assertEquals(r.getMessage(), code, r.getErrorCode());
    }

    static String status(String entity, long id) {
        return row(entity, id).getString("confirmstatus");
    }

    static void set(String entity, long id, String... kv) {
        DynamicObject o = row(entity, id);
        for (int i = 0; i < kv.length; i += 2) {
            o.set(kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    @Test
    public void sellerRevokesThenStatusRefused() {
        assertEquals("撤销成功", rv(N, "0", S, "C", "13800000001").getData());
        assertEquals("07", status("sim_red_confirm_bill", 2003));
        assertEquals("07", status("alle_redconfirm", 72));
        // Repeating the revoke once the bill is at 07 gets 2009.
        is("2009", rv(N, "0", S, "c", ""));
    }

    @Test
    public void refusals() {
        // Each call breaks one input: a blank number, enteridentity 2, an empty tax number, qrlx
        // D, enteridentity 1 with the seller's tax number, an unknown tax number, a wrong account,
        // and the buyer's tax number. None of these calls changes the bill.
        is("2009", rv(" ", "0", S, "C", ""));
        is("2010", rv(N, "2", S, "C", ""));
        is("2011", rv(N, "0", "", "C", ""));
        is("2009", rv(N, "0", S, "D", ""));
        is("2009", rv(N, "1", S, "C", ""));
        is("2012", rv(N, "0", "91310000MA1OTHER0X", "C", ""));
        is("2007", rv(N, "0", S, "C", "13800000002"));
        is("2014", rv(N, "0", "91310000MA1BUY002B", "C", ""));
        assertEquals("02", status("sim_red_confirm_bill", 2003));
    }

    @Test
    public void platformRefusalKeepsStatus() {
        set("alle_redconfirm", 72, "confirmstatus", "07");
        // Only row 72 is at 07, yet the call is refused with 2013 and the local bill keeps 02.
        ApiResult r = rv(N, "0", S, "C", "");
        is("2013", r);
        assertTrue(r.getMessage().contains("不可撤销"));
        assertEquals("02", status("sim_red_confirm_bill", 2003));
    }

    @Test
    public void directConnectStatus04FlipsRoles() {
        String lq = "91440000MA1LQP003C";
        set("sim_red_confirm_bill", 2003, "buyertaxno", lq, "confirmstatus", "04");
        set("alle_redconfirm", 72, "confirmstatus", "04");
        // At status 04, with buyer 91440000MA1LQP003C, the seller's tax number is refused and the
        // buyer's tax number revokes the bill.
        is("2009", rv(N, "0", S, "C", ""));
        assertTrue(rv(N, "0", lq, "C", "").getSuccess());
        assertEquals("07", status("sim_red_confirm_bill", 2003));
    }
}
