/*
 * Drives the material requirement bill pmts_materialreqlist through the host to check two
 * behaviours. The first is the applicant picker, which narrows to the chosen project's team and is
 * emptied when the project changes. The second is how a batch-made bill opens: read-only as a
 * draft, editable once submitted, and read-only again after unsubmit. seed() gives each test a
 * fresh MaterialData, so users, projects and bills do not carry over between tests.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmts.MaterialData;

/** ProMaterialF7SelectPlugin on the material requirement bill (pmts_materialreqlist). */
class ProMaterialF7SelectPluginTest {
    private MaterialData data;

    @BeforeEach
    void seed() {
        data = new MaterialData();
    }

    @Test
    void applicantIsPickedFromTheProjectTeamAndClearedWithTheProject() {
        FormView v = Host.openForm("pmts_materialreqlist", null);
        // With no project set, the picker offers both seeded users, in seed order.
        assertEquals(Arrays.asList((Object) data.userA, data.userB), v.f7Choices("applicant", -1));
        v.getModel().setValue("project", data.project);
        assertEquals(Collections.singletonList((Object) data.userA), v.f7Choices("applicant", -1));
        v.getModel().setValue("applicant", data.userA);
        // Changing the project after an applicant was picked must leave the applicant empty.
        v.getModel().setValue("project", data.otherProject);
        assertNull(v.getModel().getValue("applicant"));
    }

    @Test
    void batchMadeDraftOpensReadOnlyAlsoAfterUnsubmit() {
        // A draft marked isbat opens in view mode, hides the modify button and ends with a message
        // pointing to batch maintenance.
        FormView draft = Host.openBill("pmts_materialreqlist", data.bill("MR1", "isbat", true));
        assertEquals(OperationStatus.VIEW, draft.getStatus());
        assertFalse(draft.isVisible("bar_modify"));
        assertEquals("批量生成数据需要在项目物料需求清单中进行批量维护。", draft.getMessages().get(draft.getMessages().size() - 1));
        // The same kind of bill in status B opens editable; unsubmitting it must bring back the
        // read-only state of the draft.
        FormView submitted = Host.openBill("pmts_materialreqlist", data.bill("MR2", "isbat", true, "billstatus", "B"));
        assertEquals(OperationStatus.EDIT, submitted.getStatus());
        assertTrue(submitted.isVisible("bar_modify"));
        submitted.invokeOperation("unsubmit");
        assertEquals(OperationStatus.VIEW, submitted.getStatus());
        assertFalse(submitted.isVisible("bar_modify"));
    }
}
