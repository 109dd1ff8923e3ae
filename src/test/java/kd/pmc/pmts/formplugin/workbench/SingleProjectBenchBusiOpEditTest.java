/*
 * Drives the single-project bench's operation buttons on a bench opened with the fixture project
 * chosen: adding a project, WBS, task or material requirement, deleting, refreshing, opening the
 * gantt and saving a node's bill. Several tests open the child form a button shows, save it, then
 * read the last message the bench sent to its tree. That message is an updateRows payload whose
 * rows each give a start index, a deleteLen and the items inserted there. The helpers changes and
 * item unpack that payload, and the page cache keys selectEntity and selectDataId record which
 * node is selected afterwards.
 */
package kd.pmc.pmts.formplugin.workbench;

import static kd.pmc.pmts.formplugin.workbench.SingleProjectBenchTplPluginTest.last;
import static kd.pmc.pmts.formplugin.workbench.SingleProjectBenchTplPluginTest.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmts.BenchData;

/** The single-project bench's operations (pmts_single_project_bench, SingleProjectBenchBusiOpEdit). */
class SingleProjectBenchBusiOpEditTest {
    private BenchData d;

    @BeforeEach
    void open() {
        d = new BenchData();
        d.open();
        d.choose(d.project);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> changes() {
        // Checking the method name first makes a test fail on its assertion, not on a cast, when
        // the last message sent to the tree was not a row update.
        assertEquals("updateRows", d.sent().get("methodName"));
        return (List<Map<String, Object>>) ((Map<String, Object>) d.sent().get("data")).get("rows");
    }

    @SuppressWarnings("unchecked")
    private static Object item(Map<String, Object> change, String key) {
        // Reads one field from the first row that a change inserts or replaces.
        return ((List<Map<String, Object>>) change.get("items")).get(0).get(key);
    }

    @Test
    void addedProjectBecomesTheBenchsProject() {
        d.bench.clickItem("addproject");
        FormView form = d.lastShown();
        assertEquals("pmpd_project", form.getFormId());
        assertEquals("项目定义", form.getFormShowParameter().getCaption());
        form.getModel().setValue("number", "P003");
        form.getModel().setValue("name", "Project 3");
        // The type is copied from the fixture project, whose type leads to a workbench
        // configuration; with a null type, choosing a project reports a missing configuration
        // instead.
        form.getModel().setValue("pjtype", Store.get().load("pmpd_project", d.project).get("pjtype"));
        form.invokeOperation("save");
        long added = (Long) form.getModel().getDataEntity().getPkValue();

        // After the save the bench holds the new project's id and an ignorelock flag in its page
        // cache; the tree for that project is built once the queued callbacks run.
        assertEquals("true", d.bench.getPageCache().get("ignorelock"));
        assertEquals(String.valueOf(added), d.bench.getPageCache().get("cache_project"));
        d.bench.runClientCallBacks();
        assertEquals(Arrays.asList("Project 3"), texts(d.rows()));
    }

    @Test
    void addedWbsIsShownUnderTheChosenWbs() {
        d.bench.clickItem("addwbs");
        // With no node selected the button is refused with a message and no form opens.
        assertEquals("该节点不允许新增WBS。", last(d.bench));

        d.treeEvent("singleClick", d.wbs);
        d.bench.clickItem("addwbs");
        FormView form = d.lastShown();
        assertEquals("pmts_wbs", form.getFormId());
        assertEquals(String.valueOf(d.bench.getPageId()), form.getFormShowParameter().getCustomParam("benchPageId"));
        form.getModel().setValue("number", "W3");
        form.getModel().setValue("name", "WBS 3");
        form.invokeOperation("save");
        String added = String.valueOf(form.getModel().getDataEntity().getPkValue());

        Map<String, Object> add = changes().get(0);
        // Start 3 places the new row after WBS 2, which sits at index 2 under WBS 1 in the fixture
        // tree, and before Task 1.
        assertEquals(3, add.get("start"));
        assertEquals(added, item(add, "objId"));
        assertEquals(d.wbs, Store.get().load("pmts_wbs", Long.parseLong(added)).getLong("parent"));
        assertEquals("pmts_wbs", d.bench.getPageCache().get("selectEntity"));
        assertEquals(added, d.bench.getPageCache().get("selectDataId"));
    }

    @Test
    void addedTaskIsShownUnderACostObjectWbs() {
        // A task node and WBS 2 are each refused, with different messages; WBS 1 is the node that
        // accepts a new task here.
        d.treeEvent("singleClick", d.task);
        d.bench.clickItem("addtask");
        assertEquals("该节点不允许新增任务。", last(d.bench));
        d.treeEvent("singleClick", d.childWbs);
        d.bench.clickItem("addtask");
        assertEquals("只有标识了成本核算对象的WBS才能够创建任务。", last(d.bench));

        d.treeEvent("singleClick", d.wbs);
        d.bench.clickItem("addtask");
        FormView form = d.lastShown();
        assertEquals("fastdefinedtask", form.getFormShowParameter().getCustomParam("operation"));
        form.getModel().setValue("number", "T0");
        form.getModel().setValue("name", "Task 0");
        form.invokeOperation("save");

        Map<String, Object> add = changes().get(0);
        assertEquals("Task 0", item(add, "text"));
        assertEquals(3, add.get("start"));
    }

    @Test
    void addedMaterialRequirementIsShownUnderAScheduledTask() {
        // Task 2 is refused, while Task 1 opens the insert form as a modal, with Task 1's parent
        // WBS passed as newadd_param_wbs.
        d.treeEvent("singleClick", d.otherTask);
        d.bench.clickItem("addmaterial");
        assertEquals("该节点不允许新增物料需求。", last(d.bench));

        d.treeEvent("singleClick", d.task);
        d.bench.clickItem("addmaterial");
        FormView form = d.lastShown();
        assertEquals("pmts_matreqlist_insert", form.getFormId());
        assertEquals(ShowType.Modal, form.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals((Object) d.wbs, form.getFormShowParameter().getCustomParam("newadd_param_wbs"));
        form.getModel().setValue("billno", "MR0");
        form.getModel().setValue("materialplan", d.m.madeMaterial);
        form.invokeOperation("save");

        Map<String, Object> add = changes().get(0);
        assertEquals("MR0", item(add, "text"));
        assertEquals("pmts_materialreqlist", d.bench.getPageCache().get("selectEntity"));
    }

    @Test
    void deleteAsksThenDeletesTheShownBillAndDropsItsNode() {
        d.bench.clickItem("deletedata");
        assertEquals("请选择需要删除的数据。", last(d.bench));

        d.treeEvent("singleClick", d.otherTask);
        d.bench.clickItem("deletedata");
        FormView.Confirm confirm = d.bench.getConfirms().get(0);
        assertEquals("删除选中记录后，无法恢复。\r\n是否删除？", confirm.message);
        // The bill shown in the flex_change panel is captured before answering, so the
        // notNeedUpdate variable it receives can still be checked after the delete.
        FormView shown = (FormView) SessionManager.getCurrent().getView(d.bench.getPageCache().get("flex_change"));
        d.bench.answerConfirm(MessageBoxResult.Yes);

        assertEquals("true", shown.getLastOption().getVariableValue("notNeedUpdate"));
        assertNull(Store.get().load("pmts_task", d.otherTask));
        assertNull(d.bench.getPageCache().get("selectDataId"));
        Map<String, Object> delete = changes().get(0);
        // Task 2 is row 5 of the six-row tree, so one row is removed there, and the selected data
        // id is cleared.
        assertEquals(5, delete.get("start"));
        assertEquals(1, delete.get("deleteLen"));
    }

    @Test
    void publishedWbsCannotBeDeleted() {
        // Publishing and reopening shows the published version, whose row 1 is a version copy of
        // WBS 1 with its own id; deleting it is refused before any confirm appears.
        d.publish();
        d.open();
        d.choose(d.project);
        d.treeEvent("singleClick", Long.parseLong((String) d.rows().get(1).get("objId")));
        d.bench.clickItem("deletedata");
        assertEquals("当前项目计划已发布，不支持修改，若需修改，请进入项目计划进度预排处理。", last(d.bench));
        assertTrue(d.bench.getConfirms().isEmpty());
    }

    @Test
    void refreshResendsTheTreeAndOffersANewerPublishedVersion() {
        // On an unpublished project, refresh resends the whole tree with an init message.
        d.bench.clickItem("refresh");
        assertEquals("init", d.sent().get("methodName"));

        // The first publish is what the reopened bench shows. The second publish makes a newer
        // version, which refresh offers through a confirm carrying its id. Answering Yes switches
        // the cached version and reloads its four rows.
        d.publish();
        d.open();
        d.choose(d.project);
        long newer = d.publish();
        d.bench.clickItem("refresh");
        FormView.Confirm confirm = d.bench.getConfirms().get(0);
        assertEquals("loadNewVersionConfirm", confirm.callBackId);
        assertEquals(String.valueOf(newer), confirm.customValue);
        d.bench.answerConfirm(MessageBoxResult.Yes);
        assertEquals(String.valueOf(newer), d.bench.getPageCache().get("publishVersionId"));
        assertEquals(Arrays.asList("Project 1", "WBS 1 v", "Task 1 v", "MR1"), texts(d.rows()));
        // The reloaded WBS row points at the version record, not at WBS 1 itself.
        assertFalse(d.rows().get(1).get("objId").equals(String.valueOf(d.wbs)));
    }

    @Test
    void ganttOpensThePlanOrThePublishedVersionOfTheProject() {
        // Without a published version the gantt button opens the plan list, filtered to the
        // project by a JSON filterColumn.
        d.bench.clickItem("togantt");
        FormView gantt = d.lastShown();
        assertEquals("pmts_task_gantt", ((kd.bos.list.ListShowParameter) gantt.getFormShowParameter()).getBillFormId());
        assertEquals("项目计划进度预排", gantt.getFormShowParameter().getCaption());
        assertEquals("[{\"defaultValues\":[\"" + d.project + "\"],\"fieldName\":\"projectnum\"}]",
                gantt.getFormShowParameter().getCustomParam("filterColumn"));
        assertEquals("true", gantt.getFormShowParameter().getCustomParam("dealDefaultScheme"));

        // Once the project is published, the same button opens the release-version list for that
        // version instead.
        long version = d.publish();
        d.open();
        d.choose(d.project);
        d.bench.clickItem("togantt");
        gantt = d.lastShown();
        assertEquals("pmts_task_release_version", ((kd.bos.list.ListShowParameter) gantt.getFormShowParameter()).getBillFormId());
        assertEquals(String.valueOf(version), gantt.getFormShowParameter().getCustomParam("versionId"));
    }

    @Test
    void savedNodeBillUpdatesItsTreeRow() {
        // Clicking WBS 2 shows its bill in the flex_change panel; saving and returning
        // updateProjectTree replaces its single row at index 2 with the renamed one.
        d.treeEvent("singleClick", d.childWbs);
        FormView bill = (FormView) SessionManager.getCurrent().getView(d.bench.getPageCache().get("flex_change"));
        bill.getModel().setValue("name", "WBS 2 renamed");
        bill.invokeOperation("save");
        bill.returnDataToParent("updateProjectTree");
        bill.close();

        Map<String, Object> update = changes().get(0);
        assertEquals(2, update.get("start"));
        assertEquals(1, update.get("deleteLen"));
        assertEquals("WBS 2 renamed", item(update, "text"));
    }
}
