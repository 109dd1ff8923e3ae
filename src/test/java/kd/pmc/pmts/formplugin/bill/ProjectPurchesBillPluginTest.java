/*
 * Covers the project purchase list pmts_purchase_list. Its project, WBS and task pickers narrow
 * one another in both directions, and a set WBS or task fills the fields above it. The unit picker
 * needs a material first. Long configuration and parameter texts are cut down into outline fields.
 * Each test opens a new form on a fresh BillData seed.
 */
package kd.pmc.pmts.formplugin.bill;

import static kd.pmc.pmrp.RiskData.save;
import static kd.pmc.pmts.BillData.id;
import static kd.pmc.pmts.BillData.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmts.BillData;

class ProjectPurchesBillPluginTest {
    private BillData data;
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void open() {
        data = new BillData();
        view = Host.openForm("pmts_purchase_list", null);
        model = view.getModel();
    }

    @Test
    void projectWbsAndTaskPickersNarrowEachOther() { // B19
        // With nothing set, the task picker offers both seeded tasks.
        assertEquals(Arrays.asList(data.task, data.otherTask), view.f7Choices("task", -1));
        model.setValue("project", data.project);
        assertEquals(Collections.singletonList(data.wbs), view.f7Choices("wbs", -1));
        assertEquals(Collections.singletonList(data.task), view.f7Choices("task", -1));
        // A WBS set after the project steers both pickers: tasks follow otherWbs, and the project
        // picker offers only otherWbs's project.
        model.setValue("wbs", data.otherWbs);
        assertEquals(Collections.singletonList(data.otherTask), view.f7Choices("task", -1));
        assertEquals(Collections.singletonList(data.otherProject), view.f7Choices("project", -1));
        // Setting task then narrows the WBS and project pickers back to that task's own entries.
        model.setValue("task", data.task);
        assertEquals(Collections.singletonList(data.wbs), view.f7Choices("wbs", -1));
        assertEquals(Collections.singletonList(data.project), view.f7Choices("project", -1));
    }

    @Test
    void wbsPickerOfATaskWithoutWbsOffersTheProjectsWbs() { // B19
        // Task t3 has a project but no WBS, so the WBS picker falls back to that project's WBS.
        model.setValue("task", save("pmts_task", "number", "t3", "projectnum", data.project));
        assertEquals(Collections.singletonList(data.wbs), view.f7Choices("wbs", -1));
    }

    @Test
    void unitPickerOffersPurchaseUnitAndTheMaterialsUnits() { // B20
        assertNull(view.openF7("unit", -1));
        assertEquals("请选择物料信息。", lastMessage(view));
        model.setValue("materielno", data.material);
        // Purchase lists offer box and metre for the same material.
        assertEquals(Arrays.asList(data.box, data.metre), view.f7Choices("unit", -1));
    }

    @Test
    void wbsAndTaskFillWhatIsAboveThem() { // B21
        // Setting a WBS fills its project; setting a task then replaces both WBS and project with
        // the task's.
        model.setValue("wbs", data.otherWbs);
        assertEquals(data.otherProject, id(view, "project"));
        model.setValue("task", data.task);
        assertEquals(Arrays.asList(data.wbs, data.project), Arrays.asList(id(view, "wbs"), id(view, "project")));
    }

    @Test
    void longTextsAreCutForTheOutline() { // B22
        // Builds a 300-character text from thirty copies of ten digits.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            text.append("0123456789");
        }
        model.setValue("configstand_tag", text.toString());
        // Text over 255 characters becomes its first 252 plus three dots, 255 in all. A text of
        // exactly 255 characters is copied whole.
        assertEquals(text.substring(0, 252) + "...", model.getValue("configstand"));
        model.setValue("techparams_tag", text.substring(0, 255));
        assertEquals(text.substring(0, 255), model.getValue("techparams"));
    }
}
