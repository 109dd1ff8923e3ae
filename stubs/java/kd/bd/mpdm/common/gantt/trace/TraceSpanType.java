// Stand-in for the Gantt module's TraceSpanType: the name of a kind of trace span.
package kd.bd.mpdm.common.gantt.trace;

public class TraceSpanType {
    private final String name;

    public TraceSpanType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
