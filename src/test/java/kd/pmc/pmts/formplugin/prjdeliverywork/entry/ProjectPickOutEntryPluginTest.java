/*
 * Runs the shared out-page checks for the pick-out entry page under tab_bydelivery with table page
 * B, and adds a search over im_materialreqoutbill bills.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork.entry;

import static kd.pmc.pmts.DeliveryData.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.pmc.pmts.DeliveryData;

/** The pick-out entry page (pmts_prjd_pickout_entry) under the project delivery page. */
class ProjectPickOutEntryPluginTest extends OutEntryPageChecks {
    ProjectPickOutEntryPluginTest() {
        super("tab_bydelivery", DeliveryData.PICKOUT, "B");
    }

    @Test
    void searchShowsTheAuditedPickOutsOfTheRange() {
        String qty = "1";
        // PO1 is the only hit: PO2 has the sale-out business type, PO3 is dated 30 days after the
        // range ends today, and PO4 has billstatus A.
        data.outBill("im_materialreqoutbill", "PO1", DeliveryData.PICK_OUT, data.m.boughtMaterial, qty);
        data.outBill("im_materialreqoutbill", "PO2", DeliveryData.SALE_OUT, data.m.boughtMaterial, qty);
        data.outBill("im_materialreqoutbill", "PO3", DeliveryData.PICK_OUT, data.m.boughtMaterial, qty,
                "biztime", DeliveryData.day(30));
        data.outBill("im_materialreqoutbill", "PO4", DeliveryData.PICK_OUT, data.m.boughtMaterial, qty,
                "billstatus", "A");
        FormView entry = entry(page);
        entry.clickItem("bar_search");
        // Rows are compared by srcbillnumber, which holds each out bill's own number.
        assertEquals(Collections.singletonList("PO1"), entry.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("srcbillnumber")).collect(Collectors.toList()));
    }
}
