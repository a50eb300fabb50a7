package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's dynamic object: a row of an entity. Objects of an entity with a
 * schema are typed by it (defaults, conversion, unknown properties throw); others hold what they get.
 */
public class DynamicObject extends DataEntityBase {

    private final String entityName;
    private final Map<String, Object> type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Set<String> changed = new HashSet<>();

    /** A new object of the type (null: schemaless), with the type's defaults. */
    @SuppressWarnings("unchecked")
    public DynamicObject(String entityName, Map<String, Object> type) {
        this.entityName = entityName;
        this.type = type;
        values.put("id", 0L);
        if (type != null) {
            for (Map.Entry<String, Object> field : type.entrySet()) {
                Object fieldType = field.getValue();
                values.put(field.getKey(), fieldType instanceof Map
                        ? new DynamicObjectCollection(entityName, (Map<String, Object>) fieldType)
                        : convert(field.getKey(), null));
            }
        }
    }

    public String getEntityName() {
        return entityName;
    }

    /** "id" and every field of the type, or for a schemaless object the properties it holds. */
    public Set<String> getPropertyNames() {
        return new LinkedHashSet<>(values.keySet());
    }

    /** The properties set since the store last loaded or saved the object (the store clears it). */
    public Set<String> getChangedNames() {
        return changed;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        check(name);
        return values.get(name);
    }

    public void set(String name, Object value) {
        check(name);
        values.put(name, convert(name, value));
        changed.add(name);
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return getBigDecimal(name).longValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value
                : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    @SuppressWarnings("unchecked")
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection(entityName, null);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    private void check(String name) {
        if (type != null && !values.containsKey(name)) {
            throw new IllegalArgumentException("属性" + name + "不存在于实体" + entityName);
        }
    }

    @SuppressWarnings("unchecked")
    private Object convert(String name, Object value) {
        Object fieldType = "id".equals(name) ? "long" : type == null ? null : type.get(name);
        if (fieldType == null) {
            return value;
        }
        if (fieldType instanceof Map) {
            DynamicObjectCollection rows = new DynamicObjectCollection(entityName, (Map<String, Object>) fieldType);
            if (value != null) {
                rows.addAll((Collection<DynamicObject>) value);
            }
            return rows;
        }
        switch (fieldType.toString()) {
            case "text":
                return value == null ? "" : value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : value.toString();
            case "decimal":
                return toDecimal(value);
            case "long":
                return toDecimal(value).longValue();
            case "boolean":
                return value instanceof Boolean ? value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "date":
                return toDate(value);
            default:
                throw new IllegalStateException("未知字段类型" + fieldType);
        }
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return new BigDecimal(value.toString().trim());
    }

    private static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期格式错误:" + text, e);
        }
    }
}
