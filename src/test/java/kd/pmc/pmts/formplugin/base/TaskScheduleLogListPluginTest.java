/*
 * Tests the task schedule log list on ScheduleData seeded again before each test. A normal open is
 * cancelled for want of a licence, so the other tests start the list through startAfterPreOpen.
 * Stop tests focus a row by log id, click stop, and check the stored calstatus, the scheduler
 * status of a row's task through ScheduleServiceHelper.queryTask, or the messages, which
 * accumulate in order. Refresh tests open the list before and after Host.runJobs and check what
 * each open has saved to the log.
 */
package kd.pmc.pmts.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.pmc.pmrp.RiskData;
import kd.pmc.pmts.ScheduleData;

class TaskScheduleLogListPluginTest {
    private ScheduleData data;

    @BeforeEach
    void seed() {
        data = new ScheduleData();
    }

    /** Opens the log list past its licence gate (the stand-in licence service always refuses). */
    private static ListView openList() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("pmts_taskschedule_log");
        // The started view is cast to ListView for focusRow and clickItem.
        return (ListView) Host.startAfterPreOpen(p);
    }

    /**
     * Reloads from storage on each call, so checks see what the list saved.
     */
    private static DynamicObject stored(long log) {
        return BusinessDataServiceHelper.loadSingle(log, "pmts_taskschedule_log");
    }

    @Test
    void withoutALicenceTheListDoesNotOpen() {
        assertNull(Host.openList("pmts_taskschedule_log", null));
        assertEquals("No licence for app pmts (pmts_taskschedule_log).", Host.getLastCancelMessage());
    }

    @Test
    void stopEndsTheRunningTasksOfTheCurrentLog() {
        long log = data.launch();
        ListView list = openList();
        list.focusRow(log);
        list.clickItem("stop");
        // Stop saves status "3" and sets row 0's scheduler task to STOPPED.
        assertEquals("3", stored(log).getString("calstatus"));
        String taskId = stored(log).getDynamicObjectCollection("entryentity").get(0).getString("taskid");
        assertEquals("STOPPED", ScheduleServiceHelper.queryTask(taskId).getStatus());
        Host.runJobs();
        // After the jobs run, A1 keeps its seeded start, so the stopped run changed no task dates.
        assertEquals(ScheduleData.date(2026, 3, 2), BusinessDataServiceHelper.loadSingle(data.taskA1, "pmts_task").getDate("planstartdate"));
    }

    @Test
    void stopNeedsARunningLogWithProjects() {
        ListView list = openList();
        list.clickItem("stop");
        // Messages accumulate, so indexes 0, 1 and 2 match the three clicks: no row focused, a log
        // saved with status "4", and a log with status "1" but no rows.
        assertEquals("请选择要操作的行。", list.getMessages().get(0));
        list.focusRow(RiskData.save("pmts_taskschedule_log", "calstatus", "4"));
        list.clickItem("stop");
        assertEquals("当前任务已执行完毕，无法终止运算。", list.getMessages().get(1));
        list.focusRow(RiskData.save("pmts_taskschedule_log", "calstatus", "1"));
        list.clickItem("stop");
        assertEquals("当前无项目运算。", list.getMessages().get(2));
    }

    @Test
    void theListClosesRunsWhoseTasksAllCompleted() {
        long log = data.launch();
        openList();
        // An open before the jobs leaves status "1" and progress 0; an open after them saves "4",
        // 100 and row 0's result "3".
        assertEquals("1", stored(log).getString("calstatus"));
        assertEquals(0, stored(log).getInt("calculatepro"));
        Host.runJobs();
        openList();
        assertEquals("4", stored(log).getString("calstatus"));
        assertEquals(100, stored(log).getInt("calculatepro"));
        assertEquals("3", stored(log).getDynamicObjectCollection("entryentity").get(0).getString("calresult"));
    }

    /** A running log whose first row's task is gone from the scheduler. */
    private long launchWithALostTask() {
        long log = data.launch();
        DynamicObject stored = stored(log);
        // Row 0's task id is replaced by one the scheduler does not know, and the log is saved
        // again.
        stored.getDynamicObjectCollection("entryentity").get(0).set("taskid", "lost");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        return log;
    }

    @Test
    void aRunningLogWithALostTaskStillLists() {
        long log = launchWithALostTask();
        openList();
        // The log keeps status "1" while row 0 is given result "2".
        assertEquals("1", stored(log).getString("calstatus"));
        assertEquals("2", stored(log).getDynamicObjectCollection("entryentity").get(0).getString("calresult"));
    }

    @Test
    void stopSkipsALostTaskAndStopsTheOthers() {
        long log = launchWithALostTask();
        ListView list = openList();
        list.focusRow(log);
        list.clickItem("stop");
        assertEquals("3", stored(log).getString("calstatus"));
        String taskId = stored(log).getDynamicObjectCollection("entryentity").get(1).getString("taskid");
        // Row 0's task is lost, yet row 1's task still reaches STOPPED and the log gets status
        // "3".
        assertEquals("STOPPED", ScheduleServiceHelper.queryTask(taskId).getStatus());
    }

    @Test
    void aRunningLogWithoutRowsGetsNoEndTimeOrCost() {
        // A log with status "1" and a start time but no rows: after the list opens, end time stays
        // null and totalcost stays 0.
        long log = RiskData.save("pmts_taskschedule_log", "calstatus", "1", "starttime", ScheduleData.date(2026, 3, 10));
        openList();
        assertNull(stored(log).getDate("endtime"));
        assertEquals(0, stored(log).getLong("totalcost"));
    }
}
