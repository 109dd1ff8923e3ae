/*
 * Runs the shared team-picker check on pmts_prodoc's user field, keyed by its project field.
 */
package kd.pmc.pmts.formplugin.bill;

import org.junit.jupiter.api.Test;

import kd.pmc.pmts.BillData;

class ProDocF7SelectPluginTest {
    @Test
    void userComesFromTheProjectTeam() { // B9
        new BillData().assertTeamPicker("pmts_prodoc", "project", "user");
    }
}
