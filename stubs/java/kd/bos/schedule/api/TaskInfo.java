// Stand-in for the host platform's scheduler TaskInfo: the state of one dispatched task
// (RUNNING, COMPLETED, FAILED, STOPPED) and its times in epoch milliseconds.
package kd.bos.schedule.api;

public class TaskInfo {
    private final String id;
    private String status = "RUNNING";
    private final long dispachTime = System.currentTimeMillis();
    private long runTime = dispachTime;
    private long endTime;

    public TaskInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public long getDispachTime() {
        return dispachTime;
    }

    public long getRunTime() {
        return runTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isTaskEnd() {
        return !"RUNNING".equals(status);
    }

    public boolean isFailure() {
        return "FAILED".equals(status);
    }

    /** Marks the task as running now (the scheduler has started it). */
    public void run() {
        runTime = System.currentTimeMillis();
    }

    /** Ends the task with COMPLETED, FAILED or STOPPED. */
    public void end(String endStatus) {
        status = endStatus;
        endTime = Math.max(System.currentTimeMillis(), runTime);
    }
}
