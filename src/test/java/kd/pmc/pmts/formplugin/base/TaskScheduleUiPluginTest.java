/*
 * Drives the task-scheduling launcher form through the test host. It checks the form's defaults,
 * its org picker, the rule that makes plan type mandatory, and the calculate operation that writes
 * a schedule log and starts background jobs. Each test gets a fresh ScheduleData fixture from seed
 * and opens the launcher through it. Results are then read back from the form model, the view's
 * message list, the business data store or the schedule service. A limit set through
 * PermissionServiceHelper applies to every later open in the same test, so checks that need the
 * full org list come before limitOrgs is called.
 */
package kd.pmc.pmts.formplugin.base;

import static kd.pmc.pmts.ScheduleData.date;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.FieldEdit;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.pmc.pmrp.RiskData;
import kd.pmc.pmts.ScheduleData;

class TaskScheduleUiPluginTest {
    /**
     * Replaced before each test, so ids such as org, scheme, projectA and taskA1 always refer to
     * freshly seeded records.
     */
    private ScheduleData data;

    @BeforeEach
    void seed() {
        data = new ScheduleData();
    }

    /**
     * Reloads from pmts_task on every call, so date assertions after runJobs read what the jobs
     * stored rather than an object loaded earlier.
     */
    private static DynamicObject task(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "pmts_task");
    }

    /**
     * Returns the newest message only, so a test reads the outcome of the operation it just
     * invoked even when earlier messages exist.
     */
    private static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void defaultsComeFromTheParamsAndThePermittedOrgs() {
        FormView ui = data.openLauncher();
        assertEquals(data.org, ui.getModel().getDataEntity().getLong("org"));
        assertEquals(data.scheme, ui.getModel().getDataEntity().getLong("scheduling_scheme"));
        assertEquals(data.dataDate, ui.getModel().getValue("plandate"));
        assertEquals(data.projectA, ((DynamicObject) ui.getModel().getValue("project", 0)).getPkValue());

        // Once only otherOrg is permitted, a launcher opened without parameters defaults to that
        // org, while an explicit orgId parameter still sets the org, as the next open shows.
        PermissionServiceHelper.limitOrgs(Arrays.asList(data.otherOrg));
        assertEquals(data.otherOrg, Host.openForm("pmts_taskschedule_ui", null).getModel().getDataEntity().getLong("org"));
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", data.org);
        assertEquals(data.org, Host.openForm("pmts_taskschedule_ui", params).getModel().getDataEntity().getLong("org"));
    }

    @Test
    void orgPickerOffersThePermittedEnabledControlUnits() {
        FormView ui = data.openLauncher();
        // The choices are compared as sets because the picker's order is not checked; after the
        // limit, the single remaining org is compared as a plain list.
        assertEquals(new HashSet<>(Arrays.asList(data.org, data.otherOrg)), new HashSet<>(ui.f7Choices("org", -1)));
        PermissionServiceHelper.limitOrgs(Arrays.asList(data.otherOrg));
        assertEquals(Arrays.asList(data.otherOrg), ui.f7Choices("org", -1));
    }

    @Test
    void aUserWithoutAPermittedStructureOrgIsOfferedNone() {
        FormView ui = data.openLauncher();
        // Limiting to an id that matches no seeded org leaves the picker with nothing to offer.
        PermissionServiceHelper.limitOrgs(Arrays.asList(-1L));
        assertTrue(ui.f7Choices("org", -1).isEmpty());
    }

    @Test
    void planTypeIsMandatoryForASchemeByProjectType() {
        FormView ui = data.openLauncher();
        FieldEdit planType = ui.getControl("plantype");
        // A scheme saved with isbytype set makes plantype mandatory; clearing the scheme both
        // lifts the requirement and empties a plan type that was already chosen.
        ui.getModel().setValue("scheduling_scheme", RiskData.save("pmts_taskscheme", "number", "S2", "isbytype", true));
        assertTrue(planType.isMustInput());
        ui.getModel().setValue("plantype", RiskData.save("pmpd_projecttype", "number", "PT"));
        ui.getModel().setValue("scheduling_scheme", null);
        assertFalse(planType.isMustInput());
        assertNull(ui.getModel().getValue("plantype"));
    }

    @Test
    void calculateChecksTheProjectsAndTheDataDate() {
        FormView ui = data.openLauncher();
        // The blank row added at index 1 trips the project check first; once it is deleted, a data
        // date in 2027 is the failure reported.
        ui.getModel().createNewEntryRow("entryentity");
        ui.invokeOperation("calculate");
        assertEquals("项目信息不能为空", lastMessage(ui));
        ui.getModel().deleteEntryRow("entryentity", 1);
        ui.getModel().setValue("plandate", date(2027, 1, 1));
        ui.invokeOperation("calculate");
        assertEquals("数据日期超出项目日历有效期，请重新选择。", lastMessage(ui));
        // Neither failed check leaves a loading mask behind or writes a schedule log.
        assertNull(ui.getLoading());
        assertTrue(BusinessDataServiceHelper.load("pmts_taskschedule_log", "id", null).length == 0);
    }

    @Test
    void calculateLaunchesOneJobPerProjectAndTheJobsReschedule() {
        // The log is stored with status "1" and one entry row per project, here two. Each row's
        // detail number is the log number followed by a two-digit row suffix, and its job stays
        // RUNNING until the host runs it.
        long log = data.launch();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(log, "pmts_taskschedule_log");
        assertEquals("1", stored.getString("calstatus"));
        assertEquals("100000-000001", stored.getString("number"));
        assertEquals(2, stored.getDynamicObjectCollection("entryentity").size());
        DynamicObject row = stored.getDynamicObjectCollection("entryentity").get(1);
        assertEquals("100000-000001_02", row.getDynamicObject("detail").getString("number"));
        assertEquals("RUNNING", ScheduleServiceHelper.queryTask(row.getString("taskid")).getStatus());
        // After launch the host records a cancelled open of the log bill, and that open carries
        // the new log's pk.
        FormView refused = Host.getLastCancelled();
        assertEquals("pmts_taskschedule_log", refused.getFormId());
        assertEquals(log, ((BillShowParameter) refused.getFormShowParameter()).getPkId());

        // runJobs executes the queued jobs, after which each task's dates are rescheduled: taskA1
        // runs 10 to 12 March and taskA2 starts on 12 March, the day A1 ends.
        Host.runJobs();
        assertEquals("COMPLETED", ScheduleServiceHelper.queryTask(row.getString("taskid")).getStatus());
        assertEquals(date(2026, 3, 10), task(data.taskA1).getDate("planstartdate"));
        assertEquals(date(2026, 3, 12), task(data.taskA1).getDate("planenddate"));
        assertEquals(date(2026, 3, 12), task(data.taskA2).getDate("planstartdate"));
        assertEquals(date(2026, 3, 16), task(data.taskA2).getDate("planenddate"));
        assertEquals(date(2026, 3, 12), task(data.taskB1).getDate("planenddate"));
        // The detail that belongs to the second project row ends up holding one entry row.
        DynamicObject detail = row.getDynamicObject("detail");
        assertEquals(1, BusinessDataServiceHelper.loadSingle(detail.getPkValue(), "pmts_taskschedule_detail")
                .getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void aMissingSchemeSkipsTheRows() {
        FormView ui = data.openLauncher();
        // The scheme is deleted after the form has loaded it, so calculate meets a missing scheme,
        // reports it and writes no log.
        Store.get().delete("pmts_taskscheme", data.scheme);
        ui.invokeOperation("calculate");
        assertEquals("当前计划方案不存在，请检查数据。", lastMessage(ui));
        assertEquals(0, BusinessDataServiceHelper.load("pmts_taskschedule_log", "id", null).length);
    }
}
