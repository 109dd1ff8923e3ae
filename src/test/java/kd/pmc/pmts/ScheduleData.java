/*
 * Seeds a reset host for task scheduling and keeps the saved ids for tests. Three enabled orgs are
 * each made a control unit of one org view, and only the third is frozen; a scheme is saved for
 * the main org. A calendar with two off-day rows is saved before project A so its id can be stored
 * on that project; task A2 lists A1 as its predecessor, while project B and its task B1 have no
 * calendar. openLauncher opens the launcher form with the scheme, the data date and project A, and
 * launch adds project B as a second row, runs the calculate operation and returns a log id.
 */
package kd.pmc.pmts;

import static kd.pmc.pmrp.RiskData.save;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds the task scheduling screens on a fresh host: two orgs of the project management view, a
 * scheme that counts work days, project A with a calendar (14–15 March 2026 off) and tasks A1 → A2,
 * project B without a calendar and task B1.
 */
public class ScheduleData {
    /**
     * Saved below with this id given explicitly, so tests can use it without a lookup.
     */
    public final long org = 100000L;
    public final long otherOrg;
    public final long scheme;
    public final long projectA;
    public final long projectB;
    public final long taskA1;
    public final long taskA2;
    public final long taskB1;
    /**
     * Handed to the launcher as epoch milliseconds, not as a Date.
     */
    public final Date dataDate = date(2026, 3, 10);

    public ScheduleData() {
        Host.reset();
        save("bos_org", "id", org, "number", "ORG", "name", "Main org", "enable", true);
        otherOrg = save("bos_org", "number", "ORG2", "name", "Other org", "enable", true);
        long frozen = save("bos_org", "number", "ORG3", "name", "Frozen org", "enable", true);
        long view = save("bos_org_view", "number", "ProjectManageSchemeDefault");
        for (long o : new long[] {org, otherOrg, frozen}) {
            // Every org gets a structure row in the same view; isfreeze is true only for the
            // third.
            save("bos_org_structure", "org", o, "view", view, "isctrlunit", true, "isfreeze", o == frozen);
        }
        scheme = save("pmts_taskscheme", "number", "S1", "org", org, "calendargroup", "2", "enable", "1");
        DynamicObject calendar = BusinessDataServiceHelper.newDynamicObject("mpdm_calendar");
        calendar.set("startdate", date(2026, 1, 1));
        calendar.set("enddate", date(2026, 12, 31));
        for (int day : new int[] {14, 15}) {
            DynamicObject off = calendar.getDynamicObjectCollection("dateentry").addNew();
            off.set("workdate", date(2026, 3, day));
            off.set("datetype", "4");
        }
        SaveServiceHelper.save(new DynamicObject[] {calendar});
        // The calendar's primary key exists only after the save above, so this order is required.
        projectA = save("pmpd_project", "number", "PA", "pjcale", calendar.getPkValue());
        projectB = save("pmpd_project", "number", "PB");
        // A1 ends on the day A2 starts.
        taskA1 = save("pmts_task", "number", "A1", "projectnum", projectA, "planstartdate", date(2026, 3, 2), "planenddate", date(2026, 3, 4));
        DynamicObject a2 = BusinessDataServiceHelper.newDynamicObject("pmts_task");
        a2.set("number", "A2");
        a2.set("projectnum", projectA);
        a2.set("planstartdate", date(2026, 3, 4));
        a2.set("planenddate", date(2026, 3, 6));
        // A2 is built by hand to add a prepositiontaskentry row pointing at A1, so A1 has to be
        // saved first.
        a2.getDynamicObjectCollection("prepositiontaskentry").addNew().set("prepositiontask", taskA1);
        SaveServiceHelper.save(new DynamicObject[] {a2});
        taskA2 = (Long) a2.getPkValue();
        taskB1 = save("pmts_task", "number", "B1", "projectnum", projectB, "planstartdate", date(2026, 3, 1), "planenddate", date(2026, 3, 3));
    }

    /**
     * clear() zeroes every field, including the time of day, so the result is local midnight; the
     * month argument is 1-based, so month 3 is passed to Calendar as index 2.
     */
    public static Date date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /** Opens the launcher with the scheme, the data date and project A in row 0. */
    public FormView openLauncher() {
        Map<String, Object> params = new HashMap<>();
        // The key is spelled sechemId exactly as here; datatime carries a long, not a Date.
        params.put("sechemId", scheme);
        params.put("datatime", dataDate.getTime());
        params.put("projectId", projectA);
        return Host.openForm("pmts_taskschedule_ui", params);
    }

    /** Runs the scheme for projects A and B from the launcher; returns the log's id. */
    public long launch() {
        FormView ui = openLauncher();
        // The launcher's row 0 already holds project A, so the new row has index 1 and receives
        // project B.
        ui.getModel().createNewEntryRow("entryentity");
        ui.getModel().setValue("project", projectB, 1);
        ui.invokeOperation("calculate");
        // Loads logs with no filter and returns the id of the first one loaded.
        return (Long) BusinessDataServiceHelper.load("pmts_taskschedule_log", "id", null)[0].getPkValue();
    }
}
