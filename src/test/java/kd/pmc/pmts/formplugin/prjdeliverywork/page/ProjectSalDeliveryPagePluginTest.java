/*
 * Drives the first tab of the delivery workbench over data seeded by DeliveryData and checks how
 * its filters react to list type and entry page changes. Each test starts from a fresh
 * DeliveryData and takes the first form the workbench shows. The helpers write to and read from
 * that page's model. Each list type keeps its own filters, while changing the entry page resets
 * them.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork.page;

import static kd.pmc.pmts.DeliveryData.day;
import static kd.pmc.pmts.DeliveryData.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmts.DeliveryData;

/** The sales delivery page (pmts_saledelivery_page), the workbench's first tab. */
class ProjectSalDeliveryPagePluginTest {
    private DeliveryData data;
    private FormView page;

    @BeforeEach
    void open() {
        data = new DeliveryData();
        page = DeliveryData.workbench().getShownForms().get(0);
    }

    private void set(String field, Object value) {
        page.getModel().setValue(field, value);
    }

    private Object get(String field) {
        Object value = page.getModel().getValue(field);
        // Reference fields hold whole objects, so this unwraps them to their primary key; other
        // values pass through unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private int comboItems() {
        return ((ComboEdit) page.getControl("sourcebillcombo")).getComboItems().size();
    }

    @Test
    void pickersOfferTheSaleOutViewsProjectsAndMaterials() {
        data.requirement("MR1", "A");
        set("listtype", "1");
        set("match_entrymd_page", DeliveryData.SALEOUT);
        // With no project chosen, the material picker opens nothing and leaves a message asking
        // for the project first.
        assertNull(page.openF7("materiel", -1));
        assertEquals("请先选择项目号。", page.getMessages().get(0));
        data.outBill("im_saloutbill", "SO1", DeliveryData.PICK_OUT, data.m.boughtMaterial, "1");
        // A bill built with PICK_OUT puts no project into the picker. Only after the SALE_OUT bill
        // does the project appear, and then only that bill's material is offered.
        assertEquals(Collections.emptyList(), page.f7Choices("project", -1));
        data.outBill("im_saloutbill", "SO2", DeliveryData.SALE_OUT, data.m.madeMaterial, "1");
        assertEquals(Collections.singletonList(data.m.project), page.f7Choices("project", -1));
        set("project", data.m.project);
        assertEquals(Collections.singletonList(data.m.madeMaterial), page.f7Choices("materiel", -1));
    }

    @Test
    void listTypeSwitchKeepsEachTabsFiltersWithoutDataMode() {
        set("project", data.m.project);
        set("sourcebillcombo", "B_" + data.m.order);
        set("listtype", "1");
        // entry(page) follows the tab, so it sees the new list type, and the combo value set under
        // list type 0 is still shown under 1.
        assertEquals("1", entry(page).getModel().getValue("listtype"));
        assertEquals("B_" + data.m.order, get("sourcebillcombo"));
        set("project", null);
        set("listtype", "0");
        // Clearing the project under list type 1 does not touch list type 0, whose project comes
        // back on return.
        assertEquals(data.m.project, get("project"));
        assertNull(page.getPageCache().get("dataMode"));
    }

    @Test
    void entryPageSwitchClearsTheFilters() {
        set("project", data.m.project);
        set("listtype", "1");
        set("match_entrymd_page", DeliveryData.SALEOUT);
        // Changing the entry page drops the project and leaves a single combo item.
        assertNull(get("project"));
        assertEquals(1, comboItems());
        assertEquals(DeliveryData.SALEOUT, entry(page).getFormId());
    }

    @Test
    void sourceBillComboListsTheProjectsContractAndOrder() {
        set("materiel", data.m.boughtMaterial);
        set("project", data.m.project);
        // Setting the project after the material clears the material and fills the combo with
        // three items, the second being the contract C001.
        assertNull(get("materiel"));
        assertEquals(3, comboItems());
        assertEquals("合同：C001", ((ComboEdit) page.getControl("sourcebillcombo")).getComboItems().get(1).getCaption().toString());
    }

    @Test
    void defaultDatesFollowListTypeAndPage() {
        // The default list type sets the end date seven days ahead; list type 1 sets the begin
        // date seven days back, and the SALEOUT page one year back.
        assertEquals(day(7), get("deliverydateend"));
        set("listtype", "1");
        assertEquals(day(-7), get("deliverydatebegin"));
        set("match_entrymd_page", DeliveryData.SALEOUT);
        assertEquals(Date.valueOf(LocalDate.now().minusYears(1)), get("deliverydatebegin"));
    }

    @Test
    void aTabsRestoredProjectAndMaterialAreRedrawn() {
        set("project", data.m.project);
        set("materiel", data.m.boughtMaterial);
        set("listtype", "1");
        set("project", null);
        // Cleared first so that the check below sees only the keys redrawn by the switch back.
        page.getUpdatedKeys().clear();
        set("listtype", "0");
        assertEquals(data.m.boughtMaterial, get("materiel"));
        assertTrue(page.getUpdatedKeys().containsAll(Arrays.asList("project", "materiel")));
    }

    @Test
    void anEmptyEntryPageFallsBackToTheRequirementPageOnTheTabsReturn() {
        set("match_entrymd_page", null);
        set("listtype", "1");
        set("listtype", "0");
        // With no entry page chosen, returning to list type 0 shows the MATREQ page.
        assertEquals(DeliveryData.MATREQ, entry(page).getFormId());
    }
}
