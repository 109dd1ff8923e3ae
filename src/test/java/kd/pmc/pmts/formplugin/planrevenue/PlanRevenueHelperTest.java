/*
 * Checks that PlanRevenueHelper.openPlanRevenue opens a new plan revenue bill, locked to the
 * project, when the project has none yet, and opens the stored bill for editing once one has been
 * saved. The first call is modal and the second uses a new main tab, so the test also checks that
 * the requested show type reaches the shown parameter.
 */
package kd.pmc.pmts.formplugin.planrevenue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmts.PlanRevenueData;

class PlanRevenueHelperTest {
    @Test
    void opensTheProjectsBillOrANewOneForTheProject() {
        PlanRevenueData data = new PlanRevenueData();
        ListView caller = Host.openList("pmts_planrevenue", null);
        PlanRevenueHelper.openPlanRevenue(caller, data.project, ShowType.Modal);
        FormView created = caller.getShownForms().get(0);
        assertEquals(OperationStatus.ADDNEW, created.getFormShowParameter().getStatus());
        assertEquals("true", created.getFormShowParameter().getCustomParam("lockProject"));
        // The new bill arrives with nine rows already filled in its pmts_planrevenue_e entry.
        assertEquals(9, created.getModel().getEntryRowCount("pmts_planrevenue_e"));
        // Saving stores a bill for the project, and the second open must then carry that bill's
        // primary key in EDIT status.
        created.invokeOperation("save");
        PlanRevenueHelper.openPlanRevenue(caller, data.project, ShowType.MainNewTabPage);
        BillShowParameter edit = (BillShowParameter) caller.getShownForms().get(1).getFormShowParameter();
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        assertEquals(created.getModel().getDataEntity().getPkValue(), edit.getPkId());
        assertEquals(ShowType.MainNewTabPage, edit.getOpenStyle().getShowType());
    }
}
