/*
 * Tests the pmts_taskofmine list against rows seeded in open(). The seed holds tasks of two
 * projects, one task with no project, one task of another person, and tasks in several execute
 * states. Each test works one list item: handover log, report history, start, done, chat, related
 * tasks or transfer. It checks the messages, the stored task fields, and the forms the list shows
 * with the parameters passed to them. The last test calls the static helper getSelects directly.
 */
package kd.pmc.pmts.formplugin.list;

import static kd.pmc.pmrp.RiskData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TaskOfMineListPluginTest {
    private static final String SELECT_ONE = "请选择要操作的行。";
    /**
     * Saved as a user in open(); tasks given to this id are listed, while Bob's are not.
     */
    private final long me = 1L;
    private long project;
    private long notStarted;
    private long running;
    private long otherProjectTask;
    private long byProjectStatus;
    private ListView list;

    @BeforeEach
    void open() {
        // Clears data from earlier tests, so the listed rows are only those saved here.
        Host.reset();
        save("bos_user", "id", me, "name", "Me", "useropenid", "oid-me");
        long bob = save("bos_user", "name", "Bob");
        project = save("pmpd_project", "number", "P001");
        long otherProject = save("pmpd_project", "number", "P002");
        notStarted = task("T1", project, "1", me);
        running = task("T2", project, "2", me);
        otherProjectTask = task("T3", otherProject, "1", me);
        task("T4", project, "1", bob);
        // T5 (status A, no project) and T6 (execute status 6 with a project) are not listed. T7,
        // with execute status 6 and this prostatus value, is listed.
        save("pmts_task", "number", "T5", "status", "A", "executestatus", "1", "responspersonsys", me);
        task("T6", project, "6", me);
        byProjectStatus = save("pmts_task", "number", "T7", "status", "C", "executestatus", "6", "responspersonsys", me,
                "prostatus", 696208078613566464L);
        list = Host.openList("pmts_taskofmine", null);
    }

    /**
     * Saves a task in status C with percent type 1 for the given project, execute status and
     * responsible person.
     */
    private static long task(String number, long project, String executeStatus, long person) {
        return save("pmts_task", "number", number, "projectnum", project, "status", "C", "executestatus", executeStatus,
                "responspersonsys", person, "percenttype", "1");
    }

    private String lastMessage() {
        // Newest message the list has shown; there must be at least one.
        return list.getMessages().get(list.getMessages().size() - 1);
    }

    private static DynamicObject load(long task) {
        return BusinessDataServiceHelper.loadSingle(task, "pmts_task");
    }

    @Test
    void listShowsMyAuditedTasksInProgressOrOfAListedProjectStatus() {
        // Expected rows are T1, T2, T3 and T7, in that order.
        assertEquals(Arrays.asList(notStarted, running, otherProjectTask, byProjectStatus), list.getRowPks());
    }

    @Test
    void handoverLogListsTheFirstCheckedTasksHandovers() {
        // With nothing picked, the item only asks for a row.
        list.clickItem("transferlog");
        assertEquals(SELECT_ONE, lastMessage());
        list.focusRow(notStarted);
        // Checked tasks of two projects are refused.
        list.selectRows(notStarted, otherProjectTask);
        list.clickItem("transferlog");
        assertEquals("请重新选择数据，需要选择相同项目的数据。", lastMessage());
        long handover = save("pmts_task_handover", "task", notStarted, "successstatus", "B");
        save("pmts_task_handover", "task", running, "successstatus", "B");
        // The log opens for the first checked task, notStarted, and lists only its handover.
        list.selectRows(notStarted, running);
        list.clickItem("transferlog");
        ListView log = (ListView) list.getShownForms().get(0);
        assertEquals("pmts_task_handover", log.getFormId());
        assertEquals(Arrays.asList(handover), log.getRowPks());
    }

    @Test
    void reportHistoryListsTheCurrentTasksReports() {
        // With no focused row, the history is refused.
        list.clickItem("reporthis");
        assertEquals(SELECT_ONE, lastMessage());
        long report = save("pmts_taskreportbill", "task", running);
        save("pmts_taskreportbill", "task", notStarted);
        list.focusRow(running);
        // The history opens for the focused row, running, lists only its report and carries a
        // refresh close callback.
        list.clickItem("reporthis");
        ListView reports = (ListView) list.getShownForms().get(0);
        assertEquals("pmts_taskreportbill", reports.getFormId());
        assertEquals(Arrays.asList(report), reports.getRowPks());
        assertEquals("refresh", reports.getFormShowParameter().getCloseCallBack().getActionId());
    }

    @Test
    void startMarksTheCheckedTasksAsStarted() {
        // Both checked tasks get execute status 2 and a start date, even though they belong to
        // different projects.
        list.focusRow(notStarted);
        list.selectRows(notStarted, otherProjectTask);
        list.clickItem("start");
        assertEquals("状态标记成功。", lastMessage());
        for (long task : new long[] {notStarted, otherProjectTask}) {
            assertEquals("2", load(task).getString("executestatus"));
            assertNotNull(load(task).getDate("actualstartdate"));
        }
    }

    @Test
    void startReportsTasksAlreadyStarted() {
        list.clickItem("start");
        assertEquals(SELECT_ONE, lastMessage());
        list.focusRow(notStarted);
        list.selectRows(notStarted, running);
        // With notStarted and running checked, the result fails overall. notStarted is still
        // listed as a success, with one error naming T2, and running gets no start date.
        list.clickItem("start");
        OperationResult result = list.getOperationResults().get(0);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList(notStarted), result.getSuccessPkIds());
        OperateErrorInfo error = result.getAllErrorInfo().get(0);
        assertEquals("操作失败，“T2”任务状态不为“未开始”。", error.getMessage());
        assertEquals("状态标记失败。", error.getTitle());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("2", load(notStarted).getString("executestatus"));
        assertNull(load(running).getDate("actualstartdate"));
    }

    @Test
    void doneOnlyChecksThatRowsAreChecked() {
        // done only asks for a row when nothing is checked. With a row checked it adds no message
        // and leaves the execute status at 1.
        list.clickItem("done");
        assertEquals(Arrays.asList(SELECT_ONE), list.getMessages());
        list.selectRows(notStarted);
        list.clickItem("done");
        assertEquals(1, list.getMessages().size());
        assertEquals("1", load(notStarted).getString("executestatus"));
    }

    @Test
    void chatOpensWithTheUsersOpenId() {
        // With no row picked, the chat action still carries me's open id, an empty user name and
        // the pc chat type.
        list.clickItem("communicate");
        Object[] action = list.getClientActions().get(0);
        assertEquals("createAndChat", action[0]);
        Map<?, ?> params = (Map<?, ?>) action[1];
        assertEquals("oid-me", params.get("openId"));
        assertEquals("", params.get("userName"));
        assertEquals("chat_pc", params.get("chattype"));
    }

    @Test
    void chatWithoutOpenIdNamesTheAdministrator() {
        // Re-saving id me without an open id removes it. The list then sends no client action and
        // shows a message naming the administrator with phone and email.
        save("bos_user", "id", me, "name", "Me");
        long admin = save("bos_user", "name", "Root", "phone", "555-0100", "email", "root@example.com");
        save("perm_admin", "user", admin, "admintype", 1L, "type", "10");
        list.clickItem("communicate");
        assertTrue(list.getClientActions().isEmpty());
        assertEquals("当前选中的行存在云之家OpenID为空的用户，请联系管理员处理。“(”管理员“Root”。 电话“555-0100”。 邮箱“root@example.com”。)",
                lastMessage());
    }

    @Test
    void relationTasksOpenWithPredecessorAndSuccessorIds() {
        DynamicObject task = load(notStarted);
        task.getDynamicObjectCollection("prepositiontaskentry").addNew().set("prepositiontask", running);
        // The empty predecessor row must not show up in preids.
        task.getDynamicObjectCollection("prepositiontaskentry").addNew();
        task.getDynamicObjectCollection("postpositiontaskentry").addNew().set("postpositiontask", otherProjectTask);
        SaveServiceHelper.save(new DynamicObject[] {task});
        list.clickItem("relationtask");
        assertEquals(SELECT_ONE, lastMessage());
        list.focusRow(notStarted);
        list.selectRows(notStarted, running);
        // Two checked rows get the same message as none, so the list holds it twice.
        list.clickItem("relationtask");
        assertEquals(Arrays.asList(SELECT_ONE, SELECT_ONE), list.getMessages());
        list.selectRows(notStarted);
        list.clickItem("relationtask");
        FormView relations = list.getShownForms().get(0);
        assertEquals("pmts_relationtask", relations.getFormId());
        assertEquals(ShowType.Modal, relations.getFormShowParameter().getOpenStyle().getShowType());
        // Ids are passed as bracketed lists: preids holds running and nexids holds
        // otherProjectTask.
        assertEquals("[" + running + "]", relations.getFormShowParameter().getCustomParam("preids"));
        assertEquals("[" + otherProjectTask + "]", relations.getFormShowParameter().getCustomParam("nexids"));
    }

    @Test
    void closingTheReportHistoryRefreshesTheList() {
        list.focusRow(running);
        list.clickItem("reporthis");
        // T8 is saved after the history opens and appears only once that form is closed, through
        // its refresh callback.
        long added = task("T8", project, "3", me);
        assertFalse(list.getRowPks().contains(added));
        list.getShownForms().get(0).close();
        assertTrue(list.getRowPks().contains(added));
    }

    @Test
    void transferWaitsWhileTheFirstCheckedTaskHasAPendingHandover() {
        list.selectRows(notStarted, running);
        // A status A handover on the first checked task blocks transfer.
        long handover = save("pmts_task_handover", "task", notStarted, "successstatus", "A");
        assertFalse(list.invokeOperation("transfer").isSuccess());
        assertEquals("任务移交中，请稍后再试。", lastMessage());
        // Once that handover is B, a status A handover on the second checked task does not block.
        save("pmts_task_handover", "id", handover, "task", notStarted, "successstatus", "B");
        save("pmts_task_handover", "task", running, "successstatus", "A");
        assertTrue(list.invokeOperation("transfer").isSuccess());
    }

    @Test
    void selectListsAreJoinedWithCommas() {
        // getSelects joins the names with commas, returns null for none, and the list shows no
        // message.
        assertEquals("name,phone,email", TaskOfMineListPlugin.getSelects("name", "phone", "email"));
        assertNull(TaskOfMineListPlugin.getSelects());
        assertEquals(Collections.emptyList(), list.getMessages());
    }
}
