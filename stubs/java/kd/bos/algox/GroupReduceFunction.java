// Stand-in for the host platform's algox group-reduce function: turns the rows of one group into
// output rows of the function's row meta.
package kd.bos.algox;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction {
    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
