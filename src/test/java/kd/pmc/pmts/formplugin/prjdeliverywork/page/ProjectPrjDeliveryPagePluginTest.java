/*
 * Tests the project delivery page under tab_bydelivery through its own header fields. Values are
 * read through get(), which turns base-data fields into primary keys so they compare with the ids
 * in the DeliveryData set. The tests cover the dataMode entry in the page cache, the project and
 * material pickers, and how list type and entry page switches save, restore or clear the filters.
 * They also cover the source bill combo, the default dates, and falling back to the requirement
 * page when the entry page is empty.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork.page;

import static kd.pmc.pmts.DeliveryData.day;
import static kd.pmc.pmts.DeliveryData.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmts.DeliveryData;

/** The project delivery page (pmts_prjdelivery_page) under the workbench's tab_bydelivery. */
class ProjectPrjDeliveryPagePluginTest {
    private DeliveryData data;
    private FormView page;

    @BeforeEach
    void open() {
        data = new DeliveryData();
        page = DeliveryData.page(DeliveryData.workbench(), "tab_bydelivery");
    }

    private void set(String field, Object value) {
        page.getModel().setValue(field, value);
    }

    private Object get(String field) {
        Object value = page.getModel().getValue(field);
        // Base-data values are DynamicObjects, so their primary key is returned; other values,
        // null included, are returned as they are.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Test
    void dataModeIsSrcForListType0AndRequirementsDone() {
        // dataMode stays src on the requirement page under both list types and becomes empty once
        // the pick-out page is chosen.
        assertEquals("src", page.getPageCache().get("dataMode"));
        set("listtype", "1");
        assertEquals("src", page.getPageCache().get("dataMode"));
        set("match_entrymd_page", DeliveryData.PICKOUT);
        assertEquals("", page.getPageCache().get("dataMode"));
    }

    @Test
    void pickersOfferTheProjectsAndMaterialsOfTheView() {
        data.requirement("MR1", "B");
        // Even with bill MR2 on another project, the picker offers only the data set's project.
        data.m.bill("MR2", "project", data.m.otherProject);
        assertEquals(Collections.singletonList(data.m.project), page.f7Choices("project", -1));
        // The material picker refuses to open until a project is chosen.
        assertNull(page.openF7("materiel", -1));
        assertEquals("请先选择项目号。", page.getMessages().get(0));
        set("project", data.m.project);
        // With the project set, the material picker offers MR1's bought material.
        assertEquals(Collections.singletonList(data.m.boughtMaterial), page.f7Choices("materiel", -1));
        set("listtype", "1");
        set("match_entrymd_page", DeliveryData.PICKOUT);
        // The pick-out page under list type 1 offers no project until pick-out bill PO1 exists.
        assertTrue(page.f7Choices("project", -1).isEmpty());
        data.outBill("im_materialreqoutbill", "PO1", DeliveryData.PICK_OUT, data.m.madeMaterial, "1");
        assertEquals(Collections.singletonList(data.m.project), page.f7Choices("project", -1));
        set("project", data.m.project);
        // The material offered is PO1's made material, not the bought material of the requirement.
        assertEquals(Collections.singletonList(data.m.madeMaterial), page.f7Choices("materiel", -1));
    }

    @Test
    void listTypeSwitchKeepsEachTabsFilters() {
        set("project", data.m.project);
        set("materiel", data.m.boughtMaterial);
        set("sourcebillcombo", "A_" + data.m.contract);
        FormView before = entry(page);
        set("listtype", "1");
        FormView after = entry(page);
        // Switching the list type embeds a new entry view that carries the new list type.
        assertNotSame(before, after);
        assertEquals("1", after.getModel().getValue("listtype"));
        // Project and source bill survive the switch to list type 1.
        assertEquals(data.m.project, get("project"));
        assertEquals("A_" + data.m.contract, get("sourcebillcombo"));
        set("project", null);
        // Clearing the updated keys lets the next assertion see exactly which fields the switch
        // back writes.
        page.getUpdatedKeys().clear();
        set("listtype", "0");
        // List type 0's own project and material return even though the project was cleared under
        // list type 1, and both are reported as updated.
        assertEquals(data.m.project, get("project"));
        assertEquals(data.m.boughtMaterial, get("materiel"));
        assertTrue(page.getUpdatedKeys().containsAll(Arrays.asList("project", "materiel")));
        assertEquals("A_" + data.m.contract, get("sourcebillcombo"));
        assertEquals(DeliveryData.MATREQ, get("match_entrymd_page"));
        // dataMode is src again on return to the requirement page.
        assertEquals("src", page.getPageCache().get("dataMode"));
    }

    @Test
    void entryPageSwitchClearsTheFilters() {
        set("listtype", "1");
        set("project", data.m.project);
        set("materiel", data.m.boughtMaterial);
        set("match_entrymd_page", DeliveryData.PICKOUT);
        // Choosing the pick-out page cleared both filters, left the combo with one item and
        // emptied dataMode.
        assertNull(get("project"));
        assertNull(get("materiel"));
        assertEquals(1, ((ComboEdit) page.getControl("sourcebillcombo")).getComboItems().size());
        assertEquals("", page.getPageCache().get("dataMode"));
        assertEquals(DeliveryData.PICKOUT, entry(page).getFormId());
    }

    @Test
    void sourceBillComboListsTheProjectsContractAndOrder() {
        set("materiel", data.m.boughtMaterial);
        set("project", data.m.project);
        // Setting the project cleared the material chosen before it.
        assertNull(get("materiel"));
        List<String> items = ((ComboEdit) page.getControl("sourcebillcombo")).getComboItems().stream()
                .map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.toList());
        // A blank item comes first, then the contract as A_ plus its id and the order as B_ plus
        // its id, each captioned with its bill number.
        assertEquals(Arrays.asList("=", "A_" + data.m.contract + "=合同：C001", "B_" + data.m.order + "=订单：SO001"), items);
        // No source bill is chosen after the project is set.
        assertEquals("", get("sourcebillcombo"));
    }

    @Test
    void defaultDatesFollowListTypeAndPage() {
        assertEquals(day(0), get("deliverydatebegin"));
        assertEquals(day(7), get("deliverydateend"));
        set("listtype", "1");
        // List type 1 looks back seven days, and the pick-out page looks back one year; both end
        // today.
        assertEquals(day(-7), get("deliverydatebegin"));
        set("match_entrymd_page", DeliveryData.PICKOUT);
        assertEquals(Date.valueOf(LocalDate.now().minusYears(1)), get("deliverydatebegin"));
        assertEquals(day(0), get("deliverydateend"));
    }

    @Test
    void anEmptyEntryPageFallsBackToTheRequirementPageOnTheTabsReturn() {
        set("match_entrymd_page", null);
        set("listtype", "1");
        set("listtype", "0");
        // Without an entry page, a round trip through list type 1 restores the requirement page on
        // the return to list type 0, and it is embedded again.
        assertEquals(DeliveryData.MATREQ, get("match_entrymd_page"));
        assertEquals(DeliveryData.MATREQ, entry(page).getFormId());
    }
}
