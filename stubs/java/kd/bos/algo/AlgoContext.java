// Stand-in for the host platform's AlgoContext: the scope data sets live in; in memory there is
// nothing to release on close.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
