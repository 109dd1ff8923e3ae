// Stand-in for the host platform's ScheduleServiceHelper: asks the in-memory scheduler about tasks.
package kd.bos.servicehelper.schedule;

import kd.bos.host.Scheduler;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        return Scheduler.get().task(taskId);
    }

    public static void stopTask(String taskId) {
        Scheduler.get().stop(taskId);
    }
}
