// Stand-in for the host platform's algo Row: one row of a DataSet.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    /** The value of the column at this position of the select list. */
    public Long getLong(int index) {
        return values.get(index) == null ? null : ((Number) values.get(index)).longValue();
    }

    /** The row as a plain (query) row. */
    public DynamicObject toDynamicObject() {
        return values;
    }

    public Long getLong(String field) {
        return values.get(field) == null ? null : values.getLong(field);
    }

    DynamicObject values() {
        return values;
    }
}
