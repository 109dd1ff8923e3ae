/*
 * Opens the batch task-modification form as a modal dialog for the WBS node clicked in the project
 * tree. It passes the WBS id and that WBS's project id as custom parameters. A close callback with
 * key batmodifytask is registered so the workbench's business-operation plugin handles the result.
 */
package kd.pmc.pmts.formplugin.workbench.action;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.common.model.workbench.ProjectTreeActionParam;
import kd.pmc.pmts.common.model.workbench.ProjectTreeRowModel;

/**
 * 打开批量修改任务界面
 */
public class BatchModifyTaskAction implements ProjectTreeActionInterface {

    @Override
    public void execute(ProjectTreeActionParam param) {
        IFormView view = param.getView();
        String args = param.geteArgs();
        ProjectTreeRowModel rowModel = SerializationUtils.fromJsonString(args, ProjectTreeRowModel.class);
        String wbsId = rowModel.getObjId();
        // The WBS is queried only to get its projectnum, which is the project id sent to the
        // dialog.
        DynamicObject wbsObj = QueryServiceHelper.queryOne("pmts_wbs", "projectnum,id", new QFilter[]{new QFilter("id", "=", Long.parseLong(wbsId))});
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("fmm_batchmodifytask");
        // 参数
        billShowParameter.setCustomParam("param_wbs", wbsId);
        // Both custom parameters are sent as strings, so the numeric projectnum is converted with
        // String.valueOf.
        billShowParameter.setCustomParam("param_project", String.valueOf(wbsObj.getLong("projectnum")));
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback target is named by a class string, so that plugin must keep this fully
        // qualified name for the result to reach it.
        billShowParameter.setCloseCallBack(new CloseCallBack("kd.pmc.pmts.formplugin.workbench.SingleProjectBenchBusiOpEdit", "batmodifytask"));
        view.showForm(billShowParameter);
    }
}
