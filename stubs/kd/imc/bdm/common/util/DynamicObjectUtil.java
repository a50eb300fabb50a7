package kd.imc.bdm.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.host.DataStore;

/** Stand-in for module kd.imc.bdm: copying values between objects. */
public class DynamicObjectUtil {

    public static void copyDynamicObject(DynamicObject src, DynamicObject dst) {
        copyDynamicObject(src, dst, false);
    }

    public static void copyDynamicObject(DynamicObject src, DynamicObject dst, boolean withEntries) {
        copyDynamicObject(src, dst, withEntries, false, true);
    }

    /**
     * Copies the values of the properties both objects have (all the source holds when the target
     * has no schema), never the id. withEntries: entry rows too, as new target rows.
     * skipEmpty: null or blank source values are not copied. overwrite: false keeps target values
     * that are not blank.
     */
    public static void copyDynamicObject(DynamicObject src, DynamicObject dst, boolean withEntries,
                                         boolean skipEmpty, boolean overwrite) {
        boolean typed = DataStore.schema(dst.getEntityName()) != null;
        Set<String> dstNames = dst.getPropertyNames();
        for (String name : src.getPropertyNames()) {
            if ("id".equals(name) || typed && !dstNames.contains(name)) {
                continue;
            }
            Object value = src.get(name);
            if (value instanceof DynamicObjectCollection) {
                if (withEntries) {
                    DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        copyDynamicObject(row, rows.addNew(), true, skipEmpty, overwrite);
                    }
                }
            } else if (!(skipEmpty && StringUtils.isBlank(value)) && (overwrite || StringUtils.isBlank(dst.get(name)))) {
                dst.set(name, value);
            }
        }
    }
}
