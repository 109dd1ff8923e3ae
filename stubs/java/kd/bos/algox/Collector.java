// Stand-in for the host platform's algox Collector: receives the rows a function puts out.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
