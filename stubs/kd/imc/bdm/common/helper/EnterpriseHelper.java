package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for module kd.imc.bdm: enterprises (table bdm_enterprise). */
public class EnterpriseHelper {

    public static boolean isLqptChannel(String taxNo) {
        DynamicObject row = QueryServiceHelper.queryOne("bdm_enterprise", "lqpt", new QFilter("taxno", "=", taxNo).toArray());
        return row != null && row.getBoolean("lqpt");
    }
}
