// Stand-in for the host platform's RowX: one row of a DataSetX, its values by column position.
package kd.bos.algox;

public class RowX {
    private final Object[] values;

    public RowX(int size) {
        values = new Object[size];
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }
}
