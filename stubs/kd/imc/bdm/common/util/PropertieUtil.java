package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.host.DataStore;

/** Stand-in for module kd.imc.bdm: field lists from the entity schema. */
public class PropertieUtil {

    /** The entity's header fields. */
    public static List<String> addFieldKey(String entity) {
        List<String> keys = new ArrayList<>();
        walk(keys, "", DataStore.schema(entity), false);
        return keys;
    }

    public static String getAllPropertiesSplitByComma(String entity) {
        return getAllPropertiesSplitByComma(entity, false);
    }

    /** "id,a,b", with entries also "items.x". */
    public static String getAllPropertiesSplitByComma(String entity, boolean withEntries) {
        List<String> keys = new ArrayList<>();
        keys.add("id");
        walk(keys, "", DataStore.schema(entity), withEntries);
        return String.join(",", keys);
    }

    @SuppressWarnings("unchecked")
    private static void walk(List<String> keys, String prefix, Map<String, Object> type, boolean withEntries) {
        if (type != null) {
            for (Map.Entry<String, Object> field : type.entrySet()) {
                if (!(field.getValue() instanceof Map)) {
                    keys.add(prefix + field.getKey());
                } else if (withEntries) {
                    walk(keys, prefix + field.getKey() + ".", (Map<String, Object>) field.getValue(), true);
                }
            }
        }
    }
}
