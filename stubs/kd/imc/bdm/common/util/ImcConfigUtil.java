package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/** Stand-in for module kd.imc.bdm: config values (table bdm_config). */
public class ImcConfigUtil {

    /** The value of the key, null when not set. */
    public static String getValue(CacheKeyEnum key) {
        DynamicObject row = QueryServiceHelper.queryOne("bdm_config", "value", new QFilter("key", "=", key.getKey()).toArray());
        return row == null ? null : row.getString("value");
    }
}
