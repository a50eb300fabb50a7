package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's query filter. Kept as SQL would read it: a list of OR-ed groups,
 * each a list of AND-ed conditions, so "and" binds tighter than "or".
 */
public class QFilter {

    private final List<List<Object[]>> groups = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        List<Object[]> group = new ArrayList<>();
        group.add(new Object[]{property, compare, value});
        groups.add(group);
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    /** (a or b) and (c or d) becomes a and c or a and d or b and c or b and d. */
    public QFilter and(QFilter other) {
        List<List<Object[]>> result = new ArrayList<>();
        for (List<Object[]> mine : groups) {
            for (List<Object[]> theirs : other.groups) {
                List<Object[]> group = new ArrayList<>(mine);
                group.addAll(theirs);
                result.add(group);
            }
        }
        groups.clear();
        groups.addAll(result);
        return this;
    }

    public QFilter or(QFilter other) {
        groups.addAll(other.groups);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object matches; the stand-in's store calls this. */
    public boolean test(DynamicObject object) {
        for (List<Object[]> group : groups) {
            boolean all = true;
            for (Object[] condition : group) {
                all = all && test(object, (String) condition[0], (String) condition[1], condition[2]);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(DynamicObject object, String property, String compare, Object value) {
        int dot = property.indexOf('.');
        if (dot > 0 && !object.getPropertyNames().contains(property)) {
            for (DynamicObject row : object.getDynamicObjectCollection(property.substring(0, dot))) {
                if (test(row, property.substring(dot + 1), compare, value)) {
                    return true;
                }
            }
            return false;
        }
        Object actual = object.getPropertyNames().contains(property) ? object.get(property) : null;
        if ("in".equalsIgnoreCase(compare)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            for (Object one : values) {
                if (compare(actual, one) == 0) {
                    return true;
                }
            }
            return false;
        }
        int result = compare(actual, value);
        switch (compare) {
            case "=":
                return result == 0;
            case "!=":
                return result != 0;
            case "<":
                return result < 0;
            case "<=":
                return result <= 0;
            case ">":
                return result > 0;
            case ">=":
                return result >= 0;
            // Any other compare word, such as like, throws here, while the platform's filter also
            // accepts like.
            default:
                throw new IllegalArgumentException("不支持的比较符" + compare);
        }
    }

    /** Numbers and dates by value, other kinds by their text without surrounding spaces. */
    private static int compare(Object actual, Object value) {
        if (actual instanceof Date && value instanceof Date) {
            return ((Date) actual).compareTo((Date) value);
        }
        if (actual instanceof Number && value instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString()));
        }
        String left = actual == null ? "" : actual.toString().trim();
        String right = value == null ? "" : value.toString().trim();
        return left.compareTo(right);
    }
}
