/*
 * Checks that the deliverier picker on pmts_prodelivery takes its people from the chosen project's
 * team, using BillData's shared team-picker assertion.
 */
package kd.pmc.pmts.formplugin.bill;

import org.junit.jupiter.api.Test;

import kd.pmc.pmts.BillData;

class ProDeliveryF7SelectPluginTest {
    @Test
    void deliverierComesFromTheProjectTeam() { // B8
        new BillData().assertTeamPicker("pmts_prodelivery", "project", "deliverier");
    }
}
