// Stand-in for the host platform's RowMeta: the column names of a dataset's rows, in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RowMeta {
    private final List<String> fields;

    public RowMeta(Collection<String> fields) {
        this.fields = new ArrayList<>(fields);
    }

    public String[] getFieldNames() {
        return fields.toArray(new String[0]);
    }

    /** The column's position, or -1 when the rows have no such column. */
    public int getFieldIndex(String field) {
        return fields.indexOf(field);
    }

    public int getFieldCount() {
        return fields.size();
    }

    public Field[] getFields() {
        Field[] out = new Field[fields.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = new Field(fields.get(i));
        }
        return out;
    }
}
