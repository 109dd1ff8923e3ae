package kd.pmc.pmrp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds the risk screens' data through the platform API, on a fresh host. */
public class RiskData {
    public final long org = 100000L;
    public long otherOrg;
    public long scheme;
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
        scheme = save("pmrp_riskparaset", "number", "RPS-01", "name", "5 x 5", "status", "C", "createorg", org,
                "isdefault", true, "crosspara", "B", "crossscope", "1,2,3,4,5", "verticalaxisscope", "1,2,3");
        userA = save("bos_user", "number", "U1", "name", "Ann");
        userB = save("bos_user", "number", "U2", "name", "Bob");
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
        statusAdd = save("pmrp_riskstatus", "number", "01", "name", "New", "type", "0");
        statusOpen = save("pmrp_riskstatus", "number", "02", "name", "Tracking", "type", "50");
        statusClose = save("pmrp_riskstatus", "number", "03", "name", "Closed", "type", "100");
    }

    /** Saves a row of the entity from name/value pairs and returns its id. */
    public static long save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return (Long) o.getPkValue();
    }

    /** A risk register of the project with the given bill status and risk status. */
    public long register(String billStatus, long riskStatus, long orgId) {
        return save("pmrp_riskregister", "billno", "RR-" + billStatus + riskStatus, "billstatus", billStatus,
                "org", orgId, "project", project, "riskparaset", scheme, "riskstatus", riskStatus);
    }
}
