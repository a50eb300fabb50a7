/*
 * Calls the vehicle information query service with a chassis number, tax number, account and
 * invoice type, and checks the error code and the exact message. The cases cover a vehicle that is
 * found, account handling when no account or a wrong one is sent, and refusals of bad input.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import static org.junit.Assert.*;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.SimTestBase;

public class VehicleInfoQueryServiceImplTest extends SimTestBase {
    static final String S = "91310000MA1SIM001A";

    static ApiResult q(String no, String tax, String acc, String type) {
        return api("VEHICLE_INFO_QUERY", "IMAC_QR", String.format(
                "{chassisNo:'%s',taxNo:'%s',account:'%s',invoiceType:'%s'}", no, tax, acc, type));
    }

    static void is(String code, String msg, ApiResult r) {
        assertEquals(code, r.getErrorCode());
        assertEquals(msg, r.getMessage());
    }

    @Test
    public void queryByChassisNo() {
        ApiResult r = q("LGBH52E09KY123456", S, "13800000001", "12");
        assertTrue(r.getSuccess());
        assertTrue(r.getData().toString().contains("\"brandModel\":\"示例牌HC1041\""));
    }

    @Test
    public void accounts() {
        // An empty account is accepted. The store is then changed so that first the login flag and
        // then the default-account flag no longer hold.
        assertTrue(q("LGBH52E09KY123456", S, "", "").getSuccess());
        is("2007", "账号13800000002不是税号" + S + "的开票账号", q("LGBH52E09KY123456", S, "13800000002", ""));
        save("alle_login", 51, "loggedin");
        is("2001", "开票账号未登录", q("LGBH52E09KY123456", S, "", ""));
        // Login is still off here, yet 2019 comes back, so the default-account check runs before
        // the login check.
        save("bdm_account", 21, "isdefault");
        is("2019", "未设置默认开票账号", q("LGBH52E09KY123456", S, "", ""));
    }

    /**
     * Sets the named boolean field of the row to false and saves the row.
     */
    static void save(String entity, long id, String flag) {
        DynamicObject o = row(entity, id);
        o.set(flag, false);
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    @Test
    public void refusals() {
        is("2020", "查询失败：未查到车架号X1的车辆", q("X1", S, "", ""));
        is("2015", "车架号不能为空", q("", S, "", ""));
        is("2016", "车架号不能超过30位", q("1234567890123456789012345678901", S, "", ""));
        // X1 is unknown, yet an empty tax number or type 10 is reported instead of 2020, so these
        // checks run before the vehicle lookup.
        is("2017", "税号不能为空", q("X1", "", "", ""));
        is("2018", "票种不支持", q("X1", S, "", "10"));
    }
}
