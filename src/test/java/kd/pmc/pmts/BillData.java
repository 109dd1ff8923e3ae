/*
 * Seeds a fresh host for the project bill tests: one org, three users and two projects with teams.
 * It also adds one WBS and one task for each project, measure units with some fixed ids, and a
 * material with several units. assertTeamPicker uses these teams to check a user picker in a
 * bill's entry. It walks the picker through no project, a chosen project and a changed project,
 * checking both the offered users and the clearing of picked ones.
 */
package kd.pmc.pmts;

import static kd.pmc.pmrp.RiskData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Seeds the project bills' data through the platform API, on a fresh host. */
public class BillData {
    /**
     * userA is saved with fixed id 1; userB and userC get generated ids.
     */
    public final long userA;
    public final long userB;
    public final long userC;
    public final long project;
    public final long otherProject;
    public final long wbs;
    public final long otherWbs;
    public final long task;
    public final long otherTask;
    /**
     * These three units are saved in the constructor with these exact ids, so tests can use them
     * as constants.
     */
    public static final long SECOND = 8L;
    public static final long MINUTE = 9L;
    public static final long HOUR = 10L;
    /**
     * These units get generated ids, read back from the saves below.
     */
    public final long pcs;
    public final long box;
    public final long kg;
    public final long metre;
    public final long material;

    public BillData() {
        // Clears the store first, so each instance sees only the rows it saves.
        Host.reset();
        save("bos_org", "id", 100000L, "number", "ORG", "name", "Main org");
        userA = save("bos_user", "id", 1L, "number", "U1", "name", "Ann");
        userB = save("bos_user", "number", "U2", "name", "Bob");
        userC = save("bos_user", "number", "U3", "name", "Cy");
        // The project's team is userA and userB, and the other project's only member is userC. The
        // picker expectations rest on this.
        project = project("P001", userA, userB);
        otherProject = project("P002", userC);
        wbs = save("pmts_wbs", "number", "W1", "projectnum", project);
        otherWbs = save("pmts_wbs", "number", "W2", "projectnum", otherProject);
        // The two tasks differ in percenttype: 2 here and 3 on the other task.
        task = save("pmts_task", "number", "t1", "projectnum", project, "wbs", wbs, "percenttype", "2");
        otherTask = save("pmts_task", "number", "t2", "projectnum", otherProject, "wbs", otherWbs, "percenttype", "3");
        save("bd_measureunits", "id", SECOND, "name", "s");
        save("bd_measureunits", "id", MINUTE, "name", "min");
        save("bd_measureunits", "id", HOUR, "name", "h");
        pcs = save("bd_measureunits", "name", "pcs");
        box = save("bd_measureunits", "name", "box");
        kg = save("bd_measureunits", "name", "kg");
        metre = save("bd_measureunits", "name", "m");
        // Base unit pcs, manufacturing unit kg and purchase unit metre. Box is added below as an
        // extra multi measure unit.
        material = save("bd_material", "number", "M1", "baseunit", pcs, "mftunit", kg, "purchaseunit", metre);
        DynamicObject m = BusinessDataServiceHelper.loadSingle(material, "bd_material");
        // masterid points at the material's own id, which exists only after the first save, so a
        // second save is needed.
        m.set("masterid", material);
        SaveServiceHelper.save(new DynamicObject[] {m});
        save("bd_multimeasureunit", "materialid", material, "measureunitid", box);
    }

    private static long project(String number, long... team) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("pmpd_project");
        p.set("number", number);
        for (long user : team) {
            // Adds one team entry row per user, in the order given.
            p.getDynamicObjectCollection("team").addNew().set("user", user);
        }
        SaveServiceHelper.save(new DynamicObject[] {p});
        return (Long) p.getPkValue();
    }

    /** The id of a basedata value of the form (0 when empty). */
    public static long id(FormView view, String field) {
        DynamicObject o = (DynamicObject) view.getModel().getValue(field);
        // An empty field gives 0 instead of null, so callers can compare the result with a long.
        return o == null ? 0L : (Long) o.getPkValue();
    }

    public static String lastMessage(FormView view) {
        // Reads the newest message and throws when none has been shown.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * A user picker in the entry of a bill offers every user without a project, the project's
     * team with one, and is cleared on every row when the project changes.
     */
    public void assertTeamPicker(String formId, String projectField, String userField) {
        FormView view = Host.openForm(formId, null);
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().createNewEntryRow("entryentity");
        // With no project chosen, row 0 offers all three users in the order A, B, C.
        assertEquals(Arrays.asList(userA, userB, userC), view.f7Choices(userField, 0));
        view.getModel().setValue(projectField, project);
        // Once the project is set, row 1 offers only its team.
        assertEquals(Arrays.asList(userA, userB), view.f7Choices(userField, 1));
        view.pickF7(userField, 0, userA);
        view.pickF7(userField, 1, userB);
        // Switching to the other project must clear the user on both rows. Row 0 then offers only
        // that project's team, userC.
        view.getModel().setValue(projectField, otherProject);
        assertNull(view.getModel().getValue(userField, 0));
        assertNull(view.getModel().getValue(userField, 1));
        assertEquals(Collections.singletonList(userC), view.f7Choices(userField, 0));
    }
}
