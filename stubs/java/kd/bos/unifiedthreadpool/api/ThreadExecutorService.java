// Stand-in for the host platform's ThreadExecutorService: the unified thread pool; here a task runs
// on the calling thread under the given contexts, so its effects are in place when execute returns.
package kd.bos.unifiedthreadpool.api;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

public class ThreadExecutorService {
    public void execute(Runnable task, String taskType, RequestContext requestContext, OperationContext operationContext) {
        task.run();
    }
}
