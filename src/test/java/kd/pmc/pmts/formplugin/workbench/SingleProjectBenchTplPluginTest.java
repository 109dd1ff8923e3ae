/*
 * Tests the single-project bench list driven by BenchData: page init, choosing a project, building
 * and locking its tree, and showing a published version read-only. It also covers dispatching tree
 * events, the unsaved-changes confirm, the report and plan-revenue tabs, node clicks and closing.
 * With the fixture project chosen the tree holds six rows in the order Project 1, WBS 1, WBS 2,
 * Task 1, MR1, Task 2, and several assertions rely on those positions. flexChange finds the bill
 * in the bench's flex_change panel from the page id cached there, and secondBench opens another
 * host on a project to see whether it is locked. The static texts and last helpers are also used
 * by the operation tests.
 */
package kd.pmc.pmts.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.formplugin.report.ReportAutoQueryCommonPlugin;
import kd.bd.mpdm.report.tpl.OrderExecuteDetailSearchFormPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.host.Store;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.BenchData;
import kd.pmc.pmts.common.model.workbench.GanttDataSourceModel;

/** The single-project bench list (pmts_single_project_bench, SingleProjectBenchTplPlugin and the tree actions). */
class SingleProjectBenchTplPluginTest {
    /**
     * Message a second bench shows when its project is already held by another bench.
     */
    private static final String LOCKED = "当前项目正在其他工作台页面中编辑，请稍后再试。";
    private BenchData d;

    @BeforeEach
    void open() {
        d = new BenchData();
        d.open();
    }

    private FormView flexChange() {
        return (FormView) SessionManager.getCurrent().getView(d.bench.getPageCache().get("flex_change"));
    }

    @Test
    void pageInitResetsTheTreeAndCachesTheGanttDataSources() {
        // Page init sends init with no data, resetting the tree before any project is chosen.
        assertEquals("init", d.sent().get("methodName"));
        assertNull(d.sent().get("data"));
        // The page cache maps the tree event name singleClick to the class name of the action that
        // handles it.
        assertEquals("kd.pmc.pmts.formplugin.workbench.action.SingleClickAction", d.bench.getPageCache().get("singleClick"));
        // Gantt data-source models are cached per page and entity. The plan model sorts WBS by
        // number and lists, for pmts_task, its parent fields wbs and projectnum alongside the
        // entities they point to.
        GanttDataSourceModel plan = (GanttDataSourceModel) GanttBigObjectCache.get(d.bench.getPageId(), "pmts_task_gantt");
        assertEquals("number", plan.getEntitySortMap().get("pmts_wbs"));
        assertEquals(Arrays.asList("wbs", "projectnum"), plan.getEntityUpFieldMap().get("pmts_task"));
        assertEquals(Arrays.asList("pmts_wbs", "pmpd_project"), plan.getUpEntityMap().get("pmts_task"));
        assertInstanceOf(GanttDataSourceModel.class, GanttBigObjectCache.get(d.bench.getPageId(), "pmts_task_release_version"));
    }

    @Test
    void choosingAProjectCachesItsConfigurationOpensItAndAsksForTheTree() {
        // Searching by project caches its configuration and project id and opens the project bill.
        // The tree is left to the queued projecttreerefresh callback, so no rows exist yet.
        d.bench.search("project.id", String.valueOf(d.project));
        assertEquals(String.valueOf(d.config), d.bench.getPageCache().get("workconfigid"));
        assertEquals("pmpd_project", ((Map<?, ?>) GanttBigObjectCache.get(d.bench.getPageId(), "openPage")).get("pmpd_project"));
        assertEquals(String.valueOf(d.project), d.bench.getPageCache().get("cache_project"));
        assertEquals(d.project, flexChange().getModel().getDataEntity().getPkValue());
        assertEquals(Arrays.asList("projecttreerefresh"), d.bench.getClientCallBacks());
        assertTrue(d.bench.getRowPks().isEmpty());

        // Clearing the project type leaves no configuration to find, so the search ends with a
        // message.
        BenchData.update("pmpd_project", d.otherProject, "pjtype", null);
        d.bench.search("project.id", String.valueOf(d.otherProject));
        assertEquals("请先维护工作台配置方案。", d.bench.getMessages().get(0));
    }

    @Test
    void treeShowsTheProjectStructureAndLocksTheProject() {
        d.choose(d.project);
        List<Map<String, Object>> rows = d.rows();
        assertEquals(Arrays.asList("Project 1", "WBS 1", "WBS 2", "Task 1", "MR1", "Task 2"), texts(rows));
        // A row's pids list its ancestors' row ids nearest first: Task 1 gives WBS 1's id, then
        // Project 1's.
        assertEquals(Arrays.asList(d.row(d.wbs).get("id"), d.row(d.project).get("id")), d.row(d.task).get("pids"));
        assertTrue(d.bench.isEnabled("addwbs"));
        assertNull(d.bench.getPageCache().get("ispublish"));

        // While this bench holds the project a second bench is refused; choosing another project
        // here frees it.
        assertTrue(secondBench(d.project).getMessages().contains(LOCKED));

        d.choose(d.otherProject);
        assertFalse(secondBench(d.project).getMessages().contains(LOCKED));
    }

    @Test
    void publishedProjectShowsItsVersionReadOnly() {
        // Publishing before choosing makes the bench show the version. That means a read-only
        // message, the ispublish and publishVersionId caches, disabled add buttons, and four
        // version rows in place of six.
        long version = d.publish();
        d.choose(d.project);
        assertEquals("当前项目计划已发布，不支持修改。若需修改，请进入项目计划进度预排进行修改处理。", d.bench.getMessages().get(0));
        assertEquals("true", d.bench.getPageCache().get("ispublish"));
        assertEquals(String.valueOf(version), d.bench.getPageCache().get("publishVersionId"));
        assertFalse(d.bench.isEnabled("addwbs"));
        assertFalse(d.bench.isEnabled("addtask"));
        assertEquals(Arrays.asList("Project 1", "WBS 1 v", "Task 1 v", "MR1"), texts(d.rows()));
    }

    @Test
    void missingDataSourceNamesThePageOfTheVersionShown() {
        // The data-source mappings of the release-version entity are deleted, and the bench is
        // reopened so page init runs without them. The published project then fails to load with a
        // message naming that page, and no rows are sent.
        for (DynamicObject mapping : QueryServiceHelper.query("msplan_gemapping", "id",
                new QFilter[] {new QFilter("modelentity.number", "=", "pmts_task_release_version")})) {
            Store.get().delete("msplan_gemapping", mapping.get("id"));
        }
        d.open();
        d.publish();
        d.choose(d.project);
        assertEquals("请先维护“项目进度任务发布版本”页面的数据源。", last(d.bench));
        assertNull(d.rows());
    }

    @Test
    void treeEventRunsTheActionRegisteredForItsEntity() {
        d.choose(d.project);
        int shown = d.bench.getShownForms().size();
        // An event with no registered action does nothing: no form is shown.
        d.treeEvent("unknown", d.wbs);
        assertEquals(shown, d.bench.getShownForms().size());

        d.treeEvent("batchmodifytask", d.wbs);
        FormView batch = d.lastShown();
        assertEquals("fmm_batchmodifytask", batch.getFormId());
        assertEquals(ShowType.Modal, batch.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(String.valueOf(d.wbs), batch.getFormShowParameter().getCustomParam("param_wbs"));
        assertEquals(String.valueOf(d.project), batch.getFormShowParameter().getCustomParam("param_project"));

        // Closing the batch form sends a row update to the tree.
        batch.close();
        assertEquals("updateRows", d.sent().get("methodName"));
    }

    @Test
    void unsavedChangesAreDroppedOnYesOrTheEditedNodeIsReselected() {
        d.choose(d.project);
        d.treeEvent("singleClick", d.wbs);
        FormView wbsBill = flexChange();
        wbsBill.getModel().setValue("name", "WBS 1 renamed");
        // Clicking another node while the WBS bill has unsaved changes asks before leaving it.
        d.treeEvent("singleClick", d.task);
        FormView.Confirm confirm = d.bench.getConfirms().get(0);
        assertEquals("workbench_continue_close", confirm.callBackId);
        assertEquals("检测到您有更改内容，是否不保存直接退出？\r\n保存后修改生效。", confirm.message);

        // No keeps the edit: the tree is told to reselect WBS 1's row through updateDetailId.
        d.bench.answerConfirm(MessageBoxResult.No);
        assertEquals("updateDetailId", d.sent().get("methodName"));
        assertEquals(d.row(d.wbs).get("id"), ((Map<?, ?>) d.sent().get("data")).get("id"));

        d.treeEvent("singleClick", d.task);
        // Yes drops the changes and shows Task 1's bill, recording it as the selected data.
        d.bench.answerConfirm(MessageBoxResult.Yes);
        assertFalse(wbsBill.getModel().getDataChanged());
        assertEquals(d.task, flexChange().getModel().getDataEntity().getPkValue());
        assertEquals(String.valueOf(d.task), d.bench.getPageCache().get("selectDataId"));
    }

    @Test
    void reportTabsOpenTheirReportsInTheirContainers() {
        d.choose(d.project);
        Map<String, String> reports = new HashMap<>();
        // Both product tabs open the same report form; they differ in their first plugin's order,
        // checked below.
        reports.put("tab_projproduct", "mpdm_projorderdetail_tpl");
        reports.put("tab_projoutproduct", "mpdm_projorderdetail_tpl");
        reports.put("tab_projsalesum", "pmts_salsynthesisrpt");
        reports.put("tab_projfulacct", "pmts_salexecutedetailed");
        reports.put("tab_projorserexec", "pmts_salorderbillrpt");
        reports.put("tab_projcontractsum", "pmts_pursynthesisrpt");
        reports.put("tab_projfuldetail", "pmts_purexecutedetailed");
        reports.put("tab_projorderexec", "pmts_purorderbillrpt_new");
        Tab tab = d.bench.getControl("tabap");
        for (Map.Entry<String, String> report : reports.entrySet()) {
            tab.select(report.getKey());
            FormView view = d.lastShown();
            assertEquals(report.getValue(), view.getFormId());
            assertEquals(report.getKey(), view.getFormShowParameter().getOpenStyle().getTargetKey());
            // The query plugin is expected last in each report's plugin list.
            assertInstanceOf(ReportAutoQueryCommonPlugin.class, view.getPlugIns().get(view.getPlugIns().size() - 1));
        }
        // HashMap iteration order is unspecified, so tab_projoutproduct is selected again to make
        // its report the last shown form.
        tab.select("tab_projoutproduct");
        assertEquals("om_mftorder", ((OrderExecuteDetailSearchFormPlugin) d.lastShown().getPlugIns().get(0)).getOrder());
    }

    @Test
    void reportsGetTheProjectOrTheSelectedWbsAndParentTabsOpenTheirSummary() {
        d.choose(d.project);
        Tab tab = d.bench.getControl("tabap");
        // With no node selected the report gets project-level parameters and no WBS filter; the
        // dates and organizations come from the fixture.
        tab.select("tab_projsale");
        Map<String, Object> params = d.lastShown().getFormShowParameter().getCustomParams();
        assertEquals("pmts_salsynthesisrpt", d.lastShown().getFormId());
        assertEquals(String.valueOf(d.project), params.get("query_projectid"));
        assertEquals("2024-01-01", params.get("query_startDate"));
        assertEquals("2024-01-31", params.get("query_endDate"));
        assertEquals(String.valueOf(d.m.produceOrg), params.get("query_productorg"));
        assertNull(params.get("query_wbs"));
        assertEquals("pmts_salsynthesisrpt", params.get("order"));

        // Once WBS 1 is selected, the WBS filter holds its id in a bracketed list, read from the
        // query plugin's parameters.
        d.treeEvent("singleClick", d.wbs);
        tab.select("tab_projproduct");
        params = ((ReportAutoQueryCommonPlugin) d.lastShown().getPlugIns().get(1)).getQueryParams();
        assertEquals("[" + d.wbs + "]", params.get("query_wbs"));
        assertEquals(String.valueOf(d.m.recvOrg), params.get("query_purchaseorg"));
        assertEquals(String.valueOf(d.m.accOrg), params.get("query_saleorg"));
        assertEquals("pom_mftorder", d.lastShown().getFormShowParameter().getCustomParam("order"));
    }

    @Test
    void planRevenueTabOpensTheProjectsBillAndReopensBlankAfterItCloses() {
        Tab tab = d.bench.getControl("tabap");
        // Without a chosen project the tab shows a message instead of a bill.
        tab.select("tab_planrevenue");
        assertEquals("请先选择一个项目", last(d.bench));

        d.choose(d.project);
        tab.select("tab_change");
        tab.select("tab_planrevenue");
        FormView bill = d.lastShown();
        assertEquals("pmts_planrevenue", bill.getFormId());
        assertEquals(OperationStatus.ADDNEW, bill.getFormShowParameter().getStatus());
        assertEquals(String.valueOf(d.project), bill.getFormShowParameter().getCustomParam("projectid"));
        assertEquals("true", bill.getFormShowParameter().getCustomParam("lockProject"));
        // The bill's page id joins the tab key, the project id and the bench page id.
        assertEquals("tab_planrevenue_" + d.project + "_" + d.bench.getPageId(), bill.getPageId());

        // Closing the bill clears the cached tab page id and queues a callback that opens a new
        // bill in its place.
        bill.close();
        assertEquals("", d.bench.getPageCache().get("planrevenue_tab_pageId"));
        d.bench.runClientCallBacks();
        assertEquals("pmts_planrevenue", d.lastShown().getFormId());
        assertTrue(d.lastShown() != bill);
    }

    @Test
    void closingTheBenchClosesItsHost() {
        // Closing the embedded bench also closes the host form.
        d.bench.close();
        assertTrue(d.host.isClosed());
    }

    @Test
    void nodeClickShowsItsBillAndSetsTheTabs() {
        d.choose(d.project);
        d.treeEvent("singleClick", d.wbs);
        assertEquals("pmts_wbs", flexChange().getFormId());
        assertEquals(d.wbs, flexChange().getModel().getDataEntity().getPkValue());
        assertEquals("pmts_wbs", d.bench.getPageCache().get("selectEntity"));
        assertEquals(String.valueOf(d.wbs), d.bench.getPageCache().get("selectDataId"));
        // cur_nodeid holds the tree row id, not the object id.
        assertEquals(d.row(d.wbs).get("id"), d.bench.getPageCache().get("cur_nodeid"));
        // A WBS node renames the change tab, hides plan revenue and shows the product report.
        assertEquals("WBS信息", d.bench.getControlMetadata("tab_change").get("text"));
        assertFalse(d.bench.isVisible("tab_planrevenue"));
        assertTrue(d.bench.isVisible("tab_projproduct"));

        // Clicking the node already shown opens no new form.
        int shown = d.bench.getShownForms().size();
        d.treeEvent("singleClick", d.wbs);
        assertEquals(shown, d.bench.getShownForms().size());
    }

    @Test
    void addMaterialFromATaskNodeReturnsToTheBenchOperations() {
        d.choose(d.project);
        // Task 2 offers no context menu; the addmaterial event is sent for Task 1.
        assertTrue(d.row(d.otherTask).get("menus").toString().equals("[]"));
        d.treeEvent("addmaterial", d.task);
        FormView insert = d.lastShown();
        assertEquals("pmts_matreqlist_insert", insert.getFormId());
        assertEquals((Object) d.task, insert.getFormShowParameter().getCustomParam("newadd_param_task"));
        // The insert form closes back to SingleProjectBenchBusiOpEdit under the addmaterial
        // action, and saving it then updates the tree rows and selects the new requirement.
        assertEquals("addmaterial", insert.getFormShowParameter().getCloseCallBack().getActionId());
        assertInstanceOf(SingleProjectBenchBusiOpEdit.class, insert.getFormShowParameter().getCloseCallBack().getPlugin());

        insert.getModel().setValue("billno", "MR0");
        insert.getModel().setValue("materialplan", d.m.madeMaterial);
        insert.invokeOperation("save");
        assertEquals("updateRows", d.sent().get("methodName"));
        assertEquals("pmts_materialreqlist", d.bench.getPageCache().get("selectEntity"));
    }

    private ListView secondBench(long project) {
        // Opens a fresh host, searches the given project and runs the queued callbacks so the lock
        // message, if any, is present.
        ListView bench = (ListView) kd.bos.host.Host.openForm("pmts_projectbench", null).getShownForms().get(0);
        bench.search("project.id", String.valueOf(project));
        bench.runClientCallBacks();
        return bench;
    }

    static List<Object> texts(List<Map<String, Object>> rows) {
        // Collects each row's text in row order.
        return Arrays.asList(rows.stream().map(r -> r.get("text")).toArray());
    }

    static String last(FormView view) {
        // Returns the last message the view showed; throws if it showed none.
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}
