/*
 * Opens the delivery workbench and checks that it starts on tab_bysale with the sales delivery
 * page embedded into that tab, in edit status with rights granted. The project delivery page is
 * shown only when DeliveryData.page asks for tab_bydelivery.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork;

import static kd.pmc.pmts.DeliveryData.page;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmts.DeliveryData;

/** The delivery workbench (pmts_prjdeliverywork): its tabs embed the delivery pages. */
class ProjectDeliveryWorkMainTest {
    @Test
    void tabsEmbedTheirDeliveryPageOnce() {
        new DeliveryData();
        FormView workbench = DeliveryData.workbench();
        assertEquals("tab_bysale", ((Tab) workbench.getControl("tabap")).getCurrentTab());
        FormView sale = workbench.getShownForms().get(0);
        FormShowParameter shown = sale.getFormShowParameter();
        assertEquals("pmts_saledelivery_page", sale.getFormId());
        assertEquals("tab_bysale", shown.getOpenStyle().getTargetKey());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertTrue(shown.isHasRight());
        // Asking for tab_bydelivery embeds the project delivery page as the second shown form.
        assertEquals("pmts_prjdelivery_page", page(workbench, "tab_bydelivery").getFormId());
        page(workbench, "tab_bysale");
        // Going back to tab_bysale reuses its page, so there is still one form per tab.
        assertEquals(2, workbench.getShownForms().size());
    }
}
