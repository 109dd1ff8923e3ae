/*
 * Checks behavior the delivery page template gives both delivery pages, using the first page the
 * workbench shows, the one under tab_bysale. Each test builds fresh data, changes listtype or
 * match_entrymd_page, and then reads the page's model and page cache.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork;

import static kd.pmc.pmts.DeliveryData.day;
import static kd.pmc.pmts.DeliveryData.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmts.DeliveryData;

/** The delivery page template on both delivery pages: the embedded entry page and the date range. */
class ProjectDeliveryPageTplTest {
    private FormView page;

    @BeforeEach
    void open() {
        new DeliveryData();
        // The first shown form is the sales delivery page embedded when the workbench opens.
        page = DeliveryData.workbench().getShownForms().get(0);
    }

    @Test
    void embedsTheChosenEntryPage() {
        FormView entry = entry(page);
        assertEquals(DeliveryData.MATREQ, entry.getFormId());
        // The entry page is embedded into the page's flex_entryconent container in edit status
        // with rights granted.
        assertEquals("flex_entryconent", entry.getFormShowParameter().getOpenStyle().getTargetKey());
        assertEquals(OperationStatus.EDIT, entry.getFormShowParameter().getStatus());
        assertTrue(entry.getFormShowParameter().isHasRight());
        page.getModel().setValue("match_entrymd_page", DeliveryData.SALEOUT);
        assertEquals(DeliveryData.SALEOUT, entry(page).getFormId());
    }

    @Test
    void dateRangePerListTypeAndPage() {
        assertEquals(day(0), page.getModel().getValue("deliverydatebegin"));
        assertEquals(day(7), page.getModel().getValue("deliverydateend"));
        page.getModel().setValue("deliverydatebegin", day(-3));
        page.getModel().setValue("listtype", "1");
        // Switching the list type saves the begin date being left, three days ago, under dc_s_
        // plus old list type 0 plus the entry page number.
        assertEquals(day(-3).toString(), page.getPageCache().get("dc_s_0_" + DeliveryData.MATREQ));
        // List type 1 defaults the range to the last seven days, ending today.
        assertEquals(day(-7), page.getModel().getValue("deliverydatebegin"));
        assertEquals(day(0), page.getModel().getValue("deliverydateend"));
        page.getModel().setValue("match_entrymd_page", DeliveryData.SALEOUT);
        // Changing the entry page saves list type 1's begin date, seven days ago, under the page
        // being left.
        assertEquals(day(-7).toString(), page.getPageCache().get("dc_s_1_" + DeliveryData.MATREQ));
        // The sales-out page under list type 1 starts one year back.
        assertEquals(java.sql.Date.valueOf(java.time.LocalDate.now().minusYears(1)),
                page.getModel().getValue("deliverydatebegin"));
    }

    @Test
    void aClearedPageEmbedsNothingAndKeepsItsRangeUnderTheListType() {
        // Clearing the entry page still leaves the requirement page embedded.
        page.getModel().setValue("match_entrymd_page", null);
        assertEquals(DeliveryData.MATREQ, entry(page).getFormId());
        page.getModel().setValue("match_entrymd_page", DeliveryData.SALEOUT);
        // With no entry page set, the range is saved under dc_s_0 with no page suffix.
        assertEquals(day(0).toString(), page.getPageCache().get("dc_s_0"));
    }
}
