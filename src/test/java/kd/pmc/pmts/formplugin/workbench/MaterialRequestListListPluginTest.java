/*
 * Tests the material requirement list plugin's toolbar operations. Setup stores two bills on the
 * same wbs and task: one dated on day 6, a day off, with property 10030, and one dated on day 8, a
 * working day, with property 10040. It then opens the list. Tests select rows by primary key,
 * invoke operations, and read messages, confirms and shown forms. status rereads stored bills to
 * see what an operation saved.
 */
package kd.pmc.pmts.formplugin.workbench;

import static kd.pmc.pmts.MaterialData.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.MaterialData;

/** The material requirement list (pmts_materialreqlist). */
class MaterialRequestListListPluginTest {
    private MaterialData data;
    private long dayOff;
    private long workDay;
    private ListView list;

    @BeforeEach
    void open() {
        data = new MaterialData();
        dayOff = data.bill("MR001", "reqdate", day(6), "wbs", data.wbs, "task", data.task, "materialproperty", "10030");
        workDay = data.bill("MR002", "reqdate", day(8), "wbs", data.wbs, "task", data.task, "materialproperty", "10040");
        list = Host.openList("pmts_materialreqlist", null);
    }

    private String last() {
        return list.getMessages().get(list.getMessages().size() - 1);
    }

    private String status(long pk) {
        // Reads billstatus from storage, so checks see what submit saved rather than the list row.
        return BusinessDataServiceHelper.loadSingle(pk, "pmts_materialreqlist").getString("billstatus");
    }

    @Test
    void submitListsBillsOnADayOffAndYesSubmitsThemAll() {
        list.selectRows(dayOff, workDay);
        list.invokeOperation("submit");
        // The confirm detail names only the off-day bill, and nothing is saved until the user
        // answers.
        String detail = list.getConfirms().get(0).detail;
        assertTrue(detail.contains("MR001：需求日期不在日历工作日，是否继续提交？"), detail);
        assertFalse(detail.contains("MR002"));
        assertEquals("A", status(dayOff));
        // Yes submits every selected bill, including the one on a working day.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("B", status(dayOff));
        assertEquals("B", status(workDay));
        assertEquals("提交成功。", last());
    }

    @Test
    void submitCountsFailuresAndNeedsTheProjectsCreatingOrg() {
        DynamicObject submitted = BusinessDataServiceHelper.loadSingle(workDay, "pmts_materialreqlist");
        // Submitting workDay beforehand makes it fail in the batch, which gives the one-success,
        // one-failure count.
        submitted.set("billstatus", "B");
        SaveServiceHelper.save(new DynamicObject[] {submitted});
        list.selectRows(dayOff, workDay);
        list.invokeOperation("submit");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("成功1条，失败1条。", last());
        long noOrg = data.bill("MR003", "reqdate", day(6),
                "project", MaterialData.save("pmpd_project", "number", "P3", "pjcale", data.calendar));
        // A bill added after the list opened can be selected only after a refresh.
        list.refresh();
        list.selectRows(noOrg);
        // As on the form, a project without a creating org makes submit throw.
        assertEquals("创建组织为空。", assertThrows(KDBizException.class, () -> list.invokeOperation("submit")).getMessage());
    }

    @Test
    void offsetLogOpensTheLogsOfTheSelectedBills() {
        list.clickItem("queryoslog");
        assertEquals("请选择需要查询冲减日志的数据。", last());
        // Each log references one bill; only the log of the selected bill must appear.
        long log = offsetLog(dayOff);
        offsetLog(workDay);
        list.selectRows(dayOff);
        list.clickItem("queryoslog");
        ListView logs = (ListView) list.getShownForms().get(0);
        assertEquals("pmts_pmroffsetlog", ((ListShowParameter) logs.getFormShowParameter()).getBillFormId());
        assertEquals(ShowType.MainNewTabPage, logs.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(Collections.singletonList((Object) log), logs.getRowPks());
    }

    private long offsetLog(long billId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pmts_pmroffsetlog");
        log.getDynamicObjectCollection("offsetentry").addNew().set("offsetbillid", billId);
        SaveServiceHelper.save(new DynamicObject[] {log});
        // The primary key is assigned on save, so it is read afterwards.
        return (Long) log.getPkValue();
    }

    @Test
    void generateOnOneBillPushesByItsMaterialProperty() {
        list.selectRows(dayOff);
        list.invokeOperation("generate");
        // The off-day bill has property 10030 and pushes a production order; two selected bills
        // are refused with a message.
        assertTrue(list.getInvokedOperations().contains("pushprodorder"));
        list.selectRows(dayOff, workDay);
        list.invokeOperation("generate");
        assertEquals("一次只能选择一条数据。", last());
    }

    @Test
    void upgradeOpensTheBatchUpdateWithTheSharedValues() {
        list.selectRows(dayOff, workDay);
        list.invokeOperation("upgrade");
        FormView upgrade = list.getShownForms().get(0);
        assertEquals("fmm_project_upgrade", upgrade.getFormId());
        assertEquals(ShowType.Modal, upgrade.getFormShowParameter().getOpenStyle().getShowType());
        Map<String, Object> p = upgrade.getFormShowParameter().getCustomParams();
        // The batch update receives the ids in selection order plus the values the bills share:
        // project, creating org, wbs and task.
        assertEquals(Arrays.asList((Object) dayOff, workDay), p.get("ids"));
        assertEquals("pmts_materialreqlist", p.get("entitynumber"));
        assertEquals(data.project, p.get("projectId"));
        assertEquals(data.org, p.get("createOrgId"));
        assertEquals(data.wbs, p.get("lockWbsId"));
        assertEquals(data.task, p.get("lockTaskId"));
        // Returning "success" and closing the form makes the list report a successful batch
        // update.
        upgrade.returnDataToParent("success");
        upgrade.close();
        assertEquals("批量更新成功。", last());
    }

    @Test
    void upgradeNeedsASelectionWithTheSameValues() {
        list.invokeOperation("upgrade");
        assertEquals("请选择需要升级的数据。", last());
        // A bill on another wbs makes the selection inconsistent, so no form opens.
        long otherWbs = data.bill("MR003", "wbs", data.otherWbs);
        list.refresh();
        list.selectRows(dayOff, otherWbs);
        list.invokeOperation("upgrade");
        assertEquals("选中的数据WBS不一致，请重新选择。", last());
        assertTrue(list.getShownForms().isEmpty());

        // The delete runs through a second list, so `list` still shows the deleted row and the
        // upgrade then cannot load it.
        ListView other = Host.openList("pmts_materialreqlist", null);
        other.selectRows(otherWbs);
        other.invokeOperation("delete");
        list.selectRows(otherWbs);
        list.invokeOperation("upgrade");
        assertEquals("未找到选中的数据。", last());
    }

    @Test
    void upgradeRefusesAFirstBillWithoutTheWbsOthersHave() {
        // A first bill with no wbs while the other bill has one is refused the same way.
        DynamicObject first = BusinessDataServiceHelper.loadSingle(dayOff, "pmts_materialreqlist");
        first.set("wbs", null);
        SaveServiceHelper.save(new DynamicObject[] {first});
        list.selectRows(dayOff, workDay);
        list.invokeOperation("upgrade");
        assertEquals("选中的数据WBS不一致，请重新选择。", last());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void listRowsShowTheSourceLineNumber() {
        long sourced = data.bill("MR003", "sourcetype", "A", "sourceentryid", data.contractLine2);
        Map<Object, Object> seqs = new java.util.HashMap<>();
        for (DynamicObject row : list.getData()) {
            seqs.put(row.getPkValue(), row.get("sourceseq"));
        }
        assertEquals(2, seqs.get(sourced));
        assertEquals(0, seqs.get(dayOff));
    }
}
