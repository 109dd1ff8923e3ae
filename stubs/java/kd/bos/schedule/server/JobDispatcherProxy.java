// Stand-in for the host platform's job dispatcher: hands a job to the in-memory scheduler.
package kd.bos.schedule.server;

import kd.bos.host.Scheduler;
import kd.bos.schedule.api.JobInfo;

public class JobDispatcherProxy {
    public void dispatch(JobInfo job) {
        Scheduler.get().dispatch(job);
    }
}
