/*
 * Tests the task schedule log edit form on ScheduleData seeded again before each test. Most tests
 * launch a run, open the log in edit status through startAfterPreOpen, and compare a row's
 * calresult, the calculatepro value and the stored calstatus before and after Host.runJobs. One
 * test shows that a normal open is cancelled for want of a licence; others build a log by hand
 * with an unknown task id, open a log with no rows, and click the detail link of a row.
 */
package kd.pmc.pmts.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmrp.RiskData;
import kd.pmc.pmts.ScheduleData;

class TaskScheduleLogEditPluginTest {
    private ScheduleData data;

    @BeforeEach
    void seed() {
        data = new ScheduleData();
    }

    /** Opens the log past its licence gate (the stand-in licence service always refuses). */
    private static FormView openLog(long log) {
        // Opens the saved log by primary key in EDIT status.
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmts_taskschedule_log");
        p.setPkId(log);
        p.setStatus(OperationStatus.EDIT);
        return Host.startAfterPreOpen(p);
    }

    /**
     * Reloads from storage on each call, so assertions see what the plugin saved and not the
     * view's model.
     */
    private static DynamicObject stored(long log) {
        return BusinessDataServiceHelper.loadSingle(log, "pmts_taskschedule_log");
    }

    @Test
    void withoutALicenceTheLogDoesNotOpen() {
        long log = data.launch();
        // A cancelled open returns null, and the host records both the cancel message and the
        // cancelled form.
        assertNull(Host.openBill("pmts_taskschedule_log", log));
        assertEquals("No licence for app pmts (pmts_taskschedule_log).", Host.getLastCancelMessage());
        assertNotNull(Host.getLastCancelled().getCancelForm());
    }

    @Test
    void rowsAndProgressFollowTheRunningTasks() {
        long log = data.launch();
        FormView view = openLog(log);
        // Before any job runs, row 0 shows "1", progress is 0 and the stored status is "1".
        assertEquals("1", view.getModel().getValue("calresult", 0));
        assertEquals(0, view.getModel().getValue("calculatepro"));
        assertEquals("1", stored(log).getString("calstatus"));

        Host.runJobs();
        // After the jobs run, ticking the bar refreshes the view: row 1 shows "3", the bar reaches
        // 100, the stored status becomes "4" and an end time is saved.
        view.tickProgress("progressbarap");
        assertEquals("3", view.getModel().getValue("calresult", 1));
        assertEquals(100, ((ProgressBar) view.getControl("progressbarap")).getPercent());
        assertEquals("4", stored(log).getString("calstatus"));
        assertNotNull(stored(log).getDate("endtime"));
    }

    @Test
    void aLogOpenedAfterItsRunIsFinishedCountsAFailedTaskOnce() {
        DynamicObject a1 = BusinessDataServiceHelper.loadSingle(data.taskA1, "pmts_task");
        // A2 already lists A1 as predecessor, so adding A2 to A1 makes each task a predecessor of
        // the other; after the jobs, row 0 shows "2".
        a1.getDynamicObjectCollection("prepositiontaskentry").addNew().set("prepositiontask", data.taskA2);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {a1});
        long log = data.launch();
        Host.runJobs();
        FormView view = openLog(log);
        assertEquals("2", view.getModel().getValue("calresult", 0));
        assertEquals(100, view.getModel().getValue("calculatepro"));
        assertEquals("4", stored(log).getString("calstatus"));
        // totalcost is expected to equal end time minus start time in milliseconds.
        assertEquals(stored(log).getDate("endtime").getTime() - stored(log).getDate("starttime").getTime(),
                stored(log).getLong("totalcost"));
    }

    @Test
    void unknownTasksCountAsFailedAndAnEmptyLogIsFull() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pmts_taskschedule_log");
        log.set("calstatus", "1");
        log.set("starttime", ScheduleData.date(2026, 3, 10));
        DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
        row.set("project", data.projectA);
        // No scheduler task has the id lost; opening the log shows row 0 as "2" and saves status
        // "4".
        row.set("taskid", "lost");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {log});
        FormView view = openLog((Long) log.getPkValue());
        assertEquals("2", view.getModel().getValue("calresult", 0));
        assertEquals("4", stored((Long) log.getPkValue()).getString("calstatus"));

        // A log with status "1" and no rows yields this text as the first message and a bar at
        // 100.
        FormView empty = openLog(RiskData.save("pmts_taskschedule_log", "calstatus", "1"));
        assertEquals("当前无可运算项目", empty.getMessages().get(0));
        assertEquals(100, ((ProgressBar) empty.getControl("progressbarap")).getPercent());
    }

    @Test
    void theDetailLinkOpensTheRunDetail() {
        long log = data.launch();
        FormView view = openLog(log);
        // The detail open is cancelled for want of a licence, so its parameters are read from the
        // last cancelled form: the detail form in VIEW status with the pk of row 0's detail.
        view.clickHyperLink("entryentity", "detail", 0);
        BillShowParameter detail = (BillShowParameter) Host.getLastCancelled().getFormShowParameter();
        assertEquals("pmts_taskschedule_detail", detail.getFormId());
        assertEquals(OperationStatus.VIEW, detail.getStatus());
        assertEquals(stored(log).getDynamicObjectCollection("entryentity").get(0).getDynamicObject("detail").getPkValue(),
                detail.getPkId());
        assertEquals("No licence for app pmts (pmts_taskschedule_detail).", Host.getLastCancelMessage());
    }
}
