/*
 * Runs the shared team-picker check on pmts_wbsdelivery's deliveryuser field, keyed by its
 * projectnum field.
 */
package kd.pmc.pmts.formplugin.bill;

import org.junit.jupiter.api.Test;

import kd.pmc.pmts.BillData;

class WbsDeliveryF7SelectPluginTest {
    @Test
    void deliveryuserComesFromTheProjectTeam() { // B10
        new BillData().assertTeamPicker("pmts_wbsdelivery", "projectnum", "deliveryuser");
    }
}
