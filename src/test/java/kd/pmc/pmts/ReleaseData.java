/*
 * Seeds a reset host with release bill data and keeps the saved primary keys in public fields for
 * tests. It saves, in this order, an org with a fixed id and three unnamed-number departments, a
 * user who belongs to two of them, three licence groups, three projects that differ in issuing
 * bodies, two MRO orders, a device with two engine rows and three resource plans. Projects are
 * saved before the orders and plans that point at their ids, and the first project is reloaded and
 * saved again to add its engine type and equipment model. Two static helpers read a view's last
 * message and the id held by a basedata value.
 */
package kd.pmc.pmts;

import static kd.pmc.pmrp.RiskData.save;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds the release bills' data: org, user with departments, issuing bodies, projects, orders, a device and plans. */
public class ReleaseData {
    /**
     * A fixed id rather than a generated one: the org is saved with this id given explicitly, so
     * tests can refer to it directly.
     */
    public final long org = 100000L;
    public final long me = 1L;
    public final long deptA;
    public final long deptB;
    public final long groupA;
    public final long groupB;
    /** One issuing body (groupA), an engine type and an equipment model. */
    public final long project;
    /** Two issuing bodies; the main project. */
    public final long twoBodies;
    /**
     * Project P003, saved with no issuebody rows; it is the only project on dailyOrder.
     */
    public final long noBody;
    /** Not daily (dailyexptype 0): rows of project and twoBodies. */
    public final long order;
    public final Object[] orderRows = new Object[2];
    /** Daily: a row of noBody. */
    public final long dailyOrder;
    /** Two engine rows. */
    public final long device;
    /**
     * Stamped as egcreatedate on each engine row of the device, together with egcreater set to me.
     */
    public final Date built = new Date(1_600_000_000_000L);
    /** Audited: issuing body groupA, projects project and twoBodies. */
    public final long plan;
    /** Audited, no issuing body and no project. */
    public final long emptyPlan;

    public ReleaseData() {
        Host.reset();
        save("bos_org", "id", org, "name", "Main org", "contactaddress", "1 Dock Road");
        deptA = save("bos_org", "name", "Hangar A");
        deptB = save("bos_org", "name", "Hangar B");
        // A third department kept in no field and not among the user's departments.
        save("bos_org", "name", "Paint shop");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", me);
        user.set("name", "Me");
        // Each entryentity row links the user to one department, so the user has deptA and deptB
        // and not the third.
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", deptA);
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", deptB);
        SaveServiceHelper.save(new DynamicObject[] {user});
        groupA = save("pmpd_licensegroup", "number", "CAAC");
        groupB = save("pmpd_licensegroup", "number", "EASA");
        // A third licence group that no project or plan below refers to.
        save("pmpd_licensegroup", "number", "FAA");
        long engineType = save("mpdm_enginetype", "name", "CFM56", "manufacturer", "CFM International");
        long model = save("mpdm_equipmodel", "name", "A320", "manufacturer", "Airbus");
        project = project("P001", false, groupA);
        // The project helper sets only number, main flag and issuing bodies, so the engine type
        // and equipment model are added by loading the saved project and saving it again.
        DynamicObject p = BusinessDataServiceHelper.loadSingle(project, "pmpd_project");
        p.set("enginetype", engineType);
        p.set("engineequipmodel", model);
        SaveServiceHelper.save(new DynamicObject[] {p});
        twoBodies = project("P002", true, groupA, groupB);
        noBody = project("P003", false);
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("pom_mroorder");
        o.set("billno", "MRO-01");
        o.getDynamicObjectCollection("treeentryentity").addNew().set("project", project);
        o.getDynamicObjectCollection("treeentryentity").addNew().set("project", twoBodies);
        SaveServiceHelper.save(new DynamicObject[] {o});
        // The primary key is read from the object after the save call.
        order = (Long) o.getPkValue();
        for (int i = 0; i < orderRows.length; i++) {
            // Row ids are read back from the saved order in insertion order: index 0 is the row of
            // project, index 1 the row of twoBodies.
            orderRows[i] = o.getDynamicObjectCollection("treeentryentity").get(i).getPkValue();
        }
        o = BusinessDataServiceHelper.newDynamicObject("pom_mroorder");
        // The second order has no billno and sets dailyexptype; its single row points at noBody.
        o.set("dailyexptype", 1L);
        o.getDynamicObjectCollection("treeentryentity").addNew().set("project", noBody);
        SaveServiceHelper.save(new DynamicObject[] {o});
        dailyOrder = (Long) o.getPkValue();
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("mpdm_materialmtcinfo");
        for (String seq : new String[] {"ENG-1", "ENG-2"}) {
            DynamicObject row = d.getDynamicObjectCollection("engineentry").addNew();
            row.set("engineseq", seq);
            // The location follows the sequence suffix: ENG-1 gets Left wing and ENG-2 gets Right
            // wing.
            row.set("location", seq.endsWith("1") ? "Left wing" : "Right wing");
            row.set("egcreater", me);
            row.set("egcreatedate", built);
        }
        SaveServiceHelper.save(new DynamicObject[] {d});
        device = (Long) d.getPkValue();
        // Only RP-01 and RP-02 are kept in fields; RP-03 has status A instead of C and lists
        // groupA and project only.
        plan = plan("RP-01", "C", new long[] {groupA}, project, twoBodies);
        // An empty group array and no project arguments leave both lisgroup and entry_project
        // without rows.
        emptyPlan = plan("RP-02", "C", new long[0]);
        plan("RP-03", "A", new long[] {groupA}, project);
    }

    /**
     * Adds one issuebody row per given id in argument order; with no ids, as for P003, the
     * collection stays empty.
     */
    private static long project(String number, boolean main, long... issuingBodies) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        p.set("number", number);
        p.set("ismain", main);
        for (long body : issuingBodies) {
            p.getDynamicObjectCollection("issuebody").addNew().set("fbasedataid", body);
        }
        SaveServiceHelper.save(new DynamicObject[] {p});
        return (Long) p.getPkValue();
    }

    /**
     * Groups come as an array because projects already take the varargs slot; each project is
     * written to the row field projcet.
     */
    private static long plan(String billNo, String status, long[] groups, long... projects) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("pmpd_resourceplan");
        p.set("billno", billNo);
        p.set("billstatus", status);
        for (long group : groups) {
            p.getDynamicObjectCollection("lisgroup").addNew().set("fbasedataid", group);
        }
        for (long project : projects) {
            p.getDynamicObjectCollection("entry_project").addNew().set("projcet", project);
        }
        SaveServiceHelper.save(new DynamicObject[] {p});
        return (Long) p.getPkValue();
    }

    /**
     * Needs at least one message: with none the index is -1 and the get call fails.
     */
    public static String lastMessage(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /** The id of a basedata value of a view's model (0 when empty). */
    public static Object pk(Object value) {
        // Returns the Long 0 for null so callers can compare with equals; a non-null value that is
        // not a DynamicObject fails the cast.
        return value == null ? 0L : ((DynamicObject) value).getPkValue();
    }
}
