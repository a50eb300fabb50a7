package kd.imc.bdm.common.enums;

/** Stand-in for module kd.imc.bdm: config keys (key of table bdm_config). */
public enum CacheKeyEnum {
    ALL_REDCONFIRM("all_redconfirm");

    private final String key;

    CacheKeyEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
