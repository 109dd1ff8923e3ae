/*
 * Tests the plan revenue bill, whose tree entry ENTRY holds WBS rows (node type W), contract (C)
 * or sales order (S) rows under them, and material (M) rows under those. PlanRevenueData seeds a
 * project and opens the bill for it. The helpers find rows by node type, id and parent entry id,
 * so wbs and source work out a fresh row index after any change that can move rows. Revenue adds
 * up from materials to sources to WBS rows and then into wbstotal, and the tests follow those sums
 * as fields, calculation types and rows change.
 */
package kd.pmc.pmts.formplugin.bill;

import static kd.pmc.pmts.PlanRevenueData.entry;
import static kd.pmc.pmts.PlanRevenueData.revenue;
import static kd.pmc.pmts.PlanRevenueData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmrp.RiskData;
import kd.pmc.pmts.PlanRevenueData;

class PlanRevenueFormPluginTest {
    private static final String ENTRY = "pmts_planrevenue_e";
    private PlanRevenueData data;
    private FormView bill;

    @BeforeEach
    void open() {
        data = new PlanRevenueData();
        bill = data.openForProject();
    }

    /**
     * compareTo ignores scale, so 700 and 700.00 count as equal; the failure message shows both
     * values.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private String lastMessage() {
        return bill.getMessages().get(bill.getMessages().size() - 1);
    }

    /**
     * WBS rows sit at the top of the tree, so their parent id is 0.
     */
    private int wbs(long wbsId) {
        return row(bill, "W", wbsId, 0);
    }

    /**
     * Matching on the WBS row's entry id keeps the same contract under wbs1 and under wbs2 as
     * separate rows.
     */
    private int source(String nodeType, long billId, long wbsId) {
        return row(bill, nodeType, billId, entry(bill, wbs(wbsId)).getLong("id"));
    }

    private void select(int row) {
        bill.getModel().setEntryCurrentRowIndex(ENTRY, row);
    }

    @Test
    void openedForAProjectLocksItAndBuildsTheTree() {
        assertFalse(bill.isEnabled("projectid"));
        assertEquals("P001", bill.getModel().getValue("billno"));
        assertEquals("CNY", ((DynamicObject) bill.getModel().getValue("currency")).getString("number"));
        assertEquals(PlanRevenueData.START, bill.getModel().getValue("planbegindate"));
        // Nine rows in all. The two WBS totals, 1900 and 300, add up to the 2200 in wbstotal.
        assertEquals(9, bill.getModel().getEntryRowCount(ENTRY));
        assertAmount("1900", revenue(bill, wbs(data.wbs1)));
        assertAmount("300", revenue(bill, wbs(data.wbs2)));
        assertAmount("0", revenue(bill, source("S", data.order, data.wbs2)));
        int contract = source("C", data.contract, data.wbs1);
        assertAmount("10000", entry(bill, contract).getBigDecimal("incomelimit"));
        assertEquals("CT-STD", entry(bill, contract).getDynamicObject("srcbilltype").getString("number"));
        DynamicObject gear = entry(bill, row(bill, "M", data.gear, entry(bill, contract).getLong("id")));
        // The base quantity 70 converts to 7 contract units, and the revenue of 700 works out at
        // 100 per contract unit.
        assertAmount("70", gear.getBigDecimal("baseqty"));
        assertAmount("7", gear.getBigDecimal("qty"));
        assertAmount("700", gear.getBigDecimal("planrevenue"));
        assertAmount("2000", gear.getBigDecimal("incomelimit"));
        assertAmount("2200", bill.getModel().getValue("wbstotal"));
    }

    @Test
    void clearingTheProjectEmptiesTheTree() {
        bill.getModel().setValue("projectid", null);
        assertEquals(0, bill.getModel().getEntryRowCount(ENTRY));
        assertNull(bill.getModel().getValue("planbegindate"));
        assertAmount("0", bill.getModel().getValue("wbstotal"));
        assertTrue(bill.isEnabled("projectid"));
    }

    @Test
    void boundBillRestoresRatesLocksAndFillsMissingDates() {
        // The stored copy loses its end date and gets ratestr "7.25" on row 1. Reopening the bill
        // parses that string back into rate, fills the end date from PlanRevenueData.END, keeps
        // project and planrange locked and shows the tree expanded.
        bill.invokeOperation("save");
        Object pk = bill.getModel().getDataEntity().getPkValue();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, "pmts_planrevenue");
        stored.set("planenddate", null);
        stored.getDynamicObjectCollection(ENTRY).get(1).set("ratestr", "7.25");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        FormView edit = Host.openBill("pmts_planrevenue", pk);
        assertAmount("7.25", edit.getModel().getValue("rate", 1));
        assertEquals(PlanRevenueData.END, edit.getModel().getValue("planenddate"));
        assertFalse(edit.isEnabled("projectid"));
        assertFalse(edit.isEnabled("planrange"));
        assertFalse(((TreeEntryGrid) edit.getControl(ENTRY)).isCollapse());
        assertAmount("2200", edit.getModel().getValue("wbstotal"));
    }

    @Test
    void refreshTreeRebuildsOnlyWhenConfirmed() {
        int contract = source("C", data.contract, data.wbs1);
        // A manual 500 survives a cancelled refresh. A confirmed refresh rebuilds the tree, so the
        // row index is looked up again and the contract is back on type M with 700.
        bill.getModel().setValue("caltype", "A", contract);
        bill.getModel().setValue("planrevenue", 500, contract);
        bill.clickItem("refreshtree");
        assertEquals("刷新将重新获取项目需求来源数据并更新收入分解明细，是否继续？", lastMessage());
        bill.answerConfirm(MessageBoxResult.Cancel);
        assertAmount("500", revenue(bill, contract));
        bill.clickItem("refreshtree");
        bill.answerConfirm(MessageBoxResult.Yes);
        contract = source("C", data.contract, data.wbs1);
        assertEquals("M", entry(bill, contract).getString("caltype"));
        assertAmount("700", revenue(bill, contract));
    }

    @Test
    void calculationTypeSwitchesDropAndReloadMaterials() {
        int contract = source("C", data.contract, data.wbs1);
        long contractId = entry(bill, contract).getLong("id");
        // Type A drops the gear row but keeps 700 and opens planrevenue for editing. Type R zeroes
        // the contract, so wbs1 falls from 1900 to 1200 and the total from 2200 to 1500. Type M
        // reloads the material and restores both sums.
        bill.getModel().setValue("caltype", "A", contract);
        assertEquals(-1, row(bill, "M", data.gear, contractId));
        assertAmount("700", revenue(bill, contract));
        assertTrue(bill.isEnabled("planrevenue", contract));
        bill.getModel().setValue("caltype", "R", contract);
        assertAmount("0", revenue(bill, contract));
        assertAmount("1200", revenue(bill, wbs(data.wbs1)));
        assertAmount("1500", bill.getModel().getValue("wbstotal"));
        assertTrue(bill.isEnabled("rate", contract));
        assertFalse(bill.isEnabled("planrevenue", contract));
        bill.getModel().setValue("caltype", "M", contract);
        assertTrue(row(bill, "M", data.gear, contractId) >= 0);
        assertAmount("700", revenue(bill, contract));
        assertAmount("1900", revenue(bill, wbs(data.wbs1)));
    }

    @Test
    void manualRevenueOverTheLimitIsClearedElseRolledUp() {
        int contract = source("C", data.contract, data.wbs1);
        bill.getModel().setValue("caltype", "A", contract);
        // 20000 is over the row's limit of 10000, so it is reported and cleared. 5000 is accepted:
        // wbs1 becomes 1200 + 5000 = 6200, and the total becomes 6200 + 300 = 6500.
        bill.getModel().setValue("planrevenue", 20000, contract);
        assertEquals("计划总收入（20000.00）超过收入上限（10000.00）。", lastMessage());
        assertAmount("0", revenue(bill, contract));
        assertAmount("1200", revenue(bill, wbs(data.wbs1)));
        bill.getModel().setValue("planrevenue", 5000, contract);
        assertAmount("6200", revenue(bill, wbs(data.wbs1)));
        assertAmount("6500", bill.getModel().getValue("wbstotal"));
    }

    @Test
    void rateKeepsTwoDecimalsAndComputesRevenueFromTheLimit() {
        int order = source("S", data.order, data.wbs1);
        bill.getModel().setValue("caltype", "R", order);
        // ratestr keeps 12.35. wbs1 becomes 700 from the contract plus 370.35 from the order,
        // replacing the order's earlier 1200.
        bill.getModel().setValue("rate", new BigDecimal("12.345"), order);
        assertEquals("12.35", entry(bill, order).getString("ratestr"));
        assertAmount("370.35", revenue(bill, order));
        assertAmount("1070.35", revenue(bill, wbs(data.wbs1)));
    }

    @Test
    void contractTotalOverItsLimitUnderAllWbsOnlyWarns() {
        int contract = source("C", data.contract, data.wbs2);
        bill.getModel().setValue("caltype", "A", contract);
        // The contract's rows under both WBS nodes add up to 10200, which exceeds 10000, but this
        // check only warns and leaves 9500 in place.
        bill.getModel().setValue("planrevenue", 9500, contract);
        assertEquals("合同/订单[CT-001]的计划总收入汇总（10200.00）已超过收入上限（10000.00）。", lastMessage());
        assertAmount("9500", revenue(bill, contract));
    }

    @Test
    void baseQuantityConvertsToTheContractUnitAndWarnsOverTheEntryLimit() {
        int contract = source("C", data.contract, data.wbs1);
        int gear = row(bill, "M", data.gear, entry(bill, contract).getLong("id"));
        // 120 base units give 12 contract units and 1200 of revenue, under the 2000 limit, so
        // there is no message. 250 gives 2500, which warns but stays, making wbs1 2500 + 1200 =
        // 3700.
        bill.getModel().setValue("baseqty", 120, gear);
        assertAmount("12", entry(bill, gear).getBigDecimal("qty"));
        assertAmount("1200", revenue(bill, contract));
        assertTrue(bill.getMessages().isEmpty());
        bill.getModel().setValue("baseqty", 250, gear);
        assertEquals("计划总收入（2500.00）超过收入上限（2000.00）。", lastMessage());
        assertAmount("2500", revenue(bill, gear));
        assertAmount("3700", revenue(bill, wbs(data.wbs1)));
    }

    @Test
    void materialRowsOverTheEntryLimitWarnOnLoadAndKeepTheirValue() {
        // An extra audited requirement of 300 units for the contract's gear under wbs2 pushes that
        // material row past its limit when the bill reopens. The value is kept and also shows on
        // the wbs2 row.
        RiskData.save("pmts_materialreqlist", "billstatus", "C", "wbs", data.wbs2, "sourcetype", "A",
                "sourcebillid", data.contract, "materialplan", data.gearPlan, "baseunit", data.pcs, "quantity", 300);
        FormView reloaded = data.openForProject();
        assertTrue(reloaded.getMessages().contains("计划总收入（3300.00）超过收入上限（2000.00）。"));
        assertAmount("3300", reloaded.getModel().getValue("planrevenue", row(reloaded, "W", data.wbs2, 0)));
    }

    /**
     * Deletes the order under wbs1 and then asks to add a row on wbs1, returning the last form
     * shown, which is the source chooser.
     */
    private FormView deleteOrderAndOfferIt() {
        select(source("S", data.order, data.wbs1));
        bill.clickItem("btn_deleterow");
        select(wbs(data.wbs1));
        bill.clickItem("btn_addrow");
        return bill.getShownForms().get(bill.getShownForms().size() - 1);
    }

    @Test
    void addRowOffersTheMissingSourcesAndInsertsTheChosenOnes() {
        FormView chooser = deleteOrderAndOfferIt();
        assertEquals("pmts_dlg_reqsrc", chooser.getFormId());
        // Only the deleted order is offered. Confirming it puts it back with its bolt material, so
        // wbs1 returns to 1900 and the total to 2200.
        assertEquals(1, chooser.getModel().getEntryRowCount("pmts_dlg_reqsrc_e"));
        ((EntryGrid) chooser.getControl("pmts_dlg_reqsrc_e")).selectRows(0);
        chooser.invokeOperation("confirm");
        int order = source("S", data.order, data.wbs1);
        assertAmount("1200", revenue(bill, order));
        assertEquals("SO-STD", entry(bill, order).getDynamicObject("srcbilltype").getString("number"));
        assertTrue(row(bill, "M", data.bolt, entry(bill, order).getLong("id")) >= 0);
        assertAmount("1900", revenue(bill, wbs(data.wbs1)));
        assertAmount("2200", bill.getModel().getValue("wbstotal"));
    }

    @Test
    void addRowNeedsAWbsRowWithSourcesLeft() {
        // Each wrong starting point gets its own message: wbs1 has no sources left, a contract row
        // is not a WBS node, and an empty bill has no row selected. None of them opens a chooser.
        select(wbs(data.wbs1));
        bill.clickItem("btn_addrow");
        assertEquals("当前WBS下所有需求来源合同/订单已全部添加，无可新增项。", lastMessage());
        select(source("C", data.contract, data.wbs1));
        bill.clickItem("btn_addrow");
        assertEquals("仅支持在WBS节点下增加销售合同或销售订单。", lastMessage());
        FormView empty = Host.openForm("pmts_planrevenue", null);
        empty.clickItem("btn_addrow");
        assertEquals("请先选中一个WBS节点行。", empty.getMessages().get(0));
        assertTrue(bill.getShownForms().isEmpty());
    }

    @Test
    void deleteRowRemovesTheSourceWithItsMaterialsAndResumsTheWbs() {
        select(source("S", data.order, data.wbs1));
        // Removing the order also removes its one material row, so 9 rows become 7 and wbs1 keeps
        // only the contract's 700.
        bill.clickItem("btn_deleterow");
        assertEquals(7, bill.getModel().getEntryRowCount(ENTRY));
        assertAmount("700", revenue(bill, wbs(data.wbs1)));
        select(source("C", data.contract, data.wbs2));
        bill.clickItem("btn_deleterow");
        // The manual 50 on wbs2 is overwritten when its last source is deleted, because the sum is
        // recomputed to 0.
        bill.getModel().setValue("planrevenue", 50, wbs(data.wbs2));
        select(source("S", data.order, data.wbs2));
        bill.clickItem("btn_deleterow");
        assertAmount("0", revenue(bill, wbs(data.wbs2)));
        assertAmount("700", bill.getModel().getValue("wbstotal"));
    }

    @Test
    void deleteRowNeedsAContractOrOrderRow() {
        select(wbs(data.wbs1));
        bill.clickItem("btn_deleterow");
        // Neither refusal removes a row; the bill keeps all nine.
        assertEquals("仅支持删除合同/订单节点行。", lastMessage());
        FormView empty = Host.openForm("pmts_planrevenue", null);
        empty.clickItem("btn_deleterow");
        assertEquals("请先选中要删除的合同/订单节点行。", empty.getMessages().get(0));
        assertEquals(9, bill.getModel().getEntryRowCount(ENTRY));
    }

    @Test
    void anyRowDeleteRecomputesTheTotal() {
        // A delete made through the model rather than the button still recomputes the total: 2200
        // less wbs2's 300 gives 1900.
        bill.getModel().deleteEntryRow(ENTRY, wbs(data.wbs2));
        assertAmount("1900", bill.getModel().getValue("wbstotal"));
    }

    @Test
    void saveRenumbersTheTreeDepthFirst() {
        ((EntryGrid) deleteOrderAndOfferIt().getControl("pmts_dlg_reqsrc_e")).selectRows(0);
        // The reinserted order lands after the contract under wbs1. Saving renumbers seq
        // depth-first, so each source is followed by its material and each WBS by its sources.
        bill.getShownForms().get(0).invokeOperation("confirm");
        bill.invokeOperation("save");
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getModel().getDataEntity().getPkValue(), "pmts_planrevenue");
        List<String> order = new ArrayList<>();
        for (DynamicObject r : stored.getDynamicObjectCollection(ENTRY)) {
            order.add(r.getInt("seq") + r.getString("nodetype") + r.getString("entrybillno"));
        }
        assertEquals(Arrays.asList("1WW-01", "2CCT-001", "3MMAT-GEAR", "4SSO-001", "5MMAT-BOLT",
                "6WW-02", "7CCT-001", "8MMAT-GEAR", "9SSO-001"), order);
    }

    @Test
    void rowLocksFollowNodeTypeCalculationTypeAndStatus() {
        int contract = source("C", data.contract, data.wbs1);
        // The gear row sits directly under the contract, one index below it.
        int gear = contract + 1;
        assertTrue(bill.isEnabled("caltype", contract));
        // Under type M the contract's revenue is derived and locked; WBS rows never allow a
        // calculation type to be chosen.
        assertFalse(bill.isEnabled("planrevenue", contract));
        assertFalse(bill.isEnabled("caltype", wbs(data.wbs1)));
        assertTrue(bill.isEnabled("baseqty", gear));
        for (String field : new String[] {"caltype", "qty", "taxunitprice", "incomelimit", "type"}) {
            assertFalse(bill.isEnabled(field, gear), field);
        }
        // After submit, a reopened bill locks even the fields that were editable before.
        bill.invokeOperation("submit");
        FormView submitted = Host.openBill("pmts_planrevenue", bill.getModel().getDataEntity().getPkValue());
        assertFalse(submitted.isEnabled("caltype", contract));
        assertFalse(submitted.isEnabled("baseqty", gear));
    }

    @Test
    void saveLocksTheProjectOfABillNotFromTheWorkbench() {
        // A bill opened without a project keeps the project editable until the first save.
        FormView plain = Host.openForm("pmts_planrevenue", null);
        plain.getModel().setValue("projectid", data.project);
        assertTrue(plain.isEnabled("projectid"));
        assertEquals(9, plain.getModel().getEntryRowCount(ENTRY));
        plain.invokeOperation("save");
        assertFalse(plain.isEnabled("projectid"));
    }

    @Test
    void deleteInTheWorkbenchTabBlanksTheBenchCacheAndCloses() {
        // Recreates the workbench setup: the list's page cache holds the bill id, and the tab's
        // page id is built from the project and the list's page id. Deleting in that tab closes
        // it, blanks both cache keys and removes the bill.
        bill.invokeOperation("save");
        Object pk = bill.getModel().getDataEntity().getPkValue();
        ListView bench = Host.openList("pmts_planrevenue", null);
        bench.getPageCache().put("planrevenue_cached_billId", String.valueOf(pk));
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmts_planrevenue");
        p.setPkId(pk);
        p.setStatus(OperationStatus.EDIT);
        p.setPageId("tab_planrevenue_" + data.project + "_" + bench.getPageId());
        FormView tab = Host.show(p, bench);
        tab.invokeOperation("delete");
        assertTrue(tab.isClosed());
        assertEquals("", bench.getPageCache().get("planrevenue_cached_billId"));
        assertEquals("", bench.getPageCache().get("planrevenue_tab_pageId"));
        assertNull(BusinessDataServiceHelper.loadSingle(pk, "pmts_planrevenue"));
    }
}
