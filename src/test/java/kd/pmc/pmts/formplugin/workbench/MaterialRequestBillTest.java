/*
 * Exercises the material requirement bill form through the Host harness. Each test opens a fresh
 * form over seeded MaterialData, changes fields through the model, and checks the cascades,
 * pickers, confirms and pushes that follow. set and get wrap the model; get turns base-data values
 * into primary keys, so assertions compare against the long ids MaterialData returns. last reads a
 * view's newest message. Tests that need other open parameters, or that call wtoMustInput first,
 * reopen v afterwards so the new form starts from that state.
 */
package kd.pmc.pmts.formplugin.workbench;

import static kd.pmc.pmts.MaterialData.day;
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
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FieldTip;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmts.MaterialData;

/** The material requirement bill (pmts_materialreqlist, also shown as pmts_matreqlist_insert). */
class MaterialRequestBillTest {
    /**
     * Rebuilt before every test, so each test starts from freshly seeded records.
     */
    private MaterialData data;
    /**
     * The form under test; some tests replace it with a form opened with other parameters.
     */
    private FormView v;

    @BeforeEach
    void open() {
        data = new MaterialData();
        v = Host.openForm("pmts_materialreqlist", null);
    }

    private void set(String field, Object value) {
        v.getModel().setValue(field, value);
    }

    private Object get(String field) {
        Object value = v.getModel().getValue(field);
        // Base-data fields hold DynamicObjects, so only those are reduced to their primary key;
        // combo codes, dates, decimals and booleans are returned as stored.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static String last(FormView view) {
        // Messages pile up over a view's life, so the last entry belongs to the most recent
        // action; this throws if no message was raised.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void reqdatePickerIsLimitedToTheProjectCalendar() {
        // A loaded bill limits the date picker to its project's calendar, which here runs from day
        // 1 to day 31.
        FormView loaded = Host.openBill("pmts_materialreqlist", data.bill("MR1"));
        DateTimeEdit reqdate = loaded.getControl("reqdate");
        assertEquals(day(1), reqdate.getMinDate());
        assertEquals(day(31), reqdate.getMaxDate());
        // A bill saved without a project cannot bound the picker, so opening it reports a missing
        // project instead.
        FormView noProject = Host.openBill("pmts_materialreqlist", data.bill("MR2", "project", null));
        assertEquals("请选择项目。", last(noProject));
    }

    @Test
    void suggestedSupplyOnlyForPurchasedOrOutsourced() {
        set("materialproperty", "10040");
        set("suggestsupply", "1");
        // Under property 10040 the suggested supply field is visible; switching to 10030 hides it
        // and also clears the value set before, so no hidden value stays behind.
        assertTrue(v.isVisible("suggestsupply"));
        set("materialproperty", "10030");
        assertFalse(v.isVisible("suggestsupply"));
        assertNull(get("suggestsupply"));
    }

    @Test
    void executingOrgPickerFollowsTheMaterialProperty() {
        set("project", data.project);
        set("wbs", data.wbs);
        // Under the default property the executing org picker offers only produceOrg; once the
        // property is 10030 and a shipping org is set, it offers only recvOrg.
        assertEquals(Collections.singletonList(data.produceOrg), v.f7Choices("executingorg", -1));
        set("materialproperty", "10030");
        set("shippingorg", data.shipOrg);
        assertEquals(Collections.singletonList(data.recvOrg), v.f7Choices("executingorg", -1));
    }

    @Test
    void submitOnADayOffAsksAndNoMovesToTheNextWorkDay() {
        set("project", data.project);
        set("reqdate", day(6));
        // Day 6 is not a working day, so submit stops at a confirm and the status stays A until
        // the user answers.
        v.invokeOperation("submit");
        assertEquals("需求日期不在日历工作日，是否按当前日期继续提交？", v.getConfirms().get(0).message);
        assertEquals("A", get("billstatus"));
        // Answering No still submits, but first moves reqdate to day 8; days 6 and 7 are both off,
        // so day 8 is the next working day.
        v.answerConfirm(MessageBoxResult.No);
        assertEquals(day(8), get("reqdate"));
        assertEquals("B", get("billstatus"));
    }

    @Test
    void submitOnADayOffYesKeepsTheDateAndAProjectWithoutCreatingOrgFails() {
        set("project", data.project);
        set("reqdate", day(7));
        v.invokeOperation("submit");
        // Yes submits with the off-day date kept unchanged.
        v.answerConfirm(MessageBoxResult.Yes);
        assertEquals(day(7), get("reqdate"));
        assertEquals("B", get("billstatus"));
        FormView other = Host.openForm("pmts_materialreqlist", null);
        other.getModel().setValue("project", MaterialData.save("pmpd_project", "number", "P3", "pjcale", data.calendar));
        other.getModel().setValue("reqdate", day(7));
        // If the project has a calendar but no creating org, submit throws a KDBizException rather
        // than only adding a message.
        assertEquals("创建组织为空。", assertThrows(KDBizException.class, () -> other.invokeOperation("submit")).getMessage());
    }

    @Test
    void newProjectClearsWbsAndTaskAndNewWbsClearsTask() {
        set("project", data.project);
        set("wbs", data.wbs);
        set("task", data.task);
        set("project", data.otherProject);
        // A new project clears both wbs and task; below, a new wbs clears only the task.
        assertNull(get("wbs"));
        assertNull(get("task"));
        set("wbs", data.wbs);
        set("task", data.task);
        set("wbs", data.otherWbs);
        assertNull(get("task"));
    }

    @Test
    void orgsComeFromWbsAndTask() {
        set("project", data.project);
        set("wbs", data.wbs);
        // A wbs alone fills the accounting, shipping, executing and receiving orgs with its
        // accounting org.
        assertEquals(data.accOrg, get("accountorg"));
        assertEquals(data.accOrg, get("shippingorg"));
        assertEquals(data.accOrg, get("executingorg"));
        assertEquals(data.accOrg, get("recvorg"));
        set("task", MaterialData.save("pmts_task", "number", "T2", "projectnum", data.project, "wbs", data.wbs, "shippingorg", data.shipOrg));
        assertEquals(data.shipOrg, get("shippingorg"));
        assertEquals(data.recvOrg, get("recvorg"));
    }

    @Test
    void selfMadeNeedsAnAccountingOrgThatProducesAndShipsWithoutOneAreEmpty() {
        set("project", data.project);
        set("materialplan", data.madeMaterial);
        set("wbs", MaterialData.save("pmts_wbs", "number", "W3", "projectnum", data.project, "accountingorg", data.produceOrg));
        // With the made material, a wbs whose accounting org is produceOrg sets only accountorg
        // and leaves the executing, shipping and receiving orgs empty.
        assertEquals(data.produceOrg, get("accountorg"));
        assertNull(get("executingorg"));
        assertNull(get("shippingorg"));
        assertNull(get("recvorg"));
    }

    @Test
    void reqdateCountsWorkDaysFromTheTaskOrWbsDate() {
        set("project", data.project);
        set("wbs", data.wbs);
        set("task", data.task);
        set("deviationdays", 2);
        set("reqtimetype", "B");
        // Worked values for a deviation of 2 working days: type B gives day 23 and type D gives
        // day 10. Type C below resets the deviation to 0 and clears the date.
        assertEquals(day(23), get("reqdate"));
        set("reqtimetype", "D");
        assertEquals(day(10), get("reqdate"));
        set("reqtimetype", "C");
        assertEquals(0, get("deviationdays"));
        assertNull(get("reqdate"));
    }

    @Test
    void reqdateInPlainDaysWithoutCalendarAndPastTheCalendarIsReported() {
        set("project", data.project);
        set("wbs", data.wbs);
        set("deviationdays", 5);
        set("reqtimetype", "E");
        // With a deviation of 5, type E lands outside the project calendar; the form only reports
        // this and does not reject the value.
        assertEquals("需求日期超出项目日历范围，请修改。", last(v));
        set("project", MaterialData.save("pmpd_project", "number", "P3", "createorg", data.org));
        set("wbs", data.wbs);
        set("reqtimetype", "D");
        assertEquals(day(13), get("reqdate"));
    }

    @Test
    void materialSetsPropertyAndDefaultRequirementType() {
        set("materialplan", data.boughtMaterial);
        // The bought material sets property 10040 and fills and locks requiretypeid with the
        // default type. The made material sets 10030 and clears and unlocks it.
        assertEquals("10040", get("materialproperty"));
        assertEquals(data.requireType, get("requiretypeid"));
        assertFalse(v.isEnabled("requiretypeid"));
        set("materialplan", data.madeMaterial);
        assertEquals("10030", get("materialproperty"));
        assertNull(get("requiretypeid"));
        assertTrue(v.isEnabled("requiretypeid"));
        set("requiretypeid", MaterialData.save("bd_requiretype", "number", "ADV", "isadvancedemand", true));
        assertEquals(false, get("plannedcost"));
    }

    @Test
    void fractionalQuantityGetsATipAndIsKept() {
        set("quantity", new BigDecimal("2.5"));
        // A fractional quantity gets a failing tip but is kept as typed, not rounded. Tips
        // accumulate, so the later whole number adds a success tip at index 1.
        FieldTip tip = v.getFieldTips().get(0);
        assertEquals("请输入正整数", tip.getTip());
        assertFalse(tip.isSuccess());
        assertEquals(new BigDecimal("2.5"), get("quantity"));
        set("quantity", new BigDecimal("3"));
        assertTrue(v.getFieldTips().get(1).isSuccess());
    }

    @Test
    void serviceLineTypeMakesADirectDemandWithMandatoryExecutingOrg() {
        // wtoMustInput changes data the form reads, so the form is reopened after the call.
        data.wtoMustInput();
        v = Host.openForm("pmts_materialreqlist", null);
        long service = MaterialData.save("bd_serviceattribute", "number", "2001");
        set("linetype", MaterialData.save("bd_linetype", "number", "L1", "serviceattribute", service));
        assertEquals(true, get("dirdemand"));
        BasedataEdit executingOrg = v.getControl("executingorg");
        assertTrue(executingOrg.isMustInput());
        assertTrue(executingOrg.getProperty().isMustInput());
    }

    @Test
    void newFromTheWorkbenchTakesProjectWbsTaskAndTheTaskDate() {
        Map<String, Object> params = new HashMap<>();
        // The project id arrives as a string while wbs and task arrive as longs; all three end up
        // as primary keys on the form.
        params.put("newadd_param_project", String.valueOf(data.project));
        params.put("newadd_param_wbs", data.wbs);
        params.put("newadd_param_task", data.task);
        v = Host.openForm("pmts_matreqlist_insert", params);
        assertEquals(data.project, get("project"));
        assertEquals(data.wbs, get("wbs"));
        assertEquals(data.accOrg, get("accountorg"));
        assertEquals(data.task, get("task"));
        // Opening from the workbench sets reqtimetype A, and reqdate takes the task's date, day
        // 10.
        assertEquals("A", get("reqtimetype"));
        assertEquals(day(10), get("reqdate"));
    }

    @Test
    void newFromDeliveryLocksShipTypeAndSourceType() {
        data.wtoMustInput();
        // The delivery flag prefills the project and locks shiptype and sourcetype. It makes wbs,
        // task and shippingorg mandatory, but not executingorg.
        v = Host.openForm("pmts_materialreqlist", delivery("B"));
        assertEquals(data.project, get("project"));
        assertEquals("B", get("shiptype"));
        assertFalse(v.isEnabled("shiptype"));
        assertFalse(v.isEnabled("sourcetype"));
        for (String key : new String[] {"wbs", "task", "shippingorg"}) {
            assertTrue(((BasedataEdit) v.getControl(key)).isMustInput(), key);
        }
        assertFalse(((BasedataEdit) v.getControl("executingorg")).isMustInput());
        // With ship type A, the source type combo lists the sales contract caption first and value
        // B second.
        v = Host.openForm("pmts_materialreqlist", delivery("A"));
        ComboEdit sourceType = v.getControl("sourcetype");
        assertEquals("销售合同", sourceType.getComboItems().get(0).getCaption().toString());
        assertEquals("B", sourceType.getComboItems().get(1).getValue());
    }

    /**
     * Builds the open parameters used when a bill is started from project delivery.
     */
    private Map<String, Object> delivery(String shipType) {
        Map<String, Object> params = new HashMap<>();
        params.put("from_prjdelivery", true);
        params.put("newadd_param_project", data.project);
        params.put("shiptype", shipType);
        return params;
    }

    @Test
    void generateClicksThePushOfTheMaterialProperty() {
        set("materialplan", data.boughtMaterial);
        // For the bought material, generate invokes pushpurchaserequest; each of the three
        // push-and-save buttons must also report success.
        v.invokeOperation("generate");
        assertTrue(v.getInvokedOperations().contains("pushpurchaserequest"));
        assertEquals("操作成功。", last(v));
        for (String pushAndSave : new String[] {"pushandsvpurchase", "pushandsvoutsrcorder", "pushandsvprodorder"}) {
            // Clearing messages makes each check read the message of its own click, not an earlier
            // success.
            v.getMessages().clear();
            v.clickItem(pushAndSave);
            assertEquals("操作成功。", last(v), pushAndSave);
        }
    }

    @Test
    void sourceLinePickFillsTheSourceFields() {
        set("project", data.project);
        set("sourcetype", "A");
        // With source type A, the lookup opens sales contracts limited to the project's one
        // contract.
        v.click("sourcebillno");
        ListView lookup = (ListView) v.getShownForms().get(0);
        assertEquals("conm_salcontract", ((ListShowParameter) lookup.getFormShowParameter()).getBillFormId());
        assertEquals(Collections.singletonList((Object) data.contract), lookup.getRowPks());
        pick(lookup, data.contract, data.contractLine2);
        assertEquals("C001", get("sourcebillno"));
        assertEquals(data.contract, get("sourcebillid"));
        assertEquals(2, get("sourceseq"));
        assertEquals(data.contractLine2, get("sourceentryid"));
        assertEquals(data.madeMaterial, get("materialplan"));
        // compareTo ignores decimal scale, so 2 and 2.00 count as equal.
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) get("quantity")));
        assertEquals(day(22), get("reqdate"));
        assertEquals(data.pcs, get("baseunit"));
        assertEquals("A", get("shiptype"));
        assertFalse(v.isEnabled("shiptype"));
    }

    private static void pick(ListView lookup, long pk, long entryPk) {
        // Selects one entry row of a lookup, sends the selection back to the parent form, then
        // closes the lookup.
        lookup.selectEntryRow(pk, entryPk);
        lookup.returnDataToParent(lookup.getSelectedRows());
        lookup.close();
    }

    @Test
    void materialLookupOfASalesOrderSourceOpensTheOrderLines() {
        set("sourcetype", "B");
        v.click("sourcebillno");
        // Source type B without a project reports a missing project and opens nothing.
        assertEquals("请选择项目。", last(v));
        set("project", data.project);
        // For a sales order source, the material picker is not opened; the order line lookup is
        // shown in its place.
        assertNull(v.openF7("materialplan", -1));
        ListView lookup = (ListView) v.getShownForms().get(0);
        assertEquals("sm_salorder", ((ListShowParameter) lookup.getFormShowParameter()).getBillFormId());
        pick(lookup, data.order, data.orderLine);
        assertEquals("SO001", get("sourcebillno"));
        assertEquals("B", get("shiptype"));
    }

    @Test
    void sourceListNeedsASourceType() {
        v.click("sourcebillno");
        // Without a source type the click only reports a message.
        assertEquals("请选择来源类型。", last(v));
        assertTrue(v.getShownForms().isEmpty());
    }

    @Test
    void manualMaterialOnASourcedBillIsRefusedAndANewSourceTypeClearsTheSource() {
        set("project", data.project);
        set("sourcetype", "A");
        set("materialplan", data.boughtMaterial);
        // On a sourced bill a typed-in material is cleared and a message asks for the F7 pick
        // instead.
        assertNull(get("materialplan"));
        assertEquals("来源类型为项目销售合同或项目销售订单时，请根据F7选择物料。", last(v));
        v.click("sourcebillno");
        pick((ListView) v.getShownForms().get(0), data.contract, data.contractLine);
        set("sourcetype", "B");
        assertNull(get("materialplan"));
        assertNull(get("sourcebillno"));
        assertNull(get("shiptype"));
        assertTrue(v.isEnabled("shiptype"));
    }

    @Test
    void sourceBillLinkOpensTheContractInViewInANewTab() {
        set("project", data.project);
        set("sourcetype", "A");
        v.click("sourcebillno");
        pick((ListView) v.getShownForms().get(0), data.contract, data.contractLine);
        // The link opens the picked contract as the second shown form, after the lookup, in view
        // mode and in a new tab.
        v.clickLink("sourcebillno");
        FormView source = v.getShownForms().get(1);
        BillShowParameter p = (BillShowParameter) source.getFormShowParameter();
        assertEquals("conm_salcontract", source.getFormId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals("C001", source.getModel().getValue("billno"));
    }

    @Test
    void pickersOfferAuditedMaterialsProjectWbsTasksOfTheWbsAndMaterialUnits() {
        // The material picker offers exactly these two materials in this order. The unit picker
        // opens nothing until a material is set.
        assertEquals(Arrays.asList((Object) data.madeMaterial, data.boughtMaterial), v.f7Choices("materialplan", -1));
        assertEquals(Collections.singletonList((Object) data.requireType), v.f7Choices("requiretypeid", -1));
        assertNull(v.openF7("baseunit", -1));
        assertEquals("请选择物料信息。", last(v));
        Map<String, Object> params = new HashMap<>();
        // The string version "7" reaches the wbs picker's second tree filter as the long 7.
        params.put("versionId", "7");
        v = Host.openForm("pmts_materialreqlist", params);
        set("project", data.project);
        assertEquals(Arrays.asList((Object) data.wbs, data.otherWbs), v.f7Choices("wbs", -1));
        List<kd.bos.orm.query.QFilter> tree = v.openF7("wbs", -1).getTreeFilterParameter().getQFilters();
        assertEquals(7L, tree.get(1).getValue());
        // This task hangs under otherWbs, so the task picker for data.wbs must leave it out.
        MaterialData.save("pmts_task", "number", "T9", "projectnum", data.project, "wbs", data.otherWbs);
        set("wbs", data.wbs);
        assertEquals(Collections.singletonList((Object) data.task), v.f7Choices("task", -1));
        set("materialplan", data.boughtMaterial);
        // Sets are compared because the order of the unit choices is not fixed by this test.
        assertEquals(new HashSet<Object>(Arrays.asList(data.box, data.pcs)), new HashSet<>(v.f7Choices("baseunit", -1)));
    }
}
