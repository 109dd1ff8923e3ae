package kd.pmc.pmts.formplugin.base.projecttree;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

/**
 * Quick add of a WBS, a task or a material requirement from the single-project bench. A new WBS or
 * task starts in the bench's project (custom parameter "project") under the chosen WBS
 * ("parentWBS": a WBS's parent, a task's WBS). Once saved, its id goes back to the bench as a
 * String (also as the bench page's "fastSaveId" when "benchPageId" names the page) and the form
 * closes.
 */
public class WbsOrTaskFastInsertPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entity = getView().getEntityId();
        if (!"pmts_wbs".equals(entity) && !"pmts_task".equals(entity)) {
            return;
        }
        String project = getView().getFormShowParameter().getCustomParam("project");
        if (StringUtils.isNotBlank(project)) {
            getModel().setValue("projectnum", Long.parseLong(project));
        }
        String parentWbs = getView().getFormShowParameter().getCustomParam("parentWBS");
        if (StringUtils.isNotBlank(parentWbs)) {
            getModel().setValue("pmts_wbs".equals(entity) ? "parent" : "wbs", Long.parseLong(parentWbs));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (!"save".equals(e.getOperateKey()) || e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        String id = String.valueOf(getModel().getDataEntity().getPkValue());
        String benchPageId = getView().getFormShowParameter().getCustomParam("benchPageId");
        IPageCache benchCache = StringUtils.isBlank(benchPageId) ? null : SessionManager.getCurrent().getPageCache(benchPageId);
        if (benchCache != null) {
            benchCache.put("fastSaveId", id);
        }
        getView().returnDataToParent(id);
        getView().close();
    }
}
