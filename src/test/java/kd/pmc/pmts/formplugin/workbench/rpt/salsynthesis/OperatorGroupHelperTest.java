/*
 * Tests the operator group helper. It finds the groups a user is an operator in, filtered by group
 * type, and the groups an org created, of the same type. It then intersects the two lists. The
 * second test checks the intersection on plain lists, including duplicates, empty input and null
 * input.
 */
package kd.pmc.pmts.formplugin.workbench.rpt.salsynthesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.pmc.pmrp.RiskData;

class OperatorGroupHelperTest {
    @Test
    void groupsOfAUserAndOfAnOrgAreIntersected() {
        Host.reset();
        long org = RiskData.save("bos_org", "number", "S1", "fissale", true);
        long otherOrg = RiskData.save("bos_org", "number", "S2", "fissale", true);
        long user = RiskData.save("bos_user", "number", "U1");
        long sales = RiskData.save("bd_operatorgroup", "number", "G1", "createorg", org, "operatorgrouptype", "XSZ");
        long purchase = RiskData.save("bd_operatorgroup", "number", "G2", "createorg", org, "operatorgrouptype", "CGZ");
        long otherSales = RiskData.save("bd_operatorgroup", "number", "G3", "createorg", otherOrg, "operatorgrouptype", "XSZ");
        // The user is an operator in three groups: the org's sales group, the org's purchase group
        // and the other org's sales group.
        RiskData.save("bd_operator", "operatorid", user, "operatorgrpid", sales, "opergrptype", "XSZ");
        RiskData.save("bd_operator", "operatorid", user, "operatorgrpid", purchase, "opergrptype", "CGZ");
        RiskData.save("bd_operator", "operatorid", user, "operatorgrpid", otherSales, "opergrptype", "XSZ");

        ArrayList<Long> ofUser = OperatorGroupHelper.getOperatorGroupByUser(user, "XSZ");
        // The XSZ type drops the purchase group and keeps the other org's sales group.
        assertEquals(Arrays.asList(sales, otherSales), ofUser);
        ArrayList<Long> ofOrg = OperatorGroupHelper.getAllOperatorGroupByOrg(org, "XSZ");
        // Only the org's own sales group is returned. The purchase group is dropped by type and G3
        // by org.
        assertEquals(Arrays.asList(sales), ofOrg);
        assertEquals(Arrays.asList(sales), OperatorGroupHelper.getValidOperatorGroup(ofUser, ofOrg));
        // A user with no operator records gives an empty list, not null.
        assertTrue(OperatorGroupHelper.getOperatorGroupByUser(user + 1, "XSZ").isEmpty());
    }

    @Test
    void intersectionKeepsTheFirstListsOrderAndIsEmptyForAnEmptyList() {
        ArrayList<Long> first = new ArrayList<>(Arrays.asList(1L, 2L, 2L, 3L));
        // Elements of the first list that are in the second are kept with their order and
        // duplicates: [1,2,2,3] with {3,2} gives [2,2,3].
        assertEquals(Arrays.asList(2L, 2L, 3L), OperatorGroupHelper.getValidOperatorGroup(first, new ArrayList<>(Arrays.asList(3L, 2L))));
        assertTrue(OperatorGroupHelper.getValidOperatorGroup(first, new ArrayList<>()).isEmpty());
        // A null first list gives an empty result, not an exception.
        assertTrue(OperatorGroupHelper.getValidOperatorGroup(null, first).isEmpty());
    }
}
