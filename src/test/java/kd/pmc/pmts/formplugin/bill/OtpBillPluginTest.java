/*
 * Exercises the pmts_opt bill form against a BillData fixture, plus a customer and an audited
 * resource plan covering two projects, all created before each test. The plan and order helpers
 * save pmpd_resourceplan and pom_mroorder records directly, so each test can add plans and work
 * orders in the states it needs before driving the form. cards flattens the work-card grid into
 * "order/card" strings so assertions stay compact. The tests cover filling from a plan, the plan
 * picker, the plan detail view, remark stamping, the on-time flag, choosing work orders and the
 * order hyperlink.
 */
package kd.pmc.pmts.formplugin.bill;

import static kd.pmc.pmrp.RiskData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.BillData;

class OtpBillPluginTest {
    private BillData data;
    private FormView view;
    /**
     * view and model are a new pmts_opt form for each test; customer and plan hold ids that the
     * helpers and the assertions reuse.
     */
    private IDataModel model;
    private long customer;
    private long plan;

    @BeforeEach
    void open() {
        data = new BillData();
        customer = save("bd_customer", "name", "Airline");
        // The customer has to exist first, because plan copies it into the saved record.
        plan = plan("RP1", "C", data.project, data.otherProject);
        view = Host.openForm("pmts_opt", null);
        model = view.getModel();
    }

    /**
     * Header fields get the fixed ids 11, 12 and 13 so tests can check they are copied to
     * workscope, device and devicetype. Each project becomes one entry_project row, and the
     * generated pk is returned after the save.
     */
    private long plan(String billno, String status, long... projects) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("pmpd_resourceplan");
        p.set("billno", billno);
        p.set("billstatus", status);
        p.set("workscope", 11L);
        p.set("overdevice", 12L);
        p.set("model", 13L);
        p.set("customer", customer);
        for (long project : projects) {
            p.getDynamicObjectCollection("entry_project").addNew().set("projcet", project);
        }
        SaveServiceHelper.save(new DynamicObject[] {p});
        return (Long) p.getPkValue();
    }

    /**
     * Adds one treeentryentity row per card, all on the same project; an order given no cards is
     * saved with no rows.
     */
    private static long order(String billno, String status, long project, long... cards) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("pom_mroorder");
        o.set("billno", billno);
        o.set("billstatus", status);
        for (long card : cards) {
            DynamicObject row = o.getDynamicObjectCollection("treeentryentity").addNew();
            row.set("project", project);
            row.set("workcard", card);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return (Long) o.getPkValue();
    }

    /**
     * A row with no card yields "null" after the slash, for example "MO2/null".
     */
    private List<String> cards() {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity("workcardinfo")) {
            out.add(row.getString("mworkorderno") + "/" + row.getString("workcardno"));
        }
        return out;
    }

    @Test
    void planFillsHeaderAndProjectsAfterClearingThem() { // B1
        // This row is pre-filled so the test can show that choosing a plan removes the existing
        // work-card rows.
        model.createNewEntryRow("workcardinfo");
        model.setValue("mworkorderno", "OLD", 0);
        model.setValue("mmresplanno", plan);
        assertEquals(11L, model.getValue("workscope"));
        assertEquals(12L, model.getValue("device"));
        assertEquals(13L, model.getValue("devicetype"));
        assertEquals(customer, BillData.id(view, "customer"));
        assertEquals(0, model.getEntryRowCount("workcardinfo"));
        assertEquals(2, model.getEntryRowCount("projectinfo"));
        assertEquals(data.otherProject, model.getEntryRowEntity("projectinfo", 1).getDynamicObject("projectno").getPkValue());

        // Clearing the plan empties projects and customer, but device becomes 0L rather than null.
        model.setValue("mmresplanno", null);
        assertEquals(0, model.getEntryRowCount("projectinfo"));
        assertNull(model.getValue("customer"));
        assertEquals(0L, model.getValue("device"));
    }

    @Test
    void planPickerHidesPlansOfAuditedCardsAndUnauditedPlans() { // B2
        // RP2 is unaudited, and RP3 is already used by an audited OPT bill. The fixture plan is
        // used only by a bill in status B, so it is the one choice left.
        long draft = plan("RP2", "A");
        long used = plan("RP3", "C");
        save("pmts_opt", "billno", "OPT1", "billstatus", "C", "mmresplanno", used);
        save("pmts_opt", "billno", "OPT2", "billstatus", "B", "mmresplanno", plan);
        List<Object> choices = view.f7Choices("mmresplanno", -1);
        assertEquals(Collections.singletonList(plan), choices);
        assertTrue(!choices.contains(draft));
    }

    @Test
    void planDetailOpensThePlanModallyInItsApp() { // B3
        // With no plan chosen, asking for its detail shows no form.
        view.viewF7Detail("mmresplanno", -1);
        assertTrue(view.getShownForms().isEmpty());
        model.setValue("mmresplanno", plan);
        view.viewF7Detail("mmresplanno", -1);
        assertEquals(1, view.getShownForms().size());
        BillShowParameter p = (BillShowParameter) view.getShownForms().get(0).getFormShowParameter();
        assertEquals("pmpd_resourceplan", p.getFormId());
        assertEquals(plan, p.getPkId());
        assertEquals(Boolean.TRUE, p.getCustomParam("view"));
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("pmpd", p.getAppId());
        assertEquals("pmpd", p.getCustomParam("ServiceAppId"));
        assertEquals("RP1", view.getShownForms().get(0).getModel().getValue("billno"));
    }

    @Test
    void remarkStampsTimeAndUser() { // B4
        // The stamp uses the host's current user and a time string that starts with today's date
        // in the pattern yyyy年MM月dd日 followed by a space.
        model.setValue("wktimeremark", "engine checked");
        assertEquals("Ann", model.getValue("wtlastmodifier"));
        String today = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
        assertTrue(((String) model.getValue("wtlastmodiftime")).startsWith(today + " "));
    }

    @Test
    void onTimeFlagResetsTheDelayAndEmptiedOrderDropsItsRow() { // B5
        model.setValue("responsparty", "QA");
        model.setValue("delayclass", "1");
        model.setValue("delaydays", 3);
        model.setValue("delayres", "parts late");
        // Setting the flag blanks the three text fields and sets delaydays to 0.
        model.setValue("fsontime", true);
        assertEquals(Arrays.asList("", "", 0, ""), Arrays.asList(model.getValue("responsparty"),
                model.getValue("delayclass"), model.getValue("delaydays"), model.getValue("delayres")));

        model.createNewEntryRow("workcardinfo");
        model.createNewEntryRow("workcardinfo");
        model.setValue("mworkorderno", "MO1", 0);
        model.setValue("mworkorderno", "MO2", 1);
        // delaydays is set after the flag, so the next step can show that dropping a row leaves it
        // alone.
        model.setValue("delaydays", 5);
        model.setEntryCurrentRowIndex("workcardinfo", 0);
        // Emptying row 0's order number removes that row, leaving only MO2.
        model.setValue("mworkorderno", "", 0);
        assertEquals(Collections.singletonList("MO2/null"), cards());
        assertEquals(5, model.getValue("delaydays"));
    }

    @Test
    void clearedOrderNumberDropsItsRow() { // B5
        model.createNewEntryRow("workcardinfo");
        model.setValue("mworkorderno", "MO1", 0);
        // null clears the row just as an empty string does.
        model.setValue("mworkorderno", null, 0);
        assertEquals(0, model.getEntryRowCount("workcardinfo"));
    }

    @Test
    void chosenWorkOrdersFillOneRowPerCard() { // B6
        long card1 = save("mpdm_mrocardroute", "number", "WC-1");
        long card2 = save("mpdm_mrocardroute", "number", "WC-2");
        // Only MO-A and MO-B qualify: MO-D is in status A, and MO-F's project is not in the plan.
        long a = order("MO-A", "B", data.project, card1, card2);
        long b = order("MO-B", "C", data.otherProject, card1);
        order("MO-D", "A", data.project, card1);
        order("MO-F", "C", save("pmpd_project", "number", "P003"), card1);
        model.setValue("mmresplanno", plan);
        model.createNewEntryRow("workcardinfo");

        // Clicking the order cell opens a multi-select pom_mroorder list in the pom app, limited
        // to the qualifying orders.
        view.click("mworkorderno");
        ListView list = (ListView) view.getShownForms().get(0);
        ListShowParameter p = (ListShowParameter) list.getFormShowParameter();
        assertEquals(Arrays.asList("pom_mroorder", "检修工单列表", "pom"), Arrays.asList(p.getBillFormId(), p.getCaption(), p.getAppId()));
        assertTrue(p.isMultiSelect());
        assertEquals(Arrays.asList(a, b), list.getRowPks());

        list.selectRows(a, b);
        list.returnDataToParent(list.getSelectedRows());
        list.close();
        // One row is written per card, so MO-A's two cards plus MO-B's one give three rows; the
        // empty row created before the click does not remain as a fourth.
        assertEquals(Arrays.asList("MO-A/WC-1", "MO-A/WC-2", "MO-B/WC-1"), cards());
    }

    @Test
    void orderLinkOpensTheOrderByNumber() { // B7
        long a = order("MO-A", "C", data.project);
        model.createNewEntryRow("workcardinfo");
        model.setValue("mworkorderno", "MO-X", 0);
        model.createNewEntryRow("workcardinfo");
        model.setValue("mworkorderno", "MO-A", 1);
        // MO-X matches no saved order, so nothing opens.
        view.clickHyperLink("workcardinfo", "mworkorderno", 0);
        assertTrue(view.getShownForms().isEmpty());

        view.clickHyperLink("workcardinfo", "mworkorderno", 1);
        FormView order = view.getShownForms().get(0);
        BillShowParameter p = (BillShowParameter) order.getFormShowParameter();
        // The order opens in view status in a main new tab, with a page id of "1_" followed by the
        // order pk.
        assertEquals(Arrays.asList("pom_mroorder", OperationStatus.VIEW, ShowType.MainNewTabPage, "1_" + a),
                Arrays.asList(p.getFormId(), p.getStatus(), p.getOpenStyle().getShowType(), p.getPageId()));
        assertEquals("MO-A", order.getModel().getValue("billno"));
    }
}
