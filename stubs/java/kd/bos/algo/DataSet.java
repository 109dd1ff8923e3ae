// Stand-in for the host platform's algo DataSet: a forward-only cursor over query rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private int next;

    public DataSet(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            this.rows.add(new Row(row));
        }
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** True when the data set has no rows. */
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** The rows not read yet, sorted by the fields ("field" or "field desc"), as a new data set. */
    public DataSet orderBy(String[] fields) {
        List<DynamicObject> values = new ArrayList<>();
        for (Row row : rows.subList(next, rows.size())) {
            values.add(row.toDynamicObject());
        }
        values.sort((a, b) -> {
            for (String field : fields) {
                String[] parts = field.trim().split("\\s+");
                int c = kd.bos.host.Store.compareForSort(a.get(parts[0]), b.get(parts[0]));
                if (c != 0) {
                    return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                }
            }
            return 0;
        });
        return new DataSet(values);
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
