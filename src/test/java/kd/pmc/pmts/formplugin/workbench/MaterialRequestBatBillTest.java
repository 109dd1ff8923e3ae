/*
 * Opens the batch material requirement bill over data seeded by MaterialData and checks how header
 * and row fields drive one another. Header project, WBS and task are pushed down to the rows, with
 * a confirm before a header WBS change. Each row's WBS and task fill its organisations, and with a
 * requirement time type and deviation days they also fill its requirement date. A contract or
 * order source type locks the ship type, and the material must then come from a source line picked
 * in a lookup. Saving checks requirement dates against calendar work days.
 */
package kd.pmc.pmts.formplugin.workbench;

import static kd.pmc.pmts.MaterialData.day;
import static kd.pmc.pmts.MaterialData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.MaterialData;

/** The batch material requirement bill (pmts_materialreqlistbat). */
class MaterialRequestBatBillTest {
    private MaterialData data;
    private FormView v;

    @BeforeEach
    void open() {
        data = new MaterialData();
        v = Host.openForm("pmts_materialreqlistbat", null);
    }

    private void set(String field, Object value) {
        v.getModel().setValue(field, value);
    }

    private void set(String field, Object value, int row) {
        v.getModel().setValue(field, value, row);
    }

    private Object get(String field) {
        // Row -1 addresses a header field.
        return get(field, -1);
    }

    private Object get(String field, int row) {
        Object value = v.getModel().getValue(field, row);
        // Reference values are unwrapped to their primary key so they compare with the ids
        // MaterialData returns.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static void pick(ListView lookup, long pk, long entryPk) {
        // Chooses one entry line of the bill and returns it to the parent before the lookup
        // closes.
        lookup.selectEntryRow(pk, entryPk);
        lookup.returnDataToParent(lookup.getSelectedRows());
        lookup.close();
    }

    /** Picks a source line for row 0 of a contract (A) or order (B) source through the material lookup. */
    private void pickSource(String sourceType, long pk, long entryPk) {
        set("sourcetype", sourceType, 0);
        ((EntryGrid) v.getControl("entryentity")).selectRows(0);
        // Row 0 is selected in the grid first. openF7 returns null here, and the source lookup
        // shows up as the newest shown form instead.
        assertNull(v.openF7("materialplan", 0));
        pick((ListView) v.getShownForms().get(v.getShownForms().size() - 1), pk, entryPk);
    }

    @Test
    void reqdatePickerIsLimitedToTheProjectCalendar() {
        FormView loaded = Host.openBill("pmts_materialreqlistbat", data.batBill("B1", row()));
        DateTimeEdit reqdate = loaded.getControl("reqdate");
        // A loaded bill's date picker is bounded by day(1) and day(31), and a new bill gets the
        // same upper bound once a project is set.
        assertEquals(day(1), reqdate.getMinDate());
        assertEquals(day(31), reqdate.getMaxDate());
        set("project", data.project);
        assertEquals(day(31), ((DateTimeEdit) v.getControl("reqdate")).getMaxDate());
        DynamicObject noProject = BusinessDataServiceHelper.loadSingle(data.batBill("B2", row()), "pmts_materialreqlistbat");
        // The stored bill loses its project, so reopening it yields the prompt to choose a
        // project.
        noProject.set("project", null);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {noProject});
        assertEquals("请选择项目。", last(Host.openBill("pmts_materialreqlistbat", noProject.getPkValue())));
    }

    @Test
    void suggestedSupplyShownWhileAnyRowIsPurchasedAndClearedOnOtherRows() {
        v.getModel().createNewEntryRow("entryentity");
        set("suggestsupply", "1", 1);
        set("materialproperty", "10040", 0);
        set("materialproperty", "10030", 1);
        // Row 0 holds 10040, the value the bought material gets, so the field is shown, yet row 1
        // with 10030 has its value cleared. Once no row holds 10040, the field is hidden.
        assertTrue(v.isVisible("suggestsupply"));
        assertNull(get("suggestsupply", 1));
        set("materialproperty", "10030", 0);
        assertFalse(v.isVisible("suggestsupply"));
    }

    @Test
    void executingOrgPickerFollowsTheRowsMaterialProperty() {
        set("entrywbs", data.wbs, 0);
        // With only the WBS set, the executing organisation picker offers produceOrg; with 10030
        // and a shipping organisation it offers recvOrg instead.
        assertEquals(Collections.singletonList((Object) data.produceOrg), v.f7Choices("executingorg", 0));
        set("materialproperty", "10030", 0);
        set("shippingorg", data.shipOrg, 0);
        assertEquals(Collections.singletonList((Object) data.recvOrg), v.f7Choices("executingorg", 0));
    }

    @Test
    void saveWithADayOffAsksAndNoMovesThoseRowsToTheNextWorkDay() {
        set("project", data.project);
        v.getModel().createNewEntryRow("entryentity");
        set("reqdate", day(6), 0);
        set("reqdate", day(9), 1);
        v.invokeOperation("save");
        FormView.Confirm confirm = v.getConfirms().get(0);
        // Only the first row is named, so day(9) counts as a work day and day(6) does not.
        assertEquals("第1行需求日期不在日历工作日，是否按当前日期继续保存？", confirm.message);
        assertEquals(MessageBoxOptions.YesNo, confirm.options);
        // Nothing is stored while the question is open: the primary key is still 0.
        assertEquals(0L, v.getModel().getDataEntity().getPkValue());
        v.answerConfirm(MessageBoxResult.No);
        Object pk = v.getModel().getDataEntity().getPkValue();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, "pmts_materialreqlistbat");
        // Answering No moves row 0 to day(8), the next work day, and leaves row 1 alone.
        assertEquals(day(8), stored.getDynamicObjectCollection("entryentity").get(0).getDate("reqdate"));
        assertEquals(day(9), stored.getDynamicObjectCollection("entryentity").get(1).getDate("reqdate"));
    }

    @Test
    void saveWithADayOffYesKeepsTheDateAndAProjectWithoutCreatingOrgFails() {
        set("project", data.project);
        set("reqdate", day(7), 0);
        v.invokeOperation("save");
        // Yes keeps the day-off date as typed.
        v.answerConfirm(MessageBoxResult.Yes);
        Object pk = v.getModel().getDataEntity().getPkValue();
        assertEquals(day(7), BusinessDataServiceHelper.loadSingle(pk, "pmts_materialreqlistbat")
                .getDynamicObjectCollection("entryentity").get(0).getDate("reqdate"));
        v.invokeOperation("save");
        // The answer is not remembered: the second save asks again, leaving one open confirm after
        // the first was answered.
        assertEquals(1, v.getConfirms().size(), "a later save is checked again");
        FormView other = Host.openForm("pmts_materialreqlistbat", null);
        other.getModel().setValue("project", MaterialData.save("pmpd_project", "number", "P3", "pjcale", data.calendar));
        // A project with a calendar but no creating organisation makes save throw KDBizException
        // with the empty-creating-organisation message.
        assertEquals("创建组织为空。", assertThrows(KDBizException.class, () -> other.invokeOperation("save")).getMessage());
    }

    @Test
    void successfulOperationsRefreshTheBill() {
        v.invokeOperation("save");
        v.invokeOperation("submit");
        // Each successful operation is followed by a refresh.
        assertEquals(Arrays.asList("save", "refresh", "submit", "refresh"), v.getInvokedOperations());
    }

    @Test
    void anotherProjectClearsWbsTaskAndTheRowsWbsTaskAndApplicant() {
        set("project", data.project);
        set("task", data.task);
        // Setting the header task raises the WBS confirm; it is answered Yes so the row takes the
        // WBS.
        v.answerConfirm(MessageBoxResult.Yes);
        set("applicant", data.userA, 0);
        assertEquals(data.wbs, get("entrywbs", 0));
        set("project", data.otherProject);
        // A different project clears the header WBS and task, and the row's WBS, task and
        // applicant.
        assertNull(get("wbs"));
        assertNull(get("task"));
        assertNull(get("entrywbs", 0));
        assertNull(get("entrytask", 0));
        assertNull(get("applicant", 0));
    }

    @Test
    void rowOrgsComeFromTheWbsAndTask() {
        set("entrywbs", data.wbs, 0);
        // With only a WBS set, all four row organisations come from it.
        assertEquals(data.accOrg, get("accountorg", 0));
        assertEquals(data.accOrg, get("shippingorg", 0));
        assertEquals(data.accOrg, get("executingorg", 0));
        assertEquals(data.accOrg, get("recvorg", 0));
        long shipTask = MaterialData.save("pmts_task", "number", "T2", "projectnum", data.project, "wbs", data.wbs,
                "shippingorg", data.shipOrg);
        set("entrytask", shipTask, 0);
        // The task's shipping organisation overrides the one from the WBS, and the receiving
        // organisation turns to recvOrg.
        assertEquals(data.shipOrg, get("shippingorg", 0));
        assertEquals(data.recvOrg, get("recvorg", 0));
        set("entrywbs", data.otherWbs, 0);
        // A WBS that the task does not belong to clears the task and the organisations the WBS
        // filled.
        assertNull(get("entrytask", 0));
        assertNull(get("accountorg", 0));
        assertNull(get("executingorg", 0));
        set("entrytask", data.task, 0);
        // Choosing a task sets the row WBS back to that task's WBS.
        assertEquals(data.wbs, get("entrywbs", 0));
    }

    @Test
    void materialSetsPropertyAndLockedDefaultRequirementType() {
        set("materialplan", data.boughtMaterial, 0);
        assertEquals("10040", get("materialproperty", 0));
        // The bought material also gets the default requirement type, which is then locked; the
        // made material clears it and unlocks it.
        assertEquals(data.requireType, get("requiretypeid", 0));
        assertFalse(v.isEnabled("requiretypeid", 0));
        set("materialplan", data.madeMaterial, 0);
        assertEquals("10030", get("materialproperty", 0));
        assertNull(get("requiretypeid", 0));
        assertTrue(v.isEnabled("requiretypeid", 0));
        set("requiretypeid", MaterialData.save("bd_requiretype", "number", "ADV", "isadvancedemand", true), 0);
        // A requirement type with isadvancedemand set forces plannedcost to false.
        assertEquals(false, get("plannedcost", 0));
    }

    @Test
    void fractionalQuantityIsRefusedAndTheOldValueComesBack() {
        set("quantity", new BigDecimal("3"), 0);
        set("quantity", new BigDecimal("2.5"), 0);
        assertEquals("请输入正整数。", last(v));
        // compareTo is used because BigDecimal.equals also compares scale; the rejected 2.5 is
        // replaced by the old 3.
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) get("quantity", 0)));
    }

    @Test
    void serviceLineTypeMakesADirectDemandWithMandatoryExecutingOrg() {
        data.wtoMustInput();
        // The form is reopened after wtoMustInput so that it opens under what that call sets up.
        v = Host.openForm("pmts_materialreqlistbat", null);
        long service = MaterialData.save("bd_serviceattribute", "number", "2002");
        set("linetype", MaterialData.save("bd_linetype", "number", "L1", "serviceattribute", service), 0);
        assertEquals(true, get("dirdemand", 0));
        // A line type whose service attribute is 2002 turns on direct demand and makes the
        // executing organisation mandatory.
        assertTrue(((BasedataEdit) v.getControl("executingorg")).isMustInput());
    }

    @Test
    void reqdateCountsWorkDaysFromTheTaskOrWbsDate() {
        set("project", data.project);
        set("entrywbs", data.wbs, 0);
        set("entrytask", data.task, 0);
        set("deviationdays", 2, 0);
        set("reqtimetype", "A", 0);
        // With two deviation days and the seeded calendar, task and WBS dates, type A gives
        // day(12), B day(23), D day(10) and E day(30).
        assertEquals(day(12), get("reqdate", 0));
        set("reqtimetype", "B", 0);
        assertEquals(day(23), get("reqdate", 0));
        set("reqtimetype", "D", 0);
        assertEquals(day(10), get("reqdate", 0));
        set("reqtimetype", "E", 0);
        assertEquals(day(30), get("reqdate", 0));
        set("reqtimetype", "C", 0);
        // Type C clears both the deviation days and the date.
        assertEquals(0, get("deviationdays", 0));
        assertNull(get("reqdate", 0));
    }

    @Test
    void reqdateInPlainDaysWithoutCalendarAndNoneWithoutABaseDate() {
        set("project", MaterialData.save("pmpd_project", "number", "P3", "createorg", data.org));
        set("entrywbs", data.wbs, 0);
        set("entrytask", data.task, 0);
        set("deviationdays", 5, 0);
        set("reqtimetype", "A", 0);
        // The project has no calendar, so five deviation days under type A land on day(15) in
        // plain days.
        assertEquals(day(15), get("reqdate", 0));
        set("entrywbs", data.otherWbs, 0);
        assertNull(get("entrytask", 0));
        set("deviationdays", 1, 0);
        // The other WBS clears the task. With no base date, later changes leave the date empty,
        // including under type E.
        assertNull(get("reqdate", 0));
        set("reqtimetype", "E", 0);
        assertNull(get("reqdate", 0));
    }

    @Test
    void rowsOfSubmittedSingleBillsCannotBeDeleted() {
        // Row 0 links to a single bill in status B; row 1 has none.
        long submitted = data.bill("MR1", "billstatus", "B");
        long pk = data.batBill("B1", row("singlebill", submitted), row("quantity", 1));
        v = Host.openBill("pmts_materialreqlistbat", pk);
        v.invokeOperation("deleteentry");
        // Deleting the current row 0 is refused with a message and both rows stay; row 1 can be
        // deleted.
        assertEquals("非暂存状态的数据不允许删除。", last(v));
        assertEquals(2, v.getModel().getEntryRowCount("entryentity"));
        v.getModel().setEntryCurrentRowIndex("entryentity", 1);
        v.invokeOperation("deleteentry");
        assertEquals(1, v.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void pickersOfferAuditedMaterialsProjectWbsTasksOfTheWbsUnitsAndTheTeam() {
        // The material picker offers the made and then the bought material, and the requirement
        // type picker offers only the seeded type.
        assertEquals(Arrays.asList((Object) data.madeMaterial, data.boughtMaterial), v.f7Choices("materialplan", 0));
        assertEquals(Collections.singletonList((Object) data.requireType), v.f7Choices("requiretypeid", 0));
        assertNull(v.openF7("baseunit", 0));
        // Without a material, the unit picker opens nothing and asks for one.
        assertEquals("请选择物料信息。", last(v));
        Map<String, Object> params = new HashMap<>();
        params.put("versionId", "7");
        v = Host.openForm("pmts_materialreqlistbat", params);
        set("project", data.project);
        assertEquals(Arrays.asList((Object) data.wbs, data.otherWbs), v.f7Choices("entrywbs", 0));
        // The versionId parameter, passed as text, reaches the WBS tree filter as the long 7 in
        // its second condition.
        assertEquals(7L, v.openF7("wbs", -1).getTreeFilterParameter().getQFilters().get(1).getValue());
        MaterialData.save("pmts_task", "number", "T9", "projectnum", data.project, "wbs", data.otherWbs);
        set("entrywbs", data.wbs, 0);
        // Task T9 sits on otherWbs, so a row on wbs is offered only data.task, while the header
        // task picker under otherWbs offers one task.
        assertEquals(Collections.singletonList((Object) data.task), v.f7Choices("entrytask", 0));
        set("wbs", data.otherWbs);
        assertEquals(1, v.f7Choices("task", -1).size());
        set("materialplan", data.boughtMaterial, 0);
        // Once the material is set, the unit picker offers its box and pcs; the applicant picker
        // offers userA.
        assertEquals(new HashSet<Object>(Arrays.asList(data.box, data.pcs)), new HashSet<>(v.f7Choices("baseunit", 0)));
        assertEquals(Collections.singletonList((Object) data.userA), v.f7Choices("applicant", 0));
    }

    @Test
    void newHeaderWbsAsksThenYesTakesItsProjectAndRowsAndCancelRestoresTheOldOne() {
        set("task", data.task);
        FormView.Confirm confirm = v.getConfirms().get(0);
        assertEquals("切换WBS后，分录行所有WBS将同步切换，是否修改？", confirm.message);
        // Setting a header task changes the header WBS, which asks with OK and Cancel before
        // touching the rows.
        assertEquals(MessageBoxOptions.OKCancel, confirm.options);
        v.answerConfirm(MessageBoxResult.Yes);
        // Yes fills the project from the task and sets the row WBS.
        assertEquals(data.project, get("project"));
        assertEquals(data.wbs, get("entrywbs", 0));
        set("wbs", data.otherWbs);
        v.answerConfirm(MessageBoxResult.Yes);
        // Another WBS clears the header task and moves the row to that WBS.
        assertNull(get("task"));
        assertEquals(data.otherWbs, get("entrywbs", 0));
        set("wbs", data.wbs);
        v.answerConfirm(MessageBoxResult.Cancel);
        // Cancel puts the previous WBS back and leaves no confirm open.
        assertEquals(data.otherWbs, get("wbs"));
        assertTrue(v.getConfirms().isEmpty());
    }

    @Test
    void headerTaskSetsTheWbsAndEveryRowsTask() {
        v.getModel().createNewEntryRow("entryentity");
        set("task", data.task);
        // Both rows get the task and its WBS, not just the first.
        assertEquals(data.wbs, get("wbs"));
        assertEquals(data.task, get("entrytask", 0));
        assertEquals(data.task, get("entrytask", 1));
        assertEquals(data.wbs, get("entrywbs", 1));
    }

    @Test
    void materialLookupOfAContractRowPicksASourceLine() {
        set("project", data.project);
        pickSource("A", data.contract, data.contractLine2);
        // The lookup, opened on conm_salcontract, is still listed as the first shown form after
        // closing.
        ListShowParameter lookup = (ListShowParameter) v.getShownForms().get(0).getFormShowParameter();
        assertEquals("conm_salcontract", lookup.getBillFormId());
        // The picked line fills source bill number, id, line number 2 and line id, plus material,
        // quantity 2 and date day(22).
        assertEquals("C001", get("sourcebillno", 0));
        assertEquals(data.contract, get("sourcebillid", 0));
        assertEquals(2, get("sourceseq", 0));
        assertEquals(data.contractLine2, get("sourceentryid", 0));
        assertEquals(data.madeMaterial, get("materialplan", 0));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) get("quantity", 0)));
        assertEquals(day(22), get("reqdate", 0));
        assertEquals("A", get("shiptype", 0));
        // The ship type follows the source type and is locked.
        assertFalse(v.isEnabled("shiptype", 0));
    }

    @Test
    void sourceLookupNeedsAProjectAndAnOrderLineShipsAsProjectDelivery() {
        set("sourcetype", "B", 0);
        ((EntryGrid) v.getControl("entryentity")).selectRows(0);
        assertNull(v.openF7("materialplan", 0));
        assertEquals("请选择项目。", last(v));
        // Without a project, no lookup is shown at all.
        assertTrue(v.getShownForms().isEmpty());
        set("project", data.project);
        pickSource("B", data.order, data.orderLine);
        assertEquals("SO001", get("sourcebillno", 0));
        // An order source gives ship type B.
        assertEquals("B", get("shiptype", 0));
    }

    @Test
    void sourceTypeLocksShipTypeRefusesManualMaterialAndClearsTheSource() {
        set("project", data.project);
        set("sourcetype", "A", 0);
        assertEquals("A", get("shiptype", 0));
        assertFalse(v.isEnabled("shiptype", 0));
        set("materialplan", data.boughtMaterial, 0);
        // With a source type set, a material entered directly is discarded with a message.
        assertNull(get("materialplan", 0));
        assertEquals("来源类型为项目销售合同或项目销售订单时，请根据F7选择物料。", last(v));
        pickSource("A", data.contract, data.contractLine);
        set("sourcetype", null, 0);
        // Clearing the source type clears material, source bill number and ship type, and unlocks
        // the ship type.
        assertNull(get("materialplan", 0));
        assertNull(get("sourcebillno", 0));
        assertNull(get("shiptype", 0));
        assertTrue(v.isEnabled("shiptype", 0));
        set("materialplan", data.boughtMaterial, 0);
        set("baseunit", data.box, 0);
        set("materialplan", null, 0);
        // Clearing the material also clears its unit.
        assertNull(get("baseunit", 0));
    }

    @Test
    void openedFromDeliveryTakesTheProjectAndLocksShipAndSourceType() {
        Map<String, Object> params = new HashMap<>();
        params.put("from_prjdelivery", true);
        params.put("newadd_param_project", data.project);
        params.put("shiptype", "B");
        v = Host.openForm("pmts_materialreqlistbat", params);
        // Opening from delivery with a project and ship type B sets the project and gives row 0
        // ship type B, with ship and source type locked.
        assertEquals(data.project, get("project"));
        assertEquals("B", get("shiptype", 0));
        assertFalse(v.isEnabled("shiptype", 0));
        assertFalse(v.isEnabled("sourcetype", 0));
        set("task", data.task);
        v.getModel().createNewEntryRow("entryentity");
        // A row added later copies the header task and WBS, gets ship type B and has its source
        // type locked.
        assertEquals(data.task, get("entrytask", 1));
        assertEquals(data.wbs, get("entrywbs", 1));
        assertEquals("B", get("shiptype", 1));
        assertFalse(v.isEnabled("sourcetype", 1));
        params.put("shiptype", "A");
        v = Host.openForm("pmts_materialreqlistbat", params);
        ComboEdit sourceType = v.getControl("sourcetype");
        // With ship type A, the source type combo starts with the contract caption and has B as
        // its second value.
        assertEquals("销售合同", sourceType.getComboItems().get(0).getCaption().toString());
        assertEquals("B", sourceType.getComboItems().get(1).getValue());
    }

    @Test
    void aRowInsertedAboveTakesTheHeaderWbsAndTask() {
        set("task", data.task);
        set("entrywbs", data.otherWbs, 0);
        v.getModel().insertEntryRow("entryentity", 0);
        // The inserted row takes the header WBS and task, and the former row 0, now row 1, keeps
        // otherWbs.
        assertEquals(data.wbs, get("entrywbs", 0));
        assertEquals(data.task, get("entrytask", 0));
        assertEquals(data.otherWbs, get("entrywbs", 1));
    }

    @Test
    void loadTakesSingleBillStatusAndSourceLineNumberAndCopyResetsRemainingQuantity() {
        long audited = data.bill("MR1", "billstatus", "C");
        long pk = data.batBill("B1", row("singlebill", audited, "singlebillstatus", "A", "sourcetype", "A",
                "sourceentryid", data.contractLine2, "quantity", new BigDecimal("4")));
        v = Host.openBill("pmts_materialreqlistbat", pk);
        // On load, the linked bill's status C replaces the stored A, and sourceseq 2 is filled
        // from the stored line id contractLine2.
        assertEquals("C", get("singlebillstatus", 0));
        assertEquals(2, get("sourceseq", 0));
        // These filled values do not mark the bill as changed.
        assertFalse(v.getModel().getDataChanged());
        FormView copy = Host.copyBill("pmts_materialreqlistbat", pk);
        // A copy sets the remaining quantity to the full quantity of 4.
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) copy.getModel().getValue("remainqty", 0)));
    }

    @Test
    void sourceBillLinkOpensTheContractInViewInOneNewTab() {
        set("project", data.project);
        pickSource("A", data.contract, data.contractLine);
        v.clickHyperLink("entryentity", "sourcebillno", 0);
        // The link opens one form beside the lookup: the contract, in view status, in a new main
        // tab.
        assertEquals(2, v.getShownForms().size());
        FormView source = v.getShownForms().get(1);
        BillShowParameter p = (BillShowParameter) source.getFormShowParameter();
        assertEquals("conm_salcontract", source.getFormId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals("C001", source.getModel().getValue("billno"));
    }
}
