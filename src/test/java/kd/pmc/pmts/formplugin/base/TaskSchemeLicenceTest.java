/*
 * Opens the pmts forms through the test host to check that each one is refused without an app
 * licence, and reads back the cancel message the host records. It also checks the org a newly
 * opened scheme starts with.
 */
package kd.pmc.pmts.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.pmc.pmrp.RiskData;
import kd.pmc.pmts.ScheduleData;

/** The scheme form and list and the run detail form: licence gates, and the scheme's default org. */
class TaskSchemeLicenceTest {
    @BeforeEach
    void seed() {
        // The fixture is built only for the records it seeds into the store; the tests do not keep
        // it.
        new ScheduleData();
    }

    @Test
    void withoutALicenceTheSchemeFormDoesNotOpen() {
        // A refused form comes back as null, and the host keeps a message naming the app and the
        // form id.
        assertNull(Host.openForm("pmts_taskscheme", null));
        assertEquals("No licence for app pmts (pmts_taskscheme).", Host.getLastCancelMessage());
    }

    @Test
    void withoutALicenceTheSchemeListDoesNotOpen() {
        assertNull(Host.openList("pmts_taskscheme", null));
        assertEquals("No licence for app pmts (pmts_taskscheme).", Host.getLastCancelMessage());
    }

    @Test
    void withoutALicenceTheRunDetailDoesNotOpen() {
        assertNull(Host.openBill("pmts_taskschedule_detail", RiskData.save("pmts_taskschedule_detail", "number", "D1")));
        assertEquals("No licence for app pmts (pmts_taskschedule_detail).", Host.getLastCancelMessage());
    }

    @Test
    void aNewSchemeBelongsToTheCurrentOrg() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmts_taskscheme");
        FormView scheme = Host.startAfterPreOpen(p);
        // The org is filled in even though the show parameter sets nothing but the form id.
        assertEquals(100000L, scheme.getModel().getDataEntity().getLong("org"));
    }
}
