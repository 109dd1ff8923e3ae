/*
 * Checks that the pmts_planrevenue list reads a projectid parameter, parses it as a number and
 * lists only that project's rows.
 */
package kd.pmc.pmts.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmrp.RiskData;
import kd.pmc.pmts.PlanRevenueData;

class PlanRevenueListPluginTest {
    @Test
    void theProjectParameterFiltersTheList() {
        PlanRevenueData data = new PlanRevenueData();
        long other = RiskData.save("pmpd_project", "number", "P002");
        long mine = RiskData.save("pmts_planrevenue", "billno", "P001", "projectid", data.project);
        RiskData.save("pmts_planrevenue", "billno", "P002", "projectid", other);
        // The id is passed as a string. With it only mine is listed, without it both rows are.
        ListView list = Host.openList("pmts_planrevenue", Collections.singletonMap("projectid", String.valueOf(data.project)));
        assertEquals(Collections.singletonList(mine), list.getRowPks());
        assertEquals(2, Host.openList("pmts_planrevenue", null).getRowPks().size());
        // A projectid that is not a number makes opening the list throw NumberFormatException.
        assertThrows(NumberFormatException.class,
                () -> Host.openList("pmts_planrevenue", Collections.singletonMap("projectid", "12a")));
    }
}
