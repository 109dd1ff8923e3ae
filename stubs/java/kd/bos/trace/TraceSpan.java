// Stand-in for the host platform's TraceSpan: a tracing span; no tracing service, closing records
// nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    private final String name;

    public TraceSpan(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void close() {
    }
}
