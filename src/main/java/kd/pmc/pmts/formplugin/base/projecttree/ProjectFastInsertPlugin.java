package kd.pmc.pmts.formplugin.base.projecttree;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Quick add of a project from the single-project bench: once the new project is saved, its id goes
 * back to the bench as a String and the form closes.
 */
public class ProjectFastInsertPlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("save".equals(e.getOperateKey()) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            getView().returnDataToParent(String.valueOf(getModel().getDataEntity().getPkValue()));
            getView().close();
        }
    }
}
