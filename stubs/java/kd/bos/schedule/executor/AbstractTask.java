// Stand-in for the host platform's scheduler task base: a job's task class, run with the job's params.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    public abstract void execute(RequestContext ctx, Map<String, Object> params);
}
