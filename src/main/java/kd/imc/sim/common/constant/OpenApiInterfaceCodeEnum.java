/*
 * Maps each OpenAPI interface code to the fully qualified name of its implementing class, stored
 * as a string. getInterfaceByCode scans the constants one by one and returns null for an unknown
 * code, so callers must check the result before calling getImpl.
 */
package kd.imc.sim.common.constant;

// OpenAPI 接口编码及其实现类
public enum OpenApiInterfaceCodeEnum {

    REDCONFIRMBILL_APPLY("REDCONFIRMBILL_APPLY", "kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillApplyServiceImpl"),
    REDCONFIRMBILL_REVOKE("REDCONFIRMBILL_REVOKE", "kd.imc.sim.formplugin.openapi.service.impl.redconfirm.RedConfirmBillRevokeServiceImpl"),
    VEHICLE_INFO_QUERY("VEHICLE_INFO_QUERY", "kd.imc.sim.formplugin.openapi.service.impl.vehicle.VehicleInfoQueryServiceImpl"),
    // 实现不在本程序中
    EAS_CALLBACK_CONFIG_INIT("EAS_CALLBACK_CONFIG_INIT", "");

    private final String code;
    private final String impl;

    OpenApiInterfaceCodeEnum(String code, String impl) {
        this.code = code;
        this.impl = impl;
    }

    public String getCode() {
        return code;
    }

    public String getImpl() {
        return impl;
    }

    /**
     * The match is exact and case-sensitive. A null code matches nothing and yields null.
     */
    public static OpenApiInterfaceCodeEnum getInterfaceByCode(String code) {
        for (OpenApiInterfaceCodeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
