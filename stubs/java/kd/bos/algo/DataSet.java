// Stand-in for the host platform's algo DataSet: a forward-only cursor over query rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private int next;
    private RowMeta rowMeta;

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

    /** Built rows: one value per column of the row meta. */
    public DataSet(RowMeta rowMeta, List<Object[]> values) {
        this.rowMeta = rowMeta;
        DynamicObjectType type = new DynamicObjectType("dataset");
        for (String name : rowMeta.getFieldNames()) {
            type.addProperty(new DynamicProperty(name, "any"));
        }
        for (Object[] v : values) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < v.length; i++) {
                row.rawValues().put(rowMeta.getFieldNames()[i], v[i]);
            }
            rows.add(new Row(row));
        }
    }

    /** The columns: as built, else those of the query rows. */
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            List<String> names = new ArrayList<>();
            if (!rows.isEmpty()) {
                for (DynamicProperty p : rows.get(0).values().getDataEntityType().getProperties()) {
                    names.add(p.getName());
                }
            }
            rowMeta = new RowMeta(names);
        }
        return rowMeta;
    }

    /** The rows not read yet, now read. */
    List<Row> drain() {
        List<Row> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return rest;
    }

    /** The rows not read yet as values in column order. */
    List<Object[]> values(String[] names, boolean drain) {
        List<Object[]> out = new ArrayList<>();
        for (Row row : drain ? drain() : rows.subList(next, rows.size())) {
            Object[] v = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                v[i] = row.get(names[i]);
            }
            out.add(v);
        }
        return out;
    }

    /** A second cursor over the rows not read yet; this one stays where it is. */
    public DataSet copy() {
        return new DataSet(getRowMeta(), values(getRowMeta().getFieldNames(), false));
    }

    /** The non-null values of a column (distinct ones when asked); reads the rows. */
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int count = 0;
        for (Row row : drain()) {
            Object v = row.get(field);
            if (v != null && (!distinct || seen.add(v))) {
                count++;
            }
        }
        return count;
    }

    /** This data set's rows, then the other's by column position; reads both. */
    public DataSet union(DataSet other) {
        List<Object[]> values = values(getRowMeta().getFieldNames(), true);
        values.addAll(other.values(other.getRowMeta().getFieldNames(), true));
        return new DataSet(getRowMeta(), values);
    }

    /** An inner join with another data set (on ... select ... finish). */
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, false);
    }

    /** A left outer join: every row of this one, with the right side's columns null when nothing matches. */
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, true);
    }
}
