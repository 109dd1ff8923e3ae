/*
 * Checks the project production list pmts_production_list. A picked task must bring its WBS and
 * project, and the unit picker needs a material before it offers that material's units. Push of an
 * unaudited list and delete of a pushed list must each be refused with a message naming the bill
 * number. Each test starts from a fresh BillData seed and a newly opened form.
 */
package kd.pmc.pmts.formplugin.bill;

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

class ProjectProductBillPluginTest {
    private BillData data;
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void open() {
        data = new BillData();
        view = Host.openForm("pmts_production_list", null);
        model = view.getModel();
    }

    @Test
    void pickedTaskBringsItsWbsAndProject() { // B16
        // With otherWbs set, the task picker offers only otherTask. Picking task directly still
        // overwrites WBS and project with the task's own.
        model.setValue("wbs", data.otherWbs);
        assertEquals(Collections.singletonList(data.otherTask), view.f7Choices("task", -1));
        view.pickF7("task", -1, data.task);
        assertEquals(Arrays.asList(data.wbs, data.project), Arrays.asList(id(view, "wbs"), id(view, "project")));
    }

    @Test
    void unitPickerOffersTheMaterialsUnitsAndManufacturingUnit() { // B17
        assertNull(view.openF7("unit", -1));
        assertEquals("请选择物料信息。", lastMessage(view));
        model.setValue("materialno", data.material);
        // Here the offered units are box and kg, which differs from the demand list's pcs and box.
        assertEquals(Arrays.asList(data.box, data.kg), view.f7Choices("unit", -1));
    }

    @Test
    void pushedListCannotBeDeleted() { // B18
        model.setValue("billno", "PL-1");
        view.invokeOperation("push");
        assertEquals("项目生产清单PL-1未审核，无法下推。", lastMessage(view));
        // ispush is set without an audit, so the delete is refused because the list counts as
        // pushed.
        model.setValue("ispush", true);
        view.invokeOperation("delete");
        assertEquals("项目生产清单“PL-1”已生成生产工单，不允许删除。", lastMessage(view));
    }
}
