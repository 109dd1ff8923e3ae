/*
 * Opens a new pmts_equipmentrelease bill over ReleaseData and checks what its fields fill in. A
 * device fills one engine row per engine. A resource plan chosen from the list behind the plan
 * number sets the plan id, licence group and project list, and the plan then bounds the licence
 * group picker. The project brings manufacturer names, and new and copied bills read the
 * organisation's name and address from the current organisation record.
 */
package kd.pmc.pmts.formplugin.release;

import static kd.pmc.pmts.ReleaseData.lastMessage;
import static kd.pmc.pmts.ReleaseData.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.ReleaseData;

class EquipmentReleaseEditPluginTest {
    private ReleaseData data;
    private FormView bill;
    private IDataModel model;

    @BeforeEach
    void open() {
        data = new ReleaseData();
        bill = Host.openForm("pmts_equipmentrelease", null);
        model = bill.getModel();
    }

    /** Clicks the plan number and picks the plan in the list that opens; returns that list. */
    private ListView choosePlan(long plan) {
        // The click opens the plan list as the newest shown form. Data goes back to the bill
        // before the list is closed, and the closed view is returned so tests can still inspect
        // it.
        bill.click("resplannum");
        ListView plans = (ListView) bill.getShownForms().get(bill.getShownForms().size() - 1);
        plans.selectRows(plan);
        plans.returnDataToParent(plans.getSelectedRows());
        plans.close();
        return plans;
    }

    @Test
    void deviceFillsTheEngineRows() {
        model.setValue("device", data.device);
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        // The seeded device has two engines; each row carries sequence, location, creator and
        // creation date.
        assertEquals(2, rows.size());
        assertEquals("ENG-1", rows.get(0).getString("engineseq"));
        assertEquals("Left wing", rows.get(0).getString("location"));
        assertEquals(data.me, pk(rows.get(0).get("egcreater")));
        assertEquals(data.built, rows.get(0).getDate("egcreatedate"));
        assertEquals("ENG-2", rows.get(1).getString("engineseq"));
        model.setValue("device", null);
        // Clearing the device removes every engine row.
        assertEquals(0, model.getEntryRowCount("entryentity"));
    }

    @Test
    void pickedResourcePlanFillsPlanLicenceGroupAndProjects() {
        ListView plans = choosePlan(data.plan);
        assertEquals("pmpd_resourceplan_pro", plans.getFormId());
        assertEquals("entry_project", ((ListShowParameter) plans.getFormShowParameter()).getSelectedEntity());
        // Both seeded plans are offered, including emptyPlan, which has no issuing body.
        assertEquals(Arrays.asList(data.plan, data.emptyPlan), plans.getRowPks());
        assertEquals("RP-01", model.getValue("resplannum"));
        assertEquals(data.plan, model.getValue("resplanid"));
        assertEquals(data.groupA, pk(model.getValue("licensegroup")));
        List<Object> projects = new ArrayList<>();
        for (DynamicObject row : (DynamicObjectCollection) model.getValue("projects")) {
            projects.add(pk(row.get("fbasedataid")));
        }
        // projects is a multi-value collection whose rows hold the project under fbasedataid. Both
        // plan projects are copied in order, and the single project field gets twoBodies.
        assertEquals(Arrays.asList(data.project, data.twoBodies), projects);
        assertEquals(data.twoBodies, pk(model.getValue("project")));
    }

    @Test
    void clearingThePlanNumberClearsPlanAndProjects() {
        choosePlan(data.plan);
        model.setValue("resplannum", "");
        // Once the number is cleared, the plan id drops back to 0 rather than null.
        assertEquals(0L, model.getValue("resplanid"));
        assertTrue(((DynamicObjectCollection) model.getValue("projects")).isEmpty());
        assertNull(model.getValue("project"));
    }

    @Test
    void licenceGroupPickerOffersThePlansIssuingBodies() {
        assertNull(bill.openF7("licensegroup", -1));
        assertEquals("请选择检修主资源计划。", lastMessage(bill));
        // The picker reads the plan id field, so setting resplanid directly is enough; emptyPlan
        // yields a message instead of choices.
        model.setValue("resplanid", data.emptyPlan);
        assertNull(bill.openF7("licensegroup", -1));
        assertEquals("请维护检修主资源计划的发证机构信息。", lastMessage(bill));
        model.setValue("resplanid", data.plan);
        assertEquals(Arrays.asList(data.groupA), bill.f7Choices("licensegroup", -1));
    }

    @Test
    void projectBringsTheEngineAndModelManufacturers() {
        model.setValue("project", data.project);
        assertEquals("CFM International", model.getValue("engmodelct"));
        assertEquals("Airbus", model.getValue("manufactur"));
    }

    @Test
    void newAndCopiedBillsTakeTheCurrentOrgInfo() {
        assertEquals("Main org", model.getValue("coname"));
        assertEquals("1 Dock Road", model.getValue("coaddress"));
        bill.invokeOperation("save");
        DynamicObject org = BusinessDataServiceHelper.loadSingle(data.org, "bos_org");
        // The organisation is renamed after the bill is saved, so the copy showing the new name
        // proves that copying reads the organisation again rather than keeping the saved text.
        org.set("name", "Main org (renamed)");
        SaveServiceHelper.save(new DynamicObject[] {org});
        FormView copy = Host.copyBill("pmts_equipmentrelease", model.getDataEntity().getPkValue());
        assertEquals("Main org (renamed)", copy.getModel().getValue("coname"));
    }
}
