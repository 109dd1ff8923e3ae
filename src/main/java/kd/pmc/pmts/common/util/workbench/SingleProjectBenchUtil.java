package kd.pmc.pmts.common.util.workbench;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.common.model.workbench.ProjectTreeBuildContext;

/**
 * The single-project bench's page state (project, published version, selection, tabs) kept in
 * its page cache, and the pages it opens for the project and its nodes.
 */
public class SingleProjectBenchUtil {
    /** The published plan versions of projects. */
    public static final String VERSION_ENTITY = "pmts_planversion";
    private static final String CACHE_PROJECT = "cache_project";
    private static final String CACHE_PRE_PROJECT = "cache_preproject";
    private static final String VISIBLE_TABS = "visibleTabs";
    private static final String FLEX_CHANGE = "flex_change";
    private static final String TAB_CHANGE = "tab_change";
    private static final String BUSI_PLUGIN = "kd.pmc.pmts.formplugin.workbench.SingleProjectBenchBusiOpEdit";
    private static final List<String> REPORT_TABS = Arrays.asList("tab_projproduct", "tab_projoutproduct", "tab_projsale", "tab_projsumcontract");
    private static final String PLAN_REVENUE_TAB = "tab_planrevenue";
    private static final List<String> PARENT_TABS = Arrays.asList("tab_projsale", "tab_projsumcontract");

    private SingleProjectBenchUtil() {
    }

    /** The quick-add form of an operation (addproject, addwbs, addtask) as a modal new bill; else null. */
    @SuppressWarnings("unchecked")
    public static FormShowParameter getBillShowParam(IFormView view, IFormPlugin plugin, String opKey) {
        String entity = "addproject".equals(opKey) ? "pmpd_project"
                : "addwbs".equals(opKey) ? "pmts_wbs" : "addtask".equals(opKey) ? "pmts_task" : null;
        if (entity == null) {
            return null;
        }
        Map<String, String> openPage = (Map<String, String>) GanttBigObjectCache.get(view.getPageId(), "openPage");
        String formId = openPage == null ? null : openPage.get(entity);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(StringUtils.isBlank(formId) ? entity : formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, opKey));
        return parameter;
    }

    /** The project the bench shows. */
    public static String getProjectIdStr(IPageCache pageCache) {
        return pageCache.get(CACHE_PROJECT);
    }

    /** The project the bench showed before the last one was opened (the same one on a reopen). */
    public static String getPreProjectIdStr(IPageCache pageCache) {
        return pageCache.get(CACHE_PRE_PROJECT);
    }

    /** The project's newest published plan version (its id), or null when none was published. */
    public static DynamicObject queryPublishVersion(Object projectId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(VERSION_ENTITY, "id",
                new QFilter[]{new QFilter("project", "=", projectId)}, "id desc", 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Opens the project's page: the bench now shows this project (the one before is kept as the
     * previous one) and the project's bill is shown in flex_change.
     */
    public static void asynOpenProjectPage(IFormView view, Long projectId) {
        IPageCache pageCache = view.getPageCache();
        String current = pageCache.get(CACHE_PROJECT);
        if (StringUtils.isBlank(current)) {
            pageCache.remove(CACHE_PRE_PROJECT);
        } else {
            pageCache.put(CACHE_PRE_PROJECT, current);
        }
        pageCache.put(CACHE_PROJECT, String.valueOf(projectId));
        ProjectTreeUtil.showBillFormInContainer(view, "pmpd_project", projectId, FLEX_CHANGE);
        pageCache.put("openDataId", String.valueOf(projectId));
    }

    /** True when the bench shows a published plan. */
    public static boolean isPulishPage(IPageCache pageCache) {
        return "true".equals(pageCache.get("ispublish"));
    }

    /** The published version the bench shows, or null. */
    public static String getPublishVersion(IPageCache pageCache) {
        return pageCache.get("publishVersionId");
    }

    /** The context of the tree the page shows last, or null. */
    public static ProjectTreeBuildContext getContextByCache(String pageId) {
        return (ProjectTreeBuildContext) GanttBigObjectCache.get(pageId, "context");
    }

    /** Drops the unsaved changes of the page shown in the container. */
    public static void setNotChangedByPageId(IFormView view, String key) {
        IFormView child = childView(view, key);
        if (child != null) {
            child.getModel().setDataChanged(false);
        }
    }

    /** What changed unsaved on the page shown in the container; empty when nothing did. */
    public static String getDataChangedByPageId(IFormView view, String key) {
        IFormView child = childView(view, key);
        if (child == null || !child.getModel().getDataChanged()) {
            return "";
        }
        String desc = child.getModel().getChangeDesc();
        return StringUtils.isBlank(desc) ? child.getEntityId() : desc;
    }

    private static IFormView childView(IFormView view, String key) {
        String pageId = view.getPageCache().get(key);
        return StringUtils.isBlank(pageId) ? null : SessionManager.getCurrent().getView(pageId);
    }

    /** The change tab shows the bill of the selected node (when another one is shown). */
    public static void showChangeTabInfo(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String entity = pageCache.get("selectEntity");
        String dataId = pageCache.get("selectDataId");
        if (StringUtils.isNotBlank(entity) && StringUtils.isNotBlank(dataId) && !dataId.equals(pageCache.get("openDataId"))) {
            ProjectTreeUtil.showBillFormInContainer(view, entity, Long.parseLong(dataId), FLEX_CHANGE);
            pageCache.put("openDataId", dataId);
        }
    }

    /** Makes a tab page of a tab container current. */
    public static void changeViewTab(IFormView view, String tabApKey, String tabKey) {
        Tab tab = view.getControl(tabApKey);
        tab.activeTab(tabKey);
    }

    /** When the current tab page is hidden for the selected node, the change tab becomes current. */
    public static void changeViewTab(IFormView view) {
        Tab tab = view.getControl("tabap");
        String visible = view.getPageCache().get(VISIBLE_TABS);
        if (tab != null && tab.getCurrentTab() != null && StringUtils.isNotBlank(visible)
                && !SerializationUtils.fromJsonStringToList(visible, String.class).contains(tab.getCurrentTab())) {
            tab.activeTab(TAB_CHANGE);
        }
    }

    /**
     * Shows the tabs that apply to a node's entity: the change tab always, the report tabs for a
     * project or WBS, the plan revenue tab for a project. The analysis tabs open their summary
     * again on their next selection.
     */
    public static void changeTabVisible(IFormView view, String entityKey) {
        List<String> visible = new ArrayList<>(Collections.singletonList(TAB_CHANGE));
        boolean reports = "pmpd_project".equals(entityKey) || "pmts_wbs".equals(entityKey);
        view.setVisible(reports, REPORT_TABS.toArray(new String[0]));
        view.setVisible("pmpd_project".equals(entityKey), PLAN_REVENUE_TAB);
        if (reports) {
            visible.addAll(REPORT_TABS);
        }
        if ("pmpd_project".equals(entityKey)) {
            visible.add(PLAN_REVENUE_TAB);
        }
        view.getPageCache().put(VISIBLE_TABS, SerializationUtils.toJsonString(visible));
        for (String parentTab : PARENT_TABS) {
            view.getPageCache().put(getFirstOpenTabCacheKey(parentTab), "TRUE");
        }
    }

    /** Names the change tab after the node's entity. */
    public static void changeTabName(IFormView view, String entityKey) {
        String caption;
        if ("pmpd_project".equals(entityKey)) {
            caption = ResManager.loadKDString("项目信息", "SingleProjectBenchUtil_0", "mmc-pmts-common", new Object[0]);
        } else if ("pmts_wbs".equals(entityKey)) {
            caption = ResManager.loadKDString("WBS信息", "SingleProjectBenchUtil_1", "mmc-pmts-common", new Object[0]);
        } else if ("pmts_task".equals(entityKey)) {
            caption = ResManager.loadKDString("任务信息", "SingleProjectBenchUtil_2", "mmc-pmts-common", new Object[0]);
        } else {
            caption = ResManager.loadKDString("物料需求信息", "SingleProjectBenchUtil_3", "mmc-pmts-common", new Object[0]);
        }
        view.updateControlMetadata(TAB_CHANGE, Collections.singletonMap("text", caption));
    }

    /** The page-cache key whose "TRUE" says the parent tab opens for the first time since the last click. */
    public static String getFirstOpenTabCacheKey(String parentTab) {
        return parentTab + "_firstopen";
    }

    /** A date as the reports take it (yyyy-MM-dd); null for none. */
    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** The bench's operations plug-in on the view. */
    public static AbstractFormPlugin getBusiOpEdit(IFormView view) {
        for (AbstractFormPlugin plugin : ((FormView) view).getPlugIns()) {
            if (BUSI_PLUGIN.equals(plugin.getClass().getName())) {
                return plugin;
            }
        }
        return null;
    }
}
