package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the platform's database: one in-memory table per entity, loaded from a JSON file
 * {"entity": [row, ...]} and written back to it. Entities with a schema (resource schema/ENTITY.json)
 * are typed by it; the others are stored as they come.
 */
public final class DataStore {

    private static final Map<String, Map<String, Object>> SCHEMAS = new HashMap<>();
    private static JSONObject tables = new JSONObject(true);
    private static long lastId;

    private DataStore() {
    }

    public static void load(String path) throws IOException {
        tables = JSON.parseObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        lastId = 0;
        for (String entity : tables.keySet()) {
            for (DynamicObject row : rows(entity)) {
                lastId = Math.max(lastId, maxId(row));
            }
        }
    }

    public static void write(String path) throws IOException {
        Files.write(Paths.get(path), JSON.toJSONString(tables, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteDateUseDateFormat).getBytes(StandardCharsets.UTF_8));
    }

    /** The schema of the entity (field to type, or to the row schema of an entry), null when it has none. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, Object> schema(String entity) {
        if (!SCHEMAS.containsKey(entity)) {
            Map<String, Object> schema = null;
            try (InputStream in = DataStore.class.getResourceAsStream("/schema/" + entity + ".json")) {
                if (in != null) {
                    schema = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            SCHEMAS.put(entity, schema);
        }
        return SCHEMAS.get(entity);
    }

    /** Copies of all rows of the entity. */
    public static List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        JSONArray table = tables.getJSONArray(entity);
        if (table != null) {
            for (int i = 0; i < table.size(); i++) {
                rows.add(toObject(entity, schema(entity), table.getJSONObject(i)));
            }
        }
        return rows;
    }

    /**
     * Stores the object; objects and entry rows without an id get one. Of an object already stored,
     * only the properties set since it was loaded are written, and its entries whole.
     */
    public static synchronized void put(DynamicObject object) {
        giveIds(object);
        JSONObject json = toJson(object);
        JSONObject changed = new JSONObject();
        for (String name : json.keySet()) {
            if (object.getChangedNames().contains(name) || json.get(name) instanceof JSONArray) {
                changed.put(name, json.get(name));
            }
        }
        JSONArray table = tables.getJSONArray(object.getEntityName());
        if (table == null) {
            table = new JSONArray();
            tables.put(object.getEntityName(), table);
        }
        object.getChangedNames().clear();
        for (int i = 0; i < table.size(); i++) {
            JSONObject stored = table.getJSONObject(i);
            if (object.getLong("id") == stored.getLongValue("id")) {
                stored.putAll(changed);
                return;
            }
        }
        table.add(json);
    }

    public static synchronized void delete(String entity, Predicate<DynamicObject> test) {
        JSONArray table = tables.getJSONArray(entity);
        if (table != null) {
            table.removeIf(row -> test.test(toObject(entity, schema(entity), (JSONObject) row)));
        }
    }

    /** A copy of every table, for a transaction to roll back to. */
    public static Object snapshot() {
        return JSON.parseObject(tables.toJSONString());
    }

    public static void restore(Object snapshot) {
        tables = (JSONObject) snapshot;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(String entity, Map<String, Object> type, Map<String, Object> json) {
        DynamicObject object = new DynamicObject(entity, type);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONArray && !((JSONArray) value).isEmpty() && ((JSONArray) value).get(0) instanceof Map) {
                Object rowType = type == null ? null : type.get(entry.getKey());
                DynamicObjectCollection rows = new DynamicObjectCollection(entity, (Map<String, Object>) rowType);
                for (Object row : (JSONArray) value) {
                    rows.add(toObject(entity, (Map<String, Object>) rowType, (Map<String, Object>) row));
                }
                value = rows;
            }
            object.set(entry.getKey(), value);
        }
        object.getChangedNames().clear();
        return object;
    }

    private static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (String name : object.getPropertyNames()) {
            Object value = object.get(name);
            if (value instanceof Collection && !(value instanceof DynamicObjectCollection)) {
                value = JSON.toJSON(value);
            } else if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(toJson(row));
                }
                value = rows;
            } else if (value instanceof java.util.Date) {
                value = object.getString(name);
            }
            json.put(name, value);
        }
        return json;
    }

    private static void giveIds(DynamicObject object) {
        if (object.getLong("id") == 0) {
            object.set("id", ++lastId);
        }
        for (String name : object.getPropertyNames()) {
            if (object.get(name) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(name);
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.getPropertyNames().contains("seq") && row.getLong("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                    giveIds(row);
                }
            }
        }
    }

    private static long maxId(DynamicObject object) {
        long max = object.getLong("id");
        for (String name : object.getPropertyNames()) {
            if (object.get(name) instanceof DynamicObjectCollection) {
                for (DynamicObject row : object.getDynamicObjectCollection(name)) {
                    max = Math.max(max, maxId(row));
                }
            }
        }
        return max;
    }
}
