/*
 * Handles a project-tree request to add a material requirement: it parses the clicked row from the
 * JSON event arguments, looks up the workbench's business-operation plugin and passes both to
 * QuickAddNewHelper, which opens the entry form with that plugin as its close callback.
 */
package kd.pmc.pmts.formplugin.workbench.action;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.pmc.pmts.common.model.workbench.ProjectTreeActionParam;
import kd.pmc.pmts.common.model.workbench.ProjectTreeRowModel;
import kd.pmc.pmts.common.util.workbench.SingleProjectBenchUtil;
import kd.pmc.pmts.formplugin.workbench.helper.QuickAddNewHelper;

/**
 * 新增物料
 */
public class AddMaterialAction implements ProjectTreeActionInterface {
    @Override
    public void execute(ProjectTreeActionParam param) {
        String args = param.geteArgs();
        IFormView view = param.getView();
        ProjectTreeRowModel rowModel = SerializationUtils.fromJsonString(args, ProjectTreeRowModel.class);
        AbstractFormPlugin busiOpEdit = SingleProjectBenchUtil.getBusiOpEdit(view);
        // The row's object id must be numeric for Long.parseLong, and the helper accepts only
        // pmts_wbs and pmts_task as entity keys.
        QuickAddNewHelper.quickAddNewMaterialRequirement(view, busiOpEdit, rowModel.getEntityKey(), Long.parseLong(rowModel.getObjId()));
    }
}
