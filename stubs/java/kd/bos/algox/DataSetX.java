// Stand-in for the host platform's DataSetX: a dataset of rows held in memory; reduceGroup runs
// the function over the whole dataset as one group.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;

public class DataSetX {
    private final RowMeta rowMeta;
    private final List<RowX> rows;

    public DataSetX(RowMeta rowMeta, List<RowX> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        List<RowX> out = new ArrayList<>();
        function.reduce(new ArrayList<>(rows), out::add);
        return new DataSetX(function.getResultRowMeta(), out);
    }

    /** The rows, as the host reads the result. */
    public List<RowX> getRows() {
        return rows;
    }
}
