/*
 * Opens the pmts_planrevenue bill for one project. It queries for bills whose projectid matches;
 * if one exists, the first match opens in edit status. Otherwise a new bill opens in add-new
 * status, with the project id and a lockProject flag passed as custom parameters. The private
 * constructor leaves only the static method to call.
 */
package kd.pmc.pmts.formplugin.planrevenue;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 项目计划收入统一打开辅助
 */
public class PlanRevenueHelper {

    private PlanRevenueHelper() {
    }

    public static void openPlanRevenue(IFormView view, long projectId, ShowType showType) {
        QFilter filter = new QFilter("projectid", "=", projectId);
        DynamicObjectCollection results = QueryServiceHelper.query("pmts_planrevenue", "id", new QFilter[]{filter});
        // A null result and an empty result are treated the same way, so either one leads to
        // add-new mode.
        boolean hasBill = results != null && !results.isEmpty();
        BillShowParameter showParam = new BillShowParameter();
        showParam.setFormId("pmts_planrevenue");
        showParam.getOpenStyle().setShowType(showType);
        if (hasBill) {
            // Only the first row is used; if several bills share the project, the one opened
            // depends on the order the query returns.
            long billId = results.get(0).getLong("id");
            showParam.setPkId(billId);
            showParam.setStatus(OperationStatus.EDIT);
        } else {
            showParam.setStatus(OperationStatus.ADDNEW);
            // Custom parameters carry strings, so a project id of 1001L is sent as "1001", and
            // lockProject as "true".
            showParam.getCustomParams().put("projectid", String.valueOf(projectId));
            showParam.getCustomParams().put("lockProject", "true");
        }
        view.showForm(showParam);
    }
}
