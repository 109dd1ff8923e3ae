/*
 * Abstract JUnit base whose tests run once for each concrete subclass. The subclass constructor
 * passes the workbench tab, the entry page number and the expected table page code. Before each
 * test the base opens the workbench, takes the page under that tab, chooses the entry page and
 * sets the project. Each test therefore starts with that entry page embedded and a project in the
 * header.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork.entry;

import static kd.pmc.pmts.DeliveryData.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmc.pmts.DeliveryData;

/** What the pick-out and sales-out entry pages share: start from the parent, buttons, ship and return. */
abstract class OutEntryPageChecks {
    /**
     * The tab picks the delivery page, entryPage is chosen on that page, and tablePage is the
     * value the embedded entry must carry.
     */
    private final String tab;
    private final String entryPage;
    private final String tablePage;
    protected DeliveryData data;
    protected FormView page;

    OutEntryPageChecks(String tab, String entryPage, String tablePage) {
        this.tab = tab;
        this.entryPage = entryPage;
        this.tablePage = tablePage;
    }

    @BeforeEach
    void open() {
        data = new DeliveryData();
        page = DeliveryData.page(DeliveryData.workbench(), tab);
        // The entry page is chosen before the project because switching entry pages clears the
        // page's filters.
        page.getModel().setValue("match_entrymd_page", entryPage);
        page.getModel().setValue("project", data.m.project);
    }

    @Test
    void startsFromTheParent() {
        FormView entry = entry(page);
        assertEquals("0", entry.getModel().getValue("listtype"));
        assertEquals(entryPage, entry.getModel().getValue("sourcepage"));
        assertEquals(tablePage, entry.getModel().getValue("tablepage"));
    }

    @Test
    void buttonsFollowThePermissions() {
        PermissionServiceHelper.revoke("pmts_prjdeliverywork", "5Q1+VCLD4ZPX");
        // Switching away and back embeds the entry page again after the permission item has been
        // revoked.
        page.getModel().setValue("match_entrymd_page", DeliveryData.MATREQ);
        page.getModel().setValue("match_entrymd_page", entryPage);
        // Export is hidden while ship stays visible.
        assertFalse(entry(page).isVisible("bar_export"));
        assertTrue(entry(page).isVisible("bar_ship"));
    }

    @Test
    void shipAndReturnCarryTheTickedRows() {
        FormView entry = entry(page);
        entry.clickItem("bar_return");
        assertEquals("请勾选要退货的物料。", entry.getMessages().get(0));
        ((EntryGrid) entry.getControl("entryentity")).selectRows(1);
        entry.clickItem("bar_ship");
        // The ticked indexes reach the ship operation as a comma-joined string; these out pages
        // set no pageShipType, unlike the requirement page.
        assertEquals("1", entry.getLastOperate().getOption().getVariableValue("selectedEntryRows"));
        assertNull(entry.getLastOperate().getOption().getVariableValue("pageShipType"));
        // Once this item is revoked, the ship click is refused with the permission message and the
        // last operation carries no rows.
        PermissionServiceHelper.revoke("pmts_prjdeliverywork", "5Q1+OV7==O1C");
        entry.clickItem("bar_ship");
        assertEquals("无\"项目发货平台\"的\"发货\"权限，请联系管理员。", entry.getMessages().get(1));
        assertNull(entry.getLastOperate().getOption().getVariableValue("selectedEntryRows"));
    }
}
