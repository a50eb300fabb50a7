/*
 * Calls OpenApiPlugin through SimTestBase.api with the vehicle query and checks how
 * businessSystemCode selects the data codec. ERP1 uses AES keyed by its invsm_app_access_config
 * row, XKQJ uses Base64, and IMAC_QR takes raw JSON; EAS is unknown and OLD1 disabled. Successful
 * calls are written to bdm_api_log, and the single log row left after one success and several
 * failures shows the failures were not logged.
 */
package kd.imc.sim.formplugin.openapi;

import static org.junit.Assert.*;

import java.util.Base64;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.AesUtil;
import kd.imc.sim.SimTestBase;

public class OpenApiPluginTest extends SimTestBase {
    /**
     * CAR uses single quotes and unquoted keys, which the plugin accepts, as the successful calls
     * show.
     */
    static final String VQ = "VEHICLE_INFO_QUERY", CAR = "{chassisNo:'LSVAM4187C2184847',taxNo:'91310000MA1SIM001A'}";

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    static void fails(String msg, ApiResult r) {
        assertFalse(r.getSuccess());
        assertTrue(r.getMessage(), r.getMessage().startsWith(msg));
    }

    @Test
    public void aesSystemQueryIsDecryptedRoutedEncryptedAndLogged() throws Exception {
        DynamicObject erp = row("invsm_app_access_config", 1);
        // Mode 0 of AesUtil.getData produces the request body, and mode 1 reads the encrypted
        // reply.
        ApiResult r = api(VQ, "ERP1", AesUtil.getData(erp, 0, CAR));
        assertTrue(r.getSuccess());
        assertTrue(AesUtil.getData(erp, 1, (String) r.getData()).contains("示例牌SL7180"));
        DynamicObject log = QueryServiceHelper.queryOne("bdm_api_log", "", null);
        assertEquals(VQ, log.getString("interfacecode"));
        assertEquals("openApi", log.getString("type"));
        assertTrue(log.getString("request").contains("LSVAM4187C2184847"));
        assertTrue(log.getString("response").contains("示例牌SL7180"));
    }

    @Test
    public void checksAndSystems() throws Exception {
        // Only the message prefix is compared, so the plugin may append detail after it.
        fails("接口参数interfaceCode", api(null, "IMAC_QR", CAR));
        fails("接口参数businessSystemCode", api(VQ, "", CAR));
        fails("接口参数data", api(VQ, "IMAC_QR", null));
        ApiResult r = api(VQ, "XKQJ", b64(CAR));
        assertTrue(new String(Base64.getDecoder().decode((String) r.getData()), "UTF-8").contains("示例牌SL7180"));
        String bad = "数据解密失败";
        // "@@" fails decoding for both systems, and Base64 sent to ERP1 fails because ERP1 expects
        // AES, so data is decoded before the system and interface checks.
        fails(bad, api(VQ, "XKQJ", "@@"));
        fails(bad, api("EAS_CALLBACK_CONFIG_INIT", "EAS", "@@"));
        fails(bad, api(VQ, "ERP1", b64(CAR)));
        fails("未知业务系统编码EAS", api(VQ, "EAS", b64(CAR)));
        fails("业务系统OLD1未启用", api(VQ, "OLD1", b64(CAR)));
        // Only the XKQJ success above reached the log.
        assertEquals(1, QueryServiceHelper.query("bdm_api_log", "", null).size());
    }

    @Test
    public void routingAndErrors() {
        fails("不支持的接口[FOO]", api("FOO", "IMAC_QR", CAR));
        fails("不支持的接口[EAS_CALLBACK_CONFIG_INIT]", api("EAS_CALLBACK_CONFIG_INIT", "EAS", b64(CAR)));
        // Truncated JSON passes decoding for IMAC_QR but fails conversion.
        fails("接收的数据转换异常:", api(VQ, "IMAC_QR", "{chassisNo:"));
    }
}
