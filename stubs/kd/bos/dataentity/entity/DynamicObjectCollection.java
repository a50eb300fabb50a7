package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for the platform's entry row list: rows of one entry type.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entityName;
    private final Map<String, Object> rowType;

    public DynamicObjectCollection(String entityName, Map<String, Object> rowType) {
        this.entityName = entityName;
        this.rowType = rowType;
    }

    /** Adds and returns a new row of the entry's type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName, rowType);
        add(row);
        return row;
    }
}
