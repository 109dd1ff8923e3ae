/*
 * Runs the shared out-page checks for the sales-out entry page under tab_bysale with table page A,
 * and adds a search over im_saloutbill bills that leaves out every bill but one.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork.entry;

import static kd.pmc.pmts.DeliveryData.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.pmc.pmts.DeliveryData;

/** The sales-out entry page (pmts_prjd_saleout_entry) under the sales delivery page. */
class ProjectSaleOutEntryPluginTest extends OutEntryPageChecks {
    ProjectSaleOutEntryPluginTest() {
        super("tab_bysale", DeliveryData.SALEOUT, "A");
    }

    @Test
    void searchShowsTheSalesOutsOfTheRangeButChargeOffsAndVirtualBills() {
        String qty = "1";
        // SO1 is the only hit: SO2 has the pick-out business type, SO3 is flagged ischargeoff, SO4
        // is flagged ischargeoffed, SO5 is a virtual bill, and SO6 is dated yesterday, before the
        // range.
        data.outBill("im_saloutbill", "SO1", DeliveryData.SALE_OUT, data.m.boughtMaterial, qty);
        data.outBill("im_saloutbill", "SO2", DeliveryData.PICK_OUT, data.m.boughtMaterial, qty);
        data.outBill("im_saloutbill", "SO3", DeliveryData.SALE_OUT, data.m.boughtMaterial, qty, "ischargeoff", true);
        data.outBill("im_saloutbill", "SO4", DeliveryData.SALE_OUT, data.m.boughtMaterial, qty, "ischargeoffed", true);
        data.outBill("im_saloutbill", "SO5", DeliveryData.SALE_OUT, data.m.boughtMaterial, qty, "isvirtualbill", true);
        data.outBill("im_saloutbill", "SO6", DeliveryData.SALE_OUT, data.m.boughtMaterial, qty,
                "biztime", DeliveryData.day(-1));
        FormView entry = entry(page);
        entry.clickItem("bar_search");
        // Rows are compared by srcbillnumber, which holds each sales-out bill's own number.
        assertEquals(Collections.singletonList("SO1"), entry.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("srcbillnumber")).collect(Collectors.toList()));
    }
}
