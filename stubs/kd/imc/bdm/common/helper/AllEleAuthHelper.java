package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for module kd.imc.bdm: issuing accounts from table bdm_account. */
public class AllEleAuthHelper {

    /** "" when the account is an issuing account of the tax number, else the reason. */
    public static String checkIssueAccount(String taxNo, String account) {
        DynamicObject row = find(taxNo, account);
        return row != null && row.getBoolean("issue") ? "" : String.format("账号%s不是税号%s的开票账号", account, taxNo);
    }

    public static String getDrawerByAccount(String taxNo, String account) {
        DynamicObject row = find(taxNo, account);
        return row == null || row.getString("drawer") == null ? "" : row.getString("drawer");
    }

    /** The default account (or any when isDefault is false), "" when none. */
    public static String getEleAccount(String taxNo, boolean isDefault) {
        for (DynamicObject row : QueryServiceHelper.query("bdm_account", "account,isdefault",
                new QFilter("taxno", "=", taxNo).toArray())) {
            if (!isDefault || row.getBoolean("isdefault")) {
                return row.getString("account");
            }
        }
        return "";
    }

    private static DynamicObject find(String taxNo, String account) {
        return QueryServiceHelper.queryOne("bdm_account", "drawer,issue",
                new QFilter("taxno", "=", taxNo).and("account", "=", account).toArray());
    }
}
