/*
 * Checks that the field definition keeps its prjname row fixed at the top. A definition saved with
 * three entry rows is opened. Deleting or moving that row is refused with a message, while
 * deleting another row works.
 */
package kd.pmc.pmts.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The workbench field definition (pmts_wkbenchfield_def). */
class WorkBenchFieldDefEditTest {
    @Test
    void theProjectStructureRowStaysFirst() {
        Host.reset();
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("pmts_wkbenchfield_def");
        for (String key : new String[] {"prjname", "qty", "bill"}) {
            d.getDynamicObjectCollection("fielddefentry").addNew().set("fieldindentif", key);
        }
        SaveServiceHelper.save(new DynamicObject[] {d});
        FormView v = Host.openBill("pmts_wkbenchfield_def", d.getPkValue());
        v.invokeOperation("fielddef_deleteentry");
        assertEquals("选中行是项目结构，不允许删除。", v.getMessages().get(0));
        // Moving the first row down and moving row 1 up into its place are both refused; the count
        // of three messages shows each attempt added one.
        v.invokeOperation("moveentrydown");
        v.getModel().setEntryCurrentRowIndex("fielddefentry", 1);
        v.invokeOperation("moveentryup");
        assertEquals("选中行是项目结构，不允许移动。", v.getMessages().get(1));
        assertEquals(3, v.getMessages().size());
        assertEquals(3, v.getModel().getEntryRowCount("fielddefentry"));
        // Row 2 is an ordinary field, so its delete succeeds without a message.
        v.getModel().setEntryCurrentRowIndex("fielddefentry", 2);
        v.invokeOperation("fielddef_deleteentry");
        assertEquals(2, v.getModel().getEntryRowCount("fielddefentry"));
        assertEquals(3, v.getMessages().size());
    }
}
