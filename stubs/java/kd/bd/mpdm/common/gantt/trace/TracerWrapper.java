// Stand-in for the Gantt module's TracerWrapper: opens a trace span (no tracing service).
package kd.bd.mpdm.common.gantt.trace;

import kd.bos.trace.TraceSpan;

public class TracerWrapper {
    public static TraceSpan create(TraceSpanType type, Class<?> owner, String method) {
        return new TraceSpan(type.getName() + ":" + owner.getSimpleName() + "." + method);
    }
}
