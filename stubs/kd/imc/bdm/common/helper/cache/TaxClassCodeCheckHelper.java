package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for module kd.imc.bdm: tax class codes (table bdm_tax_class_code). */
public class TaxClassCodeCheckHelper {

    /** The id of the tax class code with that number, 0 when none. */
    public static Long geTaxCode(String goodsCode) {
        DynamicObject row = QueryServiceHelper.queryOne("bdm_tax_class_code", "id", new QFilter("number", "=", goodsCode).toArray());
        return row == null ? 0L : row.getLong("id");
    }
}
