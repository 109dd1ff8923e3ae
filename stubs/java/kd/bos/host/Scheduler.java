// Stand-in for the host platform's scheduler server: a dispatched real-time job is RUNNING until the
// scheduler runs it (Host.runJobs(), the server's part); its task class then runs with the job's
// params and the task ends COMPLETED, or FAILED when it throws. A stopped task does not run.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Scheduler {
    private static final Scheduler INSTANCE = new Scheduler();

    private final Map<String, TaskInfo> tasks = new HashMap<>();
    private final List<JobInfo> pending = new ArrayList<>();

    public static Scheduler get() {
        return INSTANCE;
    }

    public synchronized void reset() {
        tasks.clear();
        pending.clear();
    }

    public synchronized void dispatch(JobInfo job) {
        tasks.put(job.getTaskId(), new TaskInfo(job.getTaskId()));
        pending.add(job);
    }

    public synchronized TaskInfo task(String taskId) {
        return tasks.get(taskId);
    }

    public synchronized void stop(String taskId) {
        TaskInfo task = tasks.get(taskId);
        if (task != null && !task.isTaskEnd()) {
            task.end("STOPPED");
        }
    }

    /** Runs every dispatched job that has not been stopped. */
    public synchronized void runPending() {
        List<JobInfo> jobs = new ArrayList<>(pending);
        pending.clear();
        for (JobInfo job : jobs) {
            TaskInfo task = tasks.get(job.getTaskId());
            if (task.isTaskEnd()) {
                continue;
            }
            task.run();
            try {
                AbstractTask run = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
                run.execute(RequestContext.get(), job.getParams());
                task.end("COMPLETED");
            } catch (Exception e) {
                task.end("FAILED");
            }
        }
    }
}
