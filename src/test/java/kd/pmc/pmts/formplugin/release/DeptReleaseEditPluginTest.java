/*
 * Opens a new pmts_deptrelease bill over data seeded by ReleaseData and checks its pickers and
 * defaults. The project drives the rest: it limits the licence group and order pickers. Picking an
 * order row sets the project, and a project with exactly one issuing body fills the licence group.
 * New bills get the organisation's name, address and a department. A copy refreshes the
 * organisation fields but keeps the department.
 */
package kd.pmc.pmts.formplugin.release;

import static kd.pmc.pmts.ReleaseData.lastMessage;
import static kd.pmc.pmts.ReleaseData.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmts.ReleaseData;

class DeptReleaseEditPluginTest {
    private ReleaseData data;
    private FormView bill;
    private IDataModel model;

    @BeforeEach
    void open() {
        data = new ReleaseData();
        bill = Host.openForm("pmts_deptrelease", null);
        model = bill.getModel();
    }

    @Test
    void licenceGroupPickerOffersTheProjectsIssuingBodies() {
        // Without a project, the licence group picker opens nothing and asks for one; a project
        // with no issuing body gets a different message.
        assertNull(bill.openF7("licensegroup", -1));
        assertEquals("请选择项目。", lastMessage(bill));
        model.setValue("project", data.noBody);
        assertNull(bill.openF7("licensegroup", -1));
        assertEquals("请维护项目的发证机构信息。", lastMessage(bill));
        model.setValue("project", data.twoBodies);
        assertEquals(new HashSet<>(Arrays.asList(data.groupA, data.groupB)), new HashSet<>(bill.f7Choices("licensegroup", -1)));
    }

    @Test
    void orderPickerOffersOrderRowsOfNonDailyOrdersOfTheProject() {
        ListShowParameter lookup = bill.openF7("mroorder", -1);
        // The order lookup selects rows of treeentryentity, so a pick names both an order and one
        // of its rows.
        assertEquals("treeentryentity", lookup.getListFilterParameter().getSelectEntity());
        // With no project, or with twoBodies, the seeded order is offered; with noBody as the
        // project it is not.
        assertEquals(Arrays.asList(data.order), bill.f7Choices("mroorder", -1));
        model.setValue("project", data.twoBodies);
        assertEquals(Arrays.asList(data.order), bill.f7Choices("mroorder", -1));
        model.setValue("project", data.noBody);
        assertEquals(Collections.emptyList(), bill.f7Choices("mroorder", -1));
    }

    @Test
    void pickingAnOrderRowFillsItsProject() {
        bill.pickF7("mroorder", -1, data.order, data.orderRows[1]);
        assertEquals(data.twoBodies, pk(model.getValue("project")));
        assertEquals(data.order, pk(model.getValue("mroorder")));
        // Row 1 belongs to twoBodies, which has two issuing bodies, so no licence group is filled.
        // Row 0 belongs to project, whose single body groupA is taken.
        assertNull(model.getValue("licensegroup"));
        bill.pickF7("mroorder", -1, data.order, data.orderRows[0]);
        assertEquals(data.project, pk(model.getValue("project")));
        assertEquals(data.order, pk(model.getValue("mroorder")));
        assertEquals(data.groupA, pk(model.getValue("licensegroup")));
    }

    @Test
    void projectChangeClearsTheOrderAndTakesTheOnlyIssuingBody() {
        bill.pickF7("mroorder", -1, data.order, data.orderRows[1]);
        model.setValue("project", data.project);
        // Changing the project clears the order; groupA stays when the project then turns to
        // twoBodies.
        assertNull(model.getValue("mroorder"));
        assertEquals(data.groupA, pk(model.getValue("licensegroup")));
        model.setValue("project", data.twoBodies);
        assertEquals(data.groupA, pk(model.getValue("licensegroup")));
    }

    @Test
    void departmentPickerOffersTheCreatorsDepartments() {
        assertEquals(new HashSet<>(Arrays.asList(data.deptA, data.deptB)), new HashSet<>(bill.f7Choices("dept", -1)));
    }

    @Test
    void newBillsTakeOrgAndDepartmentCopiesOnlyTheOrg() {
        assertEquals("Main org", model.getValue("coname"));
        assertEquals("1 Dock Road", model.getValue("coaddress"));
        assertEquals(data.deptA, pk(model.getValue("dept")));
        model.setValue("dept", data.deptB);
        // Both the department and the company name are changed before saving, so the copy shows
        // which is carried over. The department is kept, while the name is filled from the
        // organisation again.
        model.setValue("coname", "Old name");
        bill.invokeOperation("save");
        FormView copy = Host.copyBill("pmts_deptrelease", model.getDataEntity().getPkValue());
        assertEquals("Main org", copy.getModel().getValue("coname"));
        assertEquals(data.deptB, pk(copy.getModel().getValue("dept")));
    }
}
