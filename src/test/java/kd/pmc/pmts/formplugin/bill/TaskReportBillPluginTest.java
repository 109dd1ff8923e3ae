/*
 * Drives the task report bill pmts_taskreportbill. It checks the toolbar guards and the field tips
 * on hours and periods. It checks the totals, ratios and end date derived from those fields, and
 * activity row dates worked out from quantity and time unit. It also covers document row
 * numbering, mandatory fields on a stored bill, and the record of deleted document rows handed to
 * submit. Each test opens a blank form on a fresh BillData seed; tests that need a stored bill
 * build one with report() and reopen it through Host.openBill.
 */
package kd.pmc.pmts.formplugin.bill;

import static kd.pmc.pmrp.RiskData.save;
import static kd.pmc.pmts.BillData.lastMessage;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Submit;
import kd.bos.form.FieldTip;
import kd.bos.form.field.DecimalEdit;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.BillData;

class TaskReportBillPluginTest {
    /**
     * Tip shown on the period and hour fields, and on planperiod, when a value fails the
     * greater-than-zero check.
     */
    private static final String PERIOD_TIP = "实际工期必须大于0。";
    private BillData data;
    private FormView view;
    private IDataModel model;

    @BeforeEach
    void open() {
        data = new BillData();
        view = Host.openForm("pmts_taskreportbill", null);
        model = view.getModel();
    }

    /** The tip shown now at a field: the last one, unless a success tip cleared it. */
    private String tip(String field) {
        // Tips are walked in the order they were raised, so a later tip on the field replaces an
        // earlier one. A success tip resets the result to null.
        String shown = null;
        for (FieldTip t : view.getFieldTips()) {
            if (t.getFieldKey().equals(field)) {
                shown = t.isSuccess() ? null : t.getTip();
            }
        }
        return shown;
    }

    private static Date at(int hour, int minute) {
        // clear() zeroes every field first, so seconds and milliseconds are zero and times built
        // on the same day compare equal.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 1, hour, minute);
        return c.getTime();
    }

    private void assertDecimal(String expected, String field) {
        // compareTo ignores scale, so 4 and 4.00 match; the field name serves as the failure
        // message.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) model.getValue(field)), field);
    }

    /** A stored report of the task with the given document numbers. */
    private long report(String... docnumbers) {
        // Saved straight to storage as a draft (status A) of the seeded task, with one document
        // row per given number.
        DynamicObject r = BusinessDataServiceHelper.newDynamicObject("pmts_taskreportbill");
        r.set("billstatus", "A");
        r.set("task", data.task);
        for (String docnumber : docnumbers) {
            r.getDynamicObjectCollection("entryentity").addNew().set("docnumber", docnumber);
        }
        SaveServiceHelper.save(new DynamicObject[] {r});
        return (Long) r.getPkValue();
    }

    @Test
    void drawNeedsAProject() { // B23
        // Without a project, the draw button only shows a message and starts no operation.
        view.clickItem("bar_draw");
        assertEquals("项目号不能为空。", lastMessage(view));
        assertNull(view.getLastOperate());
        model.setValue("project", data.project);
        view.clickItem("bar_draw");
        assertEquals("draw", view.getLastOperate().getOperateKey());
    }

    @Test
    void saveAndSubmitCheckTheFieldOfTheReportType() { // B24
        // With no report type set, save runs without a field check. Type 1 then submits to status
        // B.
        view.clickItem("bar_save");
        assertEquals("save", view.getLastOperate().getOperateKey());
        model.setValue("reporttype", "1");
        view.clickItem("bar_submit");
        assertEquals("B", model.getValue("billstatus"));

        // Type 2 checks actualperiod and type 3 checks actualhour; both are empty, so the tip
        // appears. The submit operation is still started.
        model.setValue("reporttype", "2");
        view.clickItem("bar_save");
        assertEquals(PERIOD_TIP, tip("actualperiod"));
        model.setValue("reporttype", "3");
        view.clickItem("bar_submit");
        assertEquals(PERIOD_TIP, tip("actualhour"));
        assertEquals("submit", view.getLastOperate().getOperateKey());
        // The bill is reset to draft so that a blocked submit can be seen leaving the status at A.
        model.setValue("billstatus", "A");
        view.clickItem("bar_submit");
        assertEquals("A", model.getValue("billstatus"));

        // Between beginInit and endInit the value is set without change handling, so only the
        // submit check judges it. Two hours pass, no tip remains and the bill reaches status B.
        model.beginInit();
        model.setValue("actualhour", 2);
        model.endInit();
        view.clickItem("bar_submit");
        assertNull(tip("actualhour"));
        assertEquals("B", model.getValue("billstatus"));
    }

    @Test
    void hoursGiveTotalRatioAndEndDate() { // B25
        // Total hours are actual plus needed. For example, -1 + 1 = 0 and then 3 + 1 = 4. The
        // ratio is actual over total, 3 / 4 = 0.75, and the end date stays empty below 1.
        model.setValue("actualhour", -1);
        assertEquals(PERIOD_TIP, tip("actualhour"));
        model.setValue("needhour", 1);
        assertDecimal("0", "totalhour");
        model.setValue("actualhour", 3);
        assertNull(tip("actualhour"));
        assertDecimal("4", "totalhour");
        assertDecimal("0.75", "hourprecent");
        assertNull(model.getValue("actualenddate"));
        // Needed hours of 0 give a ratio of 3 / 3 = 1, which fills the end date.
        model.setValue("needhour", 0);
        assertDecimal("1", "hourprecent");
        assertNotNull(model.getValue("actualenddate"));
    }

    @Test
    void periodsGiveTotalRatioAndEndDate() { // B26
        // Periods work the same way: -1 + 2 = 1, then 6 + 2 = 8. planperiod is not added, but
        // while it is empty it shows the tip.
        model.setValue("actualperiod", -1);
        assertEquals(PERIOD_TIP, tip("actualperiod"));
        model.setValue("needperiod", 2);
        assertDecimal("1", "totalperiod");
        assertEquals(PERIOD_TIP, tip("planperiod"));
        model.setValue("planperiod", 8);
        model.setValue("actualperiod", 6);
        assertDecimal("8", "totalperiod");
        // Needed periods of 0 give a total of 6 and a ratio of 6 / 6 = 1, which sets the end date.
        // Needed periods of 2 give 6 / 8 = 0.75 and clear it again.
        model.setValue("needperiod", 0);
        assertDecimal("6", "totalperiod");
        assertDecimal("1", "periodprecent");
        assertNotNull(model.getValue("actualenddate"));
        model.setValue("needperiod", 2);
        assertDecimal("0.75", "periodprecent");
        assertNull(model.getValue("actualenddate"));
    }

    @Test
    void fullPercentSetsTheEndDate() { // B27
        // 100 sets the end date to about now; any lower value, even 99.5, clears it.
        model.setValue("actualpercent", 100);
        Date end = (Date) model.getValue("actualenddate");
        assertTrue(Math.abs(System.currentTimeMillis() - end.getTime()) < 60_000L);
        model.setValue("actualpercent", 99.5);
        assertNull(model.getValue("actualenddate"));
    }

    @Test
    void activityDatesFollowQuantityAndUnit() { // B28
        // The start date is worked back from the end date, and the end date forward from the start
        // date. For example, a 10:00 end with 2 hours gives an 8:00 start, and a 9:00 start gives
        // an 11:00 end.
        int row = model.createNewEntryRow("activityentry");
        model.setValue("actunit", BillData.HOUR, row);
        model.setValue("actqty", 2, row);
        assertNull(model.getValue("actestartdate", row));
        model.setValue("acteenddate", at(10, 0), row);
        assertEquals(at(8, 0), model.getValue("actestartdate", row));
        model.setValue("actestartdate", at(9, 0), row);
        assertEquals(at(11, 0), model.getValue("acteenddate", row));

        // With the 11:00 end, 30 minutes gives a 10:30 start and 120 seconds gives 10:58. A count
        // unit such as pcs changes nothing.
        model.setValue("actunit", BillData.MINUTE, row);
        model.setValue("actqty", 30, row);
        assertEquals(at(10, 30), model.getValue("actestartdate", row));
        model.setValue("actunit", BillData.SECOND, row);
        model.setValue("actqty", 120, row);
        assertEquals(at(10, 58), model.getValue("actestartdate", row));
        model.setValue("actunit", data.pcs, row);
        model.setValue("actqty", 5, row);
        assertEquals(at(10, 58), model.getValue("actestartdate", row));

        // An hour quantity of one million is rejected with a message, and the quantity goes back
        // to its previous value of 5.
        model.setValue("actunit", BillData.HOUR, row);
        model.setValue("actqty", 1_000_000, row);
        assertEquals("请录入符合实际情况的活动实际工时总量。", lastMessage(view));
        assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) model.getValue("actqty", row)));
    }

    @Test
    void documentRowsGetUniqueNumbersAndKnownDocuments() { // B29
        // Gives the task one stored document, T1-WD-000002, that a new report row can take over.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(data.task, "pmts_task");
        DynamicObject doc = task.getDynamicObjectCollection("documententry").addNew();
        doc.set("docnumber", "T1-WD-000002");
        doc.set("docname", "Test plan");
        doc.set("doctype", "1");
        SaveServiceHelper.save(new DynamicObject[] {task});

        // A row added before any task is chosen gets no number.
        model.createNewEntryRow("entryentity");
        assertNull(model.getValue("docnumber", 0));
        model.setValue("task", data.task);
        // Row 0 gets 000003 by hand. The next new row takes the task's stored document 000002 with
        // its name, type, uploader userA and an upload date, and its name is locked.
        model.setValue("docnumber", "T1-WD-000003", 0);
        model.createNewEntryRow("entryentity");
        assertEquals(Arrays.asList("T1-WD-000002", "Test plan", "1", data.userA),
                Arrays.asList(model.getValue("docnumber", 1), model.getValue("docname", 1), model.getValue("doctype", 1),
                        ((DynamicObject) model.getValue("uploadperson", 1)).getPkValue()));
        assertNotNull(model.getValue("uploaddate", 1));
        assertFalse(view.isEnabled("docname", 1));
        // The row after that gets 000004, a number not yet used in the rows, with an empty,
        // editable name.
        model.createNewEntryRow("entryentity");
        assertEquals("T1-WD-000004", model.getValue("docnumber", 2));
        assertNull(model.getValue("docname", 2));
        assertTrue(view.isEnabled("docname", 2));
    }

    @Test
    void percentTypeOfTheTaskDecidesMandatoryFields() { // B30
        // A stored report of the seeded task, reopened, makes actualperiod and needperiod
        // mandatory and leaves actualhour and actualpercent optional.
        view = Host.openBill("pmts_taskreportbill", report());
        assertTrue(view.<DecimalEdit>getControl("actualperiod").isMustInput());
        assertTrue(view.<DecimalEdit>getControl("needperiod").isMustInput());
        assertFalse(view.<DecimalEdit>getControl("actualhour").isMustInput());
        assertFalse(view.<DecimalEdit>getControl("actualpercent").isMustInput());
    }

    @Test
    void entryChangesAloneDoNotHoldTheClose() { // B31
        // Deleting an entry row and closing leaves the model marked unchanged, while a header edit
        // marks it changed.
        long pk = report("T1-WD-000001");
        view = Host.openBill("pmts_taskreportbill", pk);
        view.getModel().deleteEntryRow("entryentity", 0);
        view.close();
        assertFalse(view.getModel().getDataChanged());

        view = Host.openBill("pmts_taskreportbill", pk);
        view.getModel().setValue("actualpercent", 50);
        view.close();
        assertTrue(view.getModel().getDataChanged());
    }

    @Test
    void deletedDocumentRowsGoWithTheSubmit() { // B32
        view = Host.openBill("pmts_taskreportbill", report("T1-WD-000001", "T1-WD-000002"));
        model = view.getModel();
        Object firstId = model.getEntryRowEntity("entryentity", 0).getPkValue();
        Object secondId = model.getEntryRowEntity("entryentity", 1).getPkValue();
        // Row 2 is new and unsaved, so deleting rows 0 and 2 records only saved row 0. The record
        // is a JSON array of one object mapping the row's id to its document number.
        model.createNewEntryRow("entryentity");
        model.deleteEntryRows("entryentity", new int[] {0, 2});
        assertEquals("[{\"" + firstId + "\":\"T1-WD-000001\"}]", view.getPageCache().get("deleterows"));
        // The former row 1, now at index 0, is appended to the same cached array.
        model.deleteEntryRow("entryentity", 0);
        String deleted = view.getPageCache().get("deleterows");
        assertEquals("[{\"" + firstId + "\":\"T1-WD-000001\"},{\"" + secondId + "\":\"T1-WD-000002\"}]", deleted);

        view.clickItem("bar_submit");
        // Submit carries the cached string unchanged as its deleterows option variable.
        assertEquals(deleted, ((Submit) view.getLastOperate()).getOption().getVariableValue("deleterows"));
    }
}
