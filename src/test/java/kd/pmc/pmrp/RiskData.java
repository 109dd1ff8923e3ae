/*
 * Seeds the risk screens' shared data on a host reset by the constructor, so each instance starts
 * empty. Two schemes differ on purpose: scheme has no levels, while fiveByFive gets Low, Medium
 * and High through addLevels. The colour constants are used both for those levels and in
 * matrixJson, so the diagram payload agrees with the seeded legend. Static save is the row helper
 * used here and by QuestionData.
 */
package kd.pmc.pmrp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds the risk screens' data through the platform API, on a fresh host. */
public class RiskData {
    /**
     * Saved with this explicit id, so it can be passed as createorg before any other row exists.
     */
    public final long org = 100000L;
    public long otherOrg;
    public long scheme;
    public long fiveByFive;
    public long userA;
    public long userB;
    public long project;
    public long otherProject;
    public long wbs;
    public long otherWbs;
    public long task;
    public long otherTask;
    public long statusAdd;
    public long statusOpen;
    public long statusClose;

    public RiskData() {
        Host.reset();
        save("bos_org", "id", org, "number", "ORG", "name", "Main org");
        otherOrg = save("bos_org", "number", "ORG2", "name", "Other org");
        // Default scheme with a 5 by 3 scope but no risk levels, so a form picking it finds no
        // level rows.
        scheme = save("pmrp_riskparaset", "number", "RPS-01", "name", "5 x 5", "status", "C", "createorg", org,
                "isdefault", true, "crosspara", "B", "crossscope", "1,2,3,4,5", "verticalaxisscope", "1,2,3");
        fiveByFive = save("pmrp_riskparaset", "number", "RPS-55", "status", "C", "createorg", org, "crosspara", "B",
                "crossscope", "1,2,3,4,5", "verticalaxisscope", "1,2,3,4,5");
        addLevels(fiveByFive);
        userA = save("bos_user", "number", "U1", "name", "Ann");
        userB = save("bos_user", "number", "U2", "name", "Bob");
        // Built by hand instead of through save because the team entry row must be added on the
        // collection, which makes userA the only team member of project.
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        p.set("number", "P001");
        p.getDynamicObjectCollection("team").addNew().set("user", userA);
        SaveServiceHelper.save(new DynamicObject[] {p});
        project = (Long) p.getPkValue();
        otherProject = save("pmpd_project", "number", "P002");
        wbs = save("pmts_wbs", "number", "W1", "projectnum", project);
        otherWbs = save("pmts_wbs", "number", "W2", "projectnum", otherProject);
        task = save("pmts_task", "number", "T1", "projectnum", project, "wbs", wbs);
        otherTask = save("pmts_task", "number", "T2", "projectnum", otherProject, "wbs", otherWbs);
        // Type codes "0", "50" and "100", one status per type.
        statusAdd = save("pmrp_riskstatus", "number", "01", "name", "New", "type", "0");
        statusOpen = save("pmrp_riskstatus", "number", "02", "name", "Tracking", "type", "50");
        statusClose = save("pmrp_riskstatus", "number", "03", "name", "Closed", "type", "100");
    }

    public static final String LOW = "#00ff00";
    public static final String MEDIUM = "#ffff00";
    public static final String HIGH = "#ff0000";

    /** Gives the scheme the levels Low, Medium and High with their colours. */
    public void addLevels(long schemeId) {
        // Appends one entryentity2 row per level, in the order Low, Medium, High, each pointing at
        // a newly saved pmrp_risklevel, then saves the scheme once; a second call would append
        // three more rows.
        DynamicObject s = BusinessDataServiceHelper.loadSingle(schemeId, "pmrp_riskparaset");
        String[][] levels = {{"Low", LOW}, {"Medium", MEDIUM}, {"High", HIGH}};
        for (String[] level : levels) {
            DynamicObject row = s.getDynamicObjectCollection("entryentity2").addNew();
            row.set("risklevel", save("pmrp_risklevel", "name", level[0]));
            row.set("riskgradeexplain", level[0] + " risk");
            row.set("riskgradecolorval", level[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {s});
    }

    /** The diagram's saveData payload for a 5 x 5 matrix: x + y up to 4 low, up to 7 medium, else high. */
    public static String matrixJson() {
        // Cells go x outer, y inner, so 25 entries with (5,5) last at index 24; x + y runs 2 to
        // 10, e.g. (1,1)=2 and (2,2)=4 low, (3,4)=7 medium, (4,4)=8 high.
        StringBuilder bg = new StringBuilder();
        for (int x = 1; x <= 5; x++) {
            for (int y = 1; y <= 5; y++) {
                String color = x + y <= 4 ? LOW : x + y <= 7 ? MEDIUM : HIGH;
                // A comma is prepended to every cell after the first, giving entries like
                // ["1","1","#00ff00"].
                bg.append(bg.length() == 0 ? "" : ",").append("[\"").append(x).append("\",\"").append(y)
                        .append("\",\"").append(color).append("\"]");
            }
        }
        // Legend lists the three colours with descs equal to the level names addLevels saves.
        return "{\"bg\":[" + bg + "],\"prevBg\":[{\"value\":\"" + LOW + "\",\"desc\":\"Low\"},{\"value\":\""
                + MEDIUM + "\",\"desc\":\"Medium\"},{\"value\":\"" + HIGH + "\",\"desc\":\"High\"}]}";
    }

    /** Saves a row of the entity from name/value pairs and returns its id. */
    public static long save(String entity, Object... values) {
        // values alternate field name and value; an odd count makes values[i + 1] throw, and the
        // returned id relies on the key being a Long after the save.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return (Long) o.getPkValue();
    }

    /** A risk register of the project with the given bill status and risk status. */
    public long register(String billStatus, long riskStatus, long orgId) {
        // The bill number joins "RR-", the bill status and the status id; every register uses
        // project and the default scheme, only the org varies.
        return save("pmrp_riskregister", "billno", "RR-" + billStatus + riskStatus, "billstatus", billStatus,
                "org", orgId, "project", project, "riskparaset", scheme, "riskstatus", riskStatus);
    }
}
