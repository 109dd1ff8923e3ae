/*
 * Hosts the project workbench tabs. On a new page it opens the pmts_single_project_bench list once
 * into the singletabpageap container, under a page id derived from this view's page id and saved
 * in the page cache. Selecting the mytodo tab loads pmts_mytodo_bench into that tab. On close,
 * beforeClosed uses the saved page id to reach the list page's cache, reads its project id and
 * unlocks that project.
 */
package kd.pmc.pmts.formplugin.workbench;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.pmc.pmts.common.util.SingleProjectBenchLockUtils;
import kd.pmc.pmts.common.util.workbench.SingleProjectBenchUtil;

public class ProjectBenchEdit extends AbstractFormPlugin implements TabSelectListener {
    private static final Log logger = LogFactory.getLog(ProjectBenchEdit.class);
    private static final String MAINTABAP = "maintabap";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给工作台标签页注册切换监听器
        Tab tab = getView().getControl(MAINTABAP);
        // Without this listener tabSelected never runs, and the mytodo tab would stay empty.
        tab.addTabSelectListener(this);
    }
    /**
     * Set in afterCreateNewData and cleared in afterBindData, so the list opens once per new page
     * and not on every rebind.
     */
    private boolean needShowListForm = false;
    private static final String SINGLE_PROJECT_BENCH_PAGEID = "single_project_bench_pageId";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 标记需要显示工作台列表
        needShowListForm = true;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (needShowListForm) {
            needShowListForm = false;
            // 显示列表单据到 singletabpageap 容器
            showListFormInContainer();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        logger.info("[ProjectBench] tabSelected: tabKey={}", tabKey);

        // No form is loaded for other tabs; the mytodo form is shown again each time that tab is
        // selected.
        if (StringUtils.equals(tabKey, "mytodo")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pmts_mytodo_bench");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("mytodo");
            this.getView().showForm(showParameter);
        }
    }


    private void showListFormInContainer() {
        try {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmts_single_project_bench", false, 0, false);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("singletabpageap");
            // The page id is built the same way every time, so beforeClosed can reach the list
            // page's cache; for example a parent page id P gives "singletabpageap_P".
            String pageId = "singletabpageap_".concat(getView().getPageId());
            showParameter.setPageId(pageId);
            getPageCache().put(SINGLE_PROJECT_BENCH_PAGEID, pageId);
            this.getView().showForm(showParameter);
        } catch (Exception ex) {
            logger.error("[ProjectBench] showListFormInContainer 异常", ex);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String siglePageId = getPageCache().get(SINGLE_PROJECT_BENCH_PAGEID);
        // Nothing is unlocked when the list was never opened or no project id was recorded; the
        // stored id must parse as a long.
        if (StringUtils.isNotBlank(siglePageId)) {
            IPageCache pageCache = SessionManager.getCurrent().getPageCache(siglePageId);
            String projectIdStr = SingleProjectBenchUtil.getProjectIdStr(pageCache);
            if (StringUtils.isNotBlank(projectIdStr)) {
                SingleProjectBenchLockUtils.unLockProject(siglePageId, Long.parseLong(projectIdStr));
            }
        }
    }
}
