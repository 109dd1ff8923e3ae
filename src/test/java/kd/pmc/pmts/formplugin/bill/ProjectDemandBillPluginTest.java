/*
 * Exercises the project demand list form pmts_demand_list. It checks how the project, WBS and task
 * pickers narrow and fill one another, and that the unit and BOM pickers refuse to open before a
 * material is chosen. It also checks the default apply date and the guards on push, unaudit and
 * delete. Before each test a fresh BillData seed is built and a blank form opened. Every check
 * runs through the view's F7 and operation calls and reads back the model's values or the view's
 * messages.
 */
package kd.pmc.pmts.formplugin.bill;

import static kd.pmc.pmrp.RiskData.save;
import static kd.pmc.pmts.BillData.id;
import static kd.pmc.pmts.BillData.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.BillData;

class ProjectDemandBillPluginTest {
    private BillData data;
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void open() {
        data = new BillData();
        view = Host.openForm("pmts_demand_list", null);
        model = view.getModel();
    }

    @Test
    void projectWbsAndTaskPickersFollowEachOther() { // B11
        // With no project set, the WBS picker offers both seeded WBS entries.
        assertEquals(Arrays.asList(data.wbs, data.otherWbs), view.f7Choices("wbs", -1));
        model.setValue("project", data.project);
        assertEquals(Collections.singletonList(data.wbs), view.f7Choices("wbs", -1));
        assertEquals(Collections.singletonList(data.task), view.f7Choices("task", -1));

        // Picking a task while no project is set must fill that task's WBS and project. From then
        // on those pickers offer only those entries.
        model.setValue("project", null);
        view.pickF7("task", -1, data.otherTask);
        assertEquals(Arrays.asList(data.otherWbs, data.otherProject), Arrays.asList(id(view, "wbs"), id(view, "project")));
        assertEquals(Collections.singletonList(data.otherProject), view.f7Choices("project", -1));
        assertEquals(Collections.singletonList(data.otherWbs), view.f7Choices("wbs", -1));

        // With the task cleared, picking a WBS fills its project and leaves the task empty.
        model.setValue("task", null);
        view.pickF7("wbs", -1, data.wbs);
        assertEquals(data.project, id(view, "project"));
        assertNull(model.getValue("task"));
    }

    @Test
    void unitPickerOffersTheMaterialsUnitsAndBaseUnit() { // B12
        // openF7 returns null when the picker is refused, and the message asks for a material
        // first.
        assertNull(view.openF7("unit", -1));
        assertEquals("请选择物料信息。", lastMessage(view));
        model.setValue("materiel", data.material);
        assertEquals(Arrays.asList(data.pcs, data.box), view.f7Choices("unit", -1));
        view.pickF7("unit", -1, data.box);
        assertEquals(data.box, id(view, "unit"));
        assertNull(model.getValue("project"));
    }

    @Test
    void bomPickerOffersAuditedBomsOfTheMaterial() { // B13
        // Three BOMs are saved. BOM1 has the material and status C, BOM2 has the material but
        // status A, and BOM3 has status C but another material. So only BOM1 may be offered.
        long bom = save("bd_bom", "number", "BOM1", "material", data.material, "status", "C");
        save("bd_bom", "number", "BOM2", "material", data.material, "status", "A");
        save("bd_bom", "number", "BOM3", "material", save("bd_material", "number", "M2"), "status", "C");
        assertNull(view.openF7("bom", -1));
        assertEquals("请选择物料信息。", lastMessage(view));
        model.setValue("materiel", data.material);
        assertEquals(Collections.singletonList(bom), view.f7Choices("bom", -1));
    }

    @Test
    void newListIsAppliedToday() { // B14
        Date applied = (Date) model.getValue("applydate");
        // The default must lie within one minute of now, which leaves room for slow test runs.
        assertTrue(Math.abs(System.currentTimeMillis() - applied.getTime()) < 60_000L);
    }

    @Test
    void pushNeedsAuditAndAPushedListCannotGoBack() { // B15
        model.setValue("billno", "DL-1");
        view.invokeOperation("push");
        assertEquals("项目需求清单DL-1未审核，无法下推。", lastMessage(view));
        view.invokeOperation("audit");
        // After audit, a push must add no message, so the message count before and after is
        // compared.
        int shown = view.getMessages().size();
        view.invokeOperation("push");
        assertEquals(shown, view.getMessages().size());

        // With ispush set, unaudit and delete are both refused. The status stays C and the row
        // remains in the database.
        model.setValue("ispush", true);
        view.invokeOperation("unaudit");
        assertEquals("项目需求清单“DL-1”已生成项目采购清单，不允许反审核。", lastMessage(view));
        assertEquals("C", model.getValue("billstatus"));
        view.invokeOperation("delete");
        assertEquals("项目需求清单“DL-1”已生成项目采购清单，不允许删除。", lastMessage(view));
        Object pk = model.getDataEntity().getPkValue();
        assertTrue(QueryServiceHelper.exists("pmts_demand_list", pk));

        // Clearing ispush lets the same delete go through and remove the row.
        model.setValue("ispush", false);
        view.invokeOperation("delete");
        assertFalse(QueryServiceHelper.exists("pmts_demand_list", pk));
    }
}
