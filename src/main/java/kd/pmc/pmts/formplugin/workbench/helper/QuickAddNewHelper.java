/*
 * Opens the modal form for adding a material requirement from a project-tree node. The node's
 * entity key decides how the project, WBS and task ids are resolved. A WBS yields its project,
 * itself and task 0, while a task yields its project, its WBS and itself. The three ids go to the
 * form as custom parameters, and a close callback with key addmaterial is sent to the caller's
 * plugin.
 */
package kd.pmc.pmts.formplugin.workbench.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.common.util.workbench.SingleProjectBenchUtil;

public class QuickAddNewHelper {
    /**
     * 新增物料清单
     *
     * @param formView
     * @param callBack // 动态表单Plugin
     * @param entityNumber // 实体标识
     * @param id // 数据Id
     */
    public static void quickAddNewMaterialRequirement(IFormView formView, IFormPlugin callBack, String entityNumber, Object id) {
        Map<String, Object> openParameter = new HashMap<>(2);
        openParameter.put("formId", "pmts_matreqlist_insert");
        // The ids are resolved before the form is built, so an unsupported entity throws before
        // anything is shown.
        ThreeTuple<Long, Long, Long> idInfo = getIdInfo(formView, entityNumber, id);

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("newadd_param_project", idInfo.item1);
        showParameter.setCustomParam("newadd_param_wbs", idInfo.item2);
        showParameter.setCustomParam("newadd_param_task", idInfo.item3);
        showParameter.setCloseCallBack(new CloseCallBack(callBack,
                "addmaterial"));
        // The insert form also gets WbsOrTaskFastInsertPlugin added as a custom plugin.
        showParameter.addCustPlugin("kd.pmc.pmts.formplugin.base.projecttree.WbsOrTaskFastInsertPlugin");
        formView.showForm(showParameter);
    }

    /**
     * Any entity other than pmts_wbs or pmts_task raises UnsupportedOperationException with a
     * localized message naming that entity.
     */
    private static ThreeTuple<Long, Long, Long> getIdInfo(IFormView formView, String entityNumber, Object id) {
        if ("pmts_wbs".equals(entityNumber)) {
            return getIdInfoByWBS(id);
        } else if ("pmts_task".equals(entityNumber)) {
            return getIdInfoByTask(formView, id);
        } else {
            throw new UnsupportedOperationException(ResManager.loadKDString("实体“{0}”暂不支持新增物料需求。", "QuickAddNewHelper_0", "mmc-pmts-formplugin", entityNumber));
        }
    }

    private static ThreeTuple<Long, Long, Long> getIdInfoByTask(IFormView view, Object dataId) {
        Object taskId = dataId;
        // 获取任务节点信息
        String selectFields = "id, wbs, projectnum";
        // When SingleProjectBenchUtil.isPulishPage is true for this page, the clicked id is
        // replaced by the task's initid before the fields are read. Example: a clicked id of 500
        // with initid 300 reads task 300.
        if (SingleProjectBenchUtil.isPulishPage(view.getPageCache())) {
            DynamicObject taskObject = QueryServiceHelper.queryOne("pmts_task",
                    "initid", new QFilter[]{new QFilter("id", "=", taskId)});
            taskId = taskObject.getLong("initid");
        }
        QFilter[] filters = {new QFilter("id", "=", taskId)};
        DynamicObject taskObject = QueryServiceHelper.queryOne("pmts_task", selectFields, filters);
        // A task that is not found yields (0, 0, 0) instead of an error.
        if (taskObject == null) {
            return new ThreeTuple<>(0L, 0L, 0L);
        }
        return new ThreeTuple<>(taskObject.getLong("projectnum"), taskObject.getLong("wbs"), taskObject.getLong("id"));
    }

    private static ThreeTuple<Long, Long, Long> getIdInfoByWBS(Object dataId) {
        String selectFields = "projectnum, id";
        QFilter[] filters = {new QFilter("id", "=", dataId)};
        // The try-with-resources block closes the dataset on every path, and the final argument 1
        // limits the query to one row.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("QuickAddNewHelper", "pmts_wbs", selectFields, filters, null, 1)) {
            if (!dataSet.hasNext()) {
                return new ThreeTuple<>(0L, 0L, 0L);
            }
            Row row = dataSet.next();
            // Columns are read by position, so their order follows selectFields, with projectnum
            // first and then id. The task slot is 0 because a WBS node carries no task.
            return new ThreeTuple<>(row.getLong(0), row.getLong(1), 0L);
        }
    }
}
