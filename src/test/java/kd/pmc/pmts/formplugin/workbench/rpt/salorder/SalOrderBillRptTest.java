/*
 * Tests the org helpers used by the sales order report. The seed saves two sales orgs and two
 * inventory orgs. One test sets the report's multi-select sales org field and checks id
 * extraction, operator group filters and master ids. The other two check which orgs are permitted
 * for the sales view type and for the inventory view type.
 */
package kd.pmc.pmts.formplugin.workbench.rpt.salorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmrp.RiskData;

class SalOrderBillRptTest {
    private long sale1;
    private long sale2;
    private long stock1;
    private long stock2;

    @BeforeEach
    void seed() {
        Host.reset();
        sale1 = RiskData.save("bos_org", "number", "S1", "fissale", true);
        sale2 = RiskData.save("bos_org", "number", "S2", "fissale", true);
        stock1 = RiskData.save("bos_org", "number", "I1", "fisinventory", true);
        stock2 = RiskData.save("bos_org", "number", "I2", "fisinventory", true);
    }

    private static List<Long> ids(String entity, QFilter filter) {
        // Runs the filter against the entity, sorted by id, and turns the rows into ids, so each
        // expectation can be an ordered list.
        return MultiOrganHelper.getAllOrg(QueryServiceHelper.query(entity, "id", new QFilter[] {filter}, "id"), true);
    }

    @Test
    void orgsPickedInTheReportGiveTheirSalesGroups() {
        long group1 = RiskData.save("bd_operatorgroup", "number", "G1", "createorg", sale1, "operatorgrouptype", "XSZ");
        long group2 = RiskData.save("bd_operatorgroup", "number", "G2", "createorg", sale2, "operatorgrouptype", "XSZ");
        long purchase = RiskData.save("bd_operatorgroup", "number", "G3", "createorg", sale1, "operatorgrouptype", "CGZ");
        // G3 is a purchase group and G4 belongs to an inventory org, so they test what each filter
        // leaves out.
        RiskData.save("bd_operatorgroup", "number", "G4", "createorg", stock1, "operatorgrouptype", "XSZ");
        ReportView report = (ReportView) Host.openForm("pmts_salorderbillrpt", null);
        report.getModel().setValue("mulsaleorg", new Object[] {sale1, sale2});

        List<Long> orgs = MultiOrganHelper.getBaseDataLongIds(report, "mulsaleorg");
        assertEquals(Arrays.asList(sale1, sale2), orgs);
        DynamicObjectCollection picked = (DynamicObjectCollection) report.getModel().getValue("mulsaleorg");
        assertEquals(orgs, MultiOrganHelper.getAllOrg(picked, false));
        assertEquals(Arrays.asList(sale1), MultiOrganHelper.getAllOrg(BusinessDataServiceHelper.loadSingle(sale1, "bos_org"), true));
        // The org group filter keeps only sales-type groups (XSZ) created by the picked orgs,
        // which are G1 and G2. G3 is dropped as CGZ and G4 as stock1's.
        assertEquals(Arrays.asList(group1, group2), ids("bd_operatorgroup", MultiOrganHelper.getOrgGrpQfilter(orgs)));
        assertEquals(Arrays.asList(group1, purchase),
                ids("bd_operatorgroup", MultiOrganHelper.getBaseDataFilter("bd_operatorgroup", Arrays.asList(sale1))));
        assertEquals(Arrays.asList(sale1, sale2),
                MultiOrganHelper.getMasterIds(QueryServiceHelper.query("bos_org", "id as masterid", new QFilter[] {new QFilter("fissale", "=", true)})));
        // An empty collection gives null, not an empty list.
        assertNull(MultiOrganHelper.getMasterIds(new DynamicObjectCollection(null, null)));
    }

    @Test
    void permittedOrgsAreThoseOfTheViewType() {
        assertEquals("02", OrgHelper.getFisSaleViewType());
        assertEquals(Arrays.asList(sale1, sale2), OrgHelper.getHasPermissionOrg("sm_salorder", OrgHelper.getFisSaleViewType()));
        // View type "01" yields null here rather than an empty list.
        assertNull(OrgHelper.getHasPermissionOrg("sm_salorder", "01"));
    }

    @Test
    void inventoryViewKeepsOrgsWhoseInventoryHasStarted() {
        // Before any im_invstart record exists, both inventory orgs are permitted.
        assertEquals(Arrays.asList(stock1, stock2), OrgHelper.getHasPermissionOrg("im_invstart", "05"));
        RiskData.save("im_invstart", "org", stock1, "startstatus", "B");
        RiskData.save("im_invstart", "org", stock2, "startstatus", "A");
        // Once the records exist, only stock1 (startstatus B) is kept. Stock2 (startstatus A) is
        // dropped.
        assertEquals(Arrays.asList(stock1), OrgHelper.getHasPermissionOrg("im_invstart", "05"));
    }
}
