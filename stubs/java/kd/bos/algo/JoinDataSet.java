// Stand-in for the host platform's JoinDataSet: a join being set up (on pairs, selected columns of
// each side); finish runs it in memory and gives the joined data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Store;

/**
 * finish drains both inputs, so each can be joined only once; it nests loops over the rows, keeps
 * left order, and outputs the left selected columns then the right ones, null for unmatched kept
 * rows.
 */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields = new String[0];
    private String[] rightFields = new String[0];

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields.clone();
        this.rightFields = rightFields.clone();
        return this;
    }

    public DataSet finish() {
        List<Row> rightRows = right.drain();
        List<Object[]> out = new ArrayList<>();
        for (Row l : left.drain()) {
            boolean matched = false;
            for (Row r : rightRows) {
                if (matches(l, r)) {
                    matched = true;
                    out.add(values(l, r));
                }
            }
            if (!matched && keepLeft) {
                out.add(values(l, null));
            }
        }
        List<String> names = new ArrayList<>(java.util.Arrays.asList(leftFields));
        names.addAll(java.util.Arrays.asList(rightFields));
        return new DataSet(new RowMeta(names), out);
    }

    /** Every on pair equal, as the database compares; a null key matches nothing. */
    private boolean matches(Row l, Row r) {
        for (String[] pair : on) {
            Object a = l.get(pair[0]);
            if (a == null || !Store.same(a, r.get(pair[1]))) {
                return false;
            }
        }
        return true;
    }

    private Object[] values(Row l, Row r) {
        Object[] v = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            v[i] = l.get(leftFields[i]);
        }
        for (int i = 0; i < rightFields.length; i++) {
            v[leftFields.length + i] = r == null ? null : r.get(rightFields[i]);
        }
        return v;
    }
}
