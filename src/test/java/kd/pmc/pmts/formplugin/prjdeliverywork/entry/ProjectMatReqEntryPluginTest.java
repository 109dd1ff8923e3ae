/*
 * Tests the requirement entry page under the sales page that the workbench shows first, and under
 * the project delivery page reached through the sales page's parent view. Bills are made with
 * DeliveryData.requirement and optionally shipped. The search helper returns each grid row's
 * assbillnumber in grid order, and the tests compare these as lists. The toolbar tests revoke
 * permission items on the workbench and then read button visibility, shown forms, messages and the
 * options of the last operation.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork.entry;

import static kd.pmc.pmts.DeliveryData.entry;
import static kd.pmc.pmts.DeliveryData.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmc.pmts.DeliveryData;

/** The material requirement entry page (pmts_prjd_matreq_entry) under both delivery pages. */
class ProjectMatReqEntryPluginTest {
    private static final String WORKBENCH = "pmts_prjdeliverywork";
    private DeliveryData data;
    private FormView sale;

    @BeforeEach
    void open() {
        data = new DeliveryData();
        // The sales page under tab_bysale, with the data set's project already set.
        sale = DeliveryData.workbench().getShownForms().get(0);
        sale.getModel().setValue("project", data.m.project);
    }

    /**
     * Clicks search and returns the requirement numbers in grid order.
     */
    private static List<String> search(FormView entry) {
        entry.clickItem("bar_search");
        return entry.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("assbillnumber"))
                .collect(Collectors.toList());
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void sourceFiltersFollowTheParentPage() {
        // MR2 takes its source from the order, MR3 is shipped 30 days out, MR4 has billstatus A,
        // and MR5 and MR6 carry A with a shipment, MR6 also having sourcetype C.
        data.requirement("MR1", "B");
        data.requirement("MR2", "B", "sourcetype", "B", "sourcebillid", data.m.order, "sourcebillno", "SO001");
        data.requirement("MR3", "B", "shipdate", DeliveryData.day(30));
        data.requirement("MR4", "B", "billstatus", "A");
        data.shipped(data.requirement("MR5", "A"), "MR5", "4");
        data.shipped(data.requirement("MR6", "A", "sourcetype", "C"), "MR6", "4");
        FormView prj = page((FormView) sale.getParentView(), "tab_bydelivery");
        prj.getModel().setValue("project", data.m.project);
        // On the project page only MR1 and MR2 come back: MR3 lies past the 7-day default range,
        // and MR4 and the A bills are left out.
        assertEquals(Arrays.asList("MR1", "MR2"), search(entry(prj)));
        // The combo value B_ plus the order id limits the search to MR2, whose source points at
        // that order.
        prj.getModel().setValue("sourcebillcombo", "B_" + data.m.order);
        assertEquals(Arrays.asList("MR2"), search(entry(prj)));
        // The sales page shows MR5 but not MR6, which differs only by its sourcetype C.
        assertEquals(Arrays.asList("MR5"), search(entry(sale)));
    }

    @Test
    void startsFromTheParentAndShowsTheRelationOfItsTable() {
        FormView entry = entry(sale);
        assertEquals("0", entry.getModel().getValue("listtype"));
        assertEquals(DeliveryData.MATREQ, entry.getModel().getValue("sourcepage"));
        // The entry copies list type 0, its own page number and table page A from the sales page.
        assertEquals("A", entry.getModel().getValue("tablepage"));
        // Under the project delivery page the table page is B.
        assertEquals("B", entry(page((FormView) sale.getParentView(), "tab_bydelivery")).getModel().getValue("tablepage"));
        long mr1 = data.requirement("MR1", "A");
        data.shipped(mr1, "MR1", "4");
        search(entry);
        entry.clickItem("bar_viewrelation");
        // Here the relation graph is of the requirement bill MR1 itself, by number and id.
        Map<?, ?> shown = (Map<?, ?>) entry.getClientActions().get(0)[1];
        assertEquals("MR1", shown.get("billNo"));
        assertEquals(String.valueOf(mr1), shown.get("pkId"));
    }

    @Test
    void buttonsFollowThePermissions() {
        // With these two items revoked, ship and single add-new are hidden while return, export
        // and batch add-new stay visible.
        PermissionServiceHelper.revoke(WORKBENCH, "5Q1+OV7==O1C");
        PermissionServiceHelper.revoke(WORKBENCH, "5Q1///N2G0PS");
        FormView entry = entry(DeliveryData.workbench().getShownForms().get(0));
        assertFalse(entry.isVisible("bar_ship"));
        assertFalse(entry.isVisible("bar_addnew_single"));
        assertTrue(entry.isVisible("bar_return"));
        assertTrue(entry.isVisible("bar_export"));
        assertTrue(entry.isVisible("bar_addnew_batch"));
    }

    @Test
    void prunesDeliveredRowsPerListType() {
        // Shipped quantities 10, 4 and 0: list type 0 drops MR1, the one shipped 10, and list type
        // 1 drops MR3, the one shipped 0.
        data.shipped(data.requirement("MR1", "A"), "MR1", "10");
        data.shipped(data.requirement("MR2", "A"), "MR2", "4");
        data.shipped(data.requirement("MR3", "A"), "MR3", "0");
        assertEquals(Arrays.asList("MR2", "MR3"), search(entry(sale)));
        sale.getModel().setValue("listtype", "1");
        assertEquals(Arrays.asList("MR1", "MR2"), search(entry(sale)));
    }

    @Test
    void addNewOpensTheRequirementBillsForTheProject() {
        FormView entry = entry(sale);
        // Single add-new opens pmts_materialreqlist flagged from_prjdelivery, with this page's
        // project and ship type A filled in.
        entry.clickItem("bar_addnew_single");
        FormView single = entry.getShownForms().get(0);
        assertEquals("pmts_materialreqlist", single.getFormId());
        assertEquals(Boolean.TRUE, single.getFormShowParameter().getCustomParam("from_prjdelivery"));
        assertEquals(data.m.project, ((DynamicObject) single.getModel().getValue("project")).getPkValue());
        assertEquals("A", single.getModel().getValue("shiptype"));
        // Batch add-new passes the ship type as a custom parameter instead of a model value.
        entry.clickItem("bar_addnew_batch");
        FormView batch = entry.getShownForms().get(1);
        assertEquals("pmts_materialreqlistbat", batch.getFormId());
        assertEquals("A", batch.getFormShowParameter().getCustomParam("shiptype"));
        // After this revoke the batch click is refused and no third form is shown.
        PermissionServiceHelper.revoke(WORKBENCH, "5Q1/1ZSSR/1/");
        entry.clickItem("bar_addnew_batch");
        assertEquals("无\"项目发货平台\"的\"批量新增发货需求\"权限，请联系管理员。", last(entry));
        assertEquals(2, entry.getShownForms().size());
    }

    @Test
    void shipAndReturnCarryTheTickedRows() {
        FormView entry = entry(sale);
        entry.clickItem("bar_ship");
        // With nothing ticked, ship is refused and no selectedEntryRows reaches the operation.
        assertEquals("请勾选要发货的物料。", last(entry));
        assertNull(entry.getLastOperate().getOption().getVariableValue("selectedEntryRows"));
        ((EntryGrid) entry.getControl("entryentity")).selectRows(0, 2);
        entry.clickItem("bar_ship");
        OperateOption option = entry.getLastOperate().getOption();
        // Rows 0 and 2 arrive as "0,2", and pageShipType carries this page's table page A.
        assertEquals("0,2", option.getVariableValue("selectedEntryRows"));
        assertEquals("A", option.getVariableValue("pageShipType"));
        ((EntryGrid) entry.getControl("entryentity")).selectRows();
        entry.clickItem("bar_return");
        assertEquals("请勾选要退货的物料。", last(entry));
        // With row 1 ticked and this item revoked, return fails with its permission message and
        // carries no rows.
        PermissionServiceHelper.revoke(WORKBENCH, "5Q1+RGG2CUER");
        ((EntryGrid) entry.getControl("entryentity")).selectRows(1);
        entry.clickItem("bar_return");
        assertEquals("无\"项目发货平台\"的\"退货\"权限，请联系管理员。", last(entry));
        assertNull(entry.getLastOperate().getOption().getVariableValue("selectedEntryRows"));
    }
}
