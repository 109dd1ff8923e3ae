/*
 * Calls ProjectTreeDataBuildHelper directly, using the build context cached for a bench that has
 * the fixture project chosen. It covers sending the whole tree, building row models, partial
 * refresh, handling a create form's return, and grouping numbers into consecutive runs. Row ids
 * join the context's request id to the object id, and each full send makes a new request id.
 * Partial refresh is checked through the updateRows changes it sends and through the tree model
 * kept in the gantt cache.
 */
package kd.pmc.pmts.formplugin.workbench.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.Store;
import kd.pmc.pmts.BenchData;
import kd.pmc.pmts.MaterialData;
import kd.pmc.pmts.common.model.workbench.ProjectTreeBuildContext;
import kd.pmc.pmts.common.model.workbench.ProjectTreeModel;
import kd.pmc.pmts.common.model.workbench.ProjectTreeRowModel;
import kd.pmc.pmts.common.util.workbench.SingleProjectBenchUtil;

/** The project tree's data (ProjectTreeDataBuildHelper) on a bench with its project chosen. */
class ProjectTreeDataBuildHelperTest {
    private BenchData d;
    private ProjectTreeBuildContext context;

    @BeforeEach
    void open() {
        d = new BenchData();
        d.open();
        d.choose(d.project);
        // Read from the cache by the bench's page id after the project was chosen.
        context = SingleProjectBenchUtil.getContextByCache(d.bench.getPageId());
    }

    private static List<String> texts(List<ProjectTreeRowModel> rows) {
        return rows.stream().map(ProjectTreeRowModel::getText).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> changes() {
        return (List<Map<String, Object>>) ((Map<String, Object>) d.sent().get("data")).get("rows");
    }

    @Test
    void sentTreeHasTheConfiguredColumnsAndOnlyTheChosenProject() {
        // Each full send replaces the request id, so row ids from an earlier send no longer match.
        String before = context.getRequestId();
        ProjectTreeDataBuildHelper.sendProjectTreeData(d.bench, context);
        Map<String, Object> data = (Map<String, Object>) d.sent().get("data");
        assertNotEquals(before, context.getRequestId());
        assertEquals("项目结构", ((Map<?, ?>) data.get("configMap")).get("treeName"));
        assertEquals(Collections.singletonMap("pmts_wbs", "kdfont-wbs"), data.get("iconMap"));
        Map<?, ?> header = (Map<?, ?>) ((List<?>) data.get("headers")).get(0);
        assertEquals("编码", header.get("colCaption"));
        assertEquals(120, header.get("colWidth"));
        assertEquals(Arrays.asList("Project 1", "WBS 1", "WBS 2", "Task 1", "MR1", "Task 2"),
                d.rows().stream().map(r -> r.get("text")).collect(Collectors.toList()));
        assertEquals("W1", ((Map<?, ?>) d.row(d.wbs).get("cols")).get("number"));
        // Row ids are the request id with the object id appended: with request id "abc" and WBS id
        // 100, the row id is "abc100".
        assertEquals(context.getRequestId() + d.wbs, d.row(d.wbs).get("id"));
    }

    @Test
    void rowsHangUnderTheirParentsAndOrphansAreDropped() {
        // A task with no project or WBS has no parent row, so it is left out of the rows.
        MaterialData.save("pmts_task", "number", "T9", "name", "Orphan", "scheduletype", "1");
        List<ProjectTreeRowModel> rows = ProjectTreeDataBuildHelper.buildRowModelList(context);
        assertEquals(Arrays.asList("Project 1", "WBS 1", "WBS 2", "Task 1", "MR1", "Task 2"), texts(rows));
        ProjectTreeRowModel mr = rows.get(4);
        // MR1, under Task 1, WBS 1 and Project 1, has three ancestors listed nearest first, and
        // sits at level 4.
        assertEquals(Arrays.asList(rows.get(3).getId(), rows.get(1).getId(), rows.get(0).getId()), mr.getPids());
        assertEquals(4, mr.getLevel());
        // Task 1 offers an addmaterial menu while Task 2 offers none; WBS 1 has children, so it is
        // not a leaf.
        assertEquals("addmaterial", rows.get(3).getMenus().get(0).get("key"));
        assertTrue(rows.get(5).getMenus().isEmpty());
        assertFalse(rows.get(1).isLeaf());
    }

    @Test
    void partRefreshSendsTheDeletedAddedAndChangedRows() {
        BenchData.update("pmts_task", d.otherTask, "name", "Task 2 renamed");
        Store.get().delete("pmts_materialreqlist", d.requirement);
        long added = MaterialData.save("pmts_task", "number", "T3", "name", "Task 3", "projectnum", d.project, "wbs", d.childWbs);
        // Partial refresh compares the stored tree with current data after one rename, one delete
        // and one insert. It then asks the tree to select the new task by its row id.
        ProjectTreeDataBuildHelper.partRefresh(d.bench, String.valueOf(added));

        assertEquals("updateRows", d.sent().get("methodName"));
        assertEquals(context.getRequestId() + added, ((Map<?, ?>) d.sent().get("data")).get("detailId"));
        List<Map<String, Object>> changes = changes();
        // MR1 deleted; Task 3 added under WBS 2; WBS 2 (no longer a leaf), Task 1 (now a leaf) and Task 2 updated
        assertEquals(Arrays.asList(4, 3, 2, 4), changes.stream().map(c -> c.get("start")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(1, 0, 1, 2), changes.stream().map(c -> c.get("deleteLen")).collect(Collectors.toList()));
        assertEquals("Task 3", ((Map<?, ?>) ((List<?>) changes.get(1).get("items")).get(0)).get("text"));
        // The fourth change replaces two rows from index 4, and its second item carries the
        // renamed Task 2.
        assertEquals("Task 2 renamed", ((Map<?, ?>) ((List<?>) changes.get(3).get("items")).get(1)).get("text"));
        // The cached tree model is updated too: Task 3 now sits at index 3, right after WBS 2.
        ProjectTreeModel cached = (ProjectTreeModel) GanttBigObjectCache.get(d.bench.getPageId(), "projectTreeModel");
        assertEquals("Task 3", cached.getList().get(3).getText());
    }

    @Test
    void createdNodeIsRefreshedSelectedAndShownOnTheChangeTab() {
        long added = MaterialData.save("pmts_wbs", "number", "W3", "name", "WBS 3", "projectnum", d.project);
        // A close event from the addwbs form, with the new id as return data, drives the same
        // refresh. It then selects the new WBS, switches to the change tab and records the new id
        // as the open data there.
        ProjectTreeDataBuildHelper.openReturnData(new ClosedCallBackEvent(d.bench, "addwbs", String.valueOf(added)), d.bench, "pmts_wbs");

        assertEquals("updateRows", d.sent().get("methodName"));
        assertEquals("pmts_wbs", d.bench.getPageCache().get("selectEntity"));
        assertEquals(String.valueOf(added), d.bench.getPageCache().get("selectDataId"));
        assertEquals("tab_change", ((Tab) d.bench.getControl("tabap")).getCurrentTab());
        assertEquals(String.valueOf(added), d.bench.getPageCache().get("openDataId"));
        assertEquals("WBS信息", d.bench.getControlMetadata("tab_change").get("text"));
    }

    @Test
    void serialNumbersFormConsecutiveRuns() {
        // Sorted numbers are split wherever a gap appears: the steps from 4 to 6, 8 to 11 and 12
        // to 20 each start a new run. A single number is one run, and an empty list gives none.
        assertEquals(Arrays.asList(Arrays.asList(1, 2, 3, 4), Arrays.asList(6, 7, 8), Arrays.asList(11, 12), Arrays.asList(20)),
                ProjectTreeDataBuildHelper.getSerialNumList(Arrays.asList(1, 2, 3, 4, 6, 7, 8, 11, 12, 20)));
        assertEquals(Arrays.asList(Arrays.asList(5)), ProjectTreeDataBuildHelper.getSerialNumList(Arrays.asList(5)));
        assertTrue(ProjectTreeDataBuildHelper.getSerialNumList(Collections.emptyList()).isEmpty());
    }
}
