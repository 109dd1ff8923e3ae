/*
 * Tests the helper that opens the material requirement insert form from a node of the
 * single-project bench. Each test opens a fresh bench with seeded data and takes its business
 * operation edit plugin, which it passes with the bench to the helper. The first test checks the
 * shown form for a task node and then for a wbs node. The second test checks that another entity
 * number is refused with an exception.
 */
package kd.pmc.pmts.formplugin.workbench.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmts.BenchData;
import kd.pmc.pmts.common.util.workbench.SingleProjectBenchUtil;

/** The material requirement quick add (QuickAddNewHelper) from the bench. */
class QuickAddNewHelperTest {
    private BenchData d;
    private AbstractFormPlugin busi;

    @BeforeEach
    void open() {
        d = new BenchData();
        d.open();
        // This reads the plugin from the opened bench, so it must come after d.open().
        busi = SingleProjectBenchUtil.getBusiOpEdit(d.bench);
    }

    @Test
    void quickAddOpensTheRequirementOfTheNodesProjectWbsAndTask() {
        QuickAddNewHelper.quickAddNewMaterialRequirement(d.bench, busi, "pmts_task", d.task);
        FormView form = d.lastShown();
        assertEquals("pmts_matreqlist_insert", form.getFormId());
        assertEquals(OperationStatus.ADDNEW, form.getFormShowParameter().getStatus());
        assertEquals(ShowType.Modal, form.getFormShowParameter().getOpenStyle().getShowType());
        Map<String, Object> params = form.getFormShowParameter().getCustomParams();
        assertEquals(d.project, params.get("newadd_param_project"));
        assertEquals(d.wbs, params.get("newadd_param_wbs"));
        assertEquals(d.task, params.get("newadd_param_task"));
        assertEquals("addmaterial", form.getFormShowParameter().getCloseCallBack().getActionId());
        // The new form's model is also filled in: its wbs field holds an object keyed by the
        // node's wbs, as well as the wbs custom param.
        assertEquals(d.wbs, ((DynamicObject) form.getModel().getValue("wbs")).getPkValue());

        QuickAddNewHelper.quickAddNewMaterialRequirement(d.bench, busi, "pmts_wbs", d.wbs);
        params = d.lastShown().getFormShowParameter().getCustomParams();
        // A wbs node has no task, so the task param is 0L. It must be a Long, since assertEquals
        // uses equals and an Integer 0 would not match.
        assertEquals(0L, params.get("newadd_param_task"));
        assertEquals(d.wbs, params.get("newadd_param_wbs"));
    }

    @Test
    void otherEntitiesAreRefused() {
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                () -> QuickAddNewHelper.quickAddNewMaterialRequirement(d.bench, busi, "pmpd_project", d.project));
        // The message is compared in full, including the quoted entity number.
        assertEquals("实体“pmpd_project”暂不支持新增物料需求。", e.getMessage());
    }
}
