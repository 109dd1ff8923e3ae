// Stand-in for the host platform's Algo: the in-memory data set engine (builders and contexts).
package kd.bos.algo;

public class Algo {
    private Algo() {
    }

    /** An engine for the caller named by the key (the key only names it in the platform's logs). */
    public static Algo create(String key) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
