/*
 * Drives the risk register list through the host: each set-up registers a status C and a status A
 * risk register in the main org and opens the default list. Each test then selects rows, clicks a
 * toolbar item and checks the forms shown, the newest message and the stored data. The
 * riskresponse and statusflag items reject input in a fixed order: first an empty selection, then
 * several rows, then a status A row, and only after that do they open anything. Opening the list
 * with the riskmatrixdiagram source hides the editing items and drops the default org filter.
 */
package kd.pmc.pmrp.formplugin.tpl.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.pmc.pmrp.RiskData;

class RiskRegisterListPluginTest {
    private RiskData data;
    /**
     * Registered with status C; it is the only row the two buttons accept in these tests.
     */
    private long audited;
    /**
     * Registered with status A; selected alone, it brings up the third message of each selection
     * check.
     */
    private long saved;
    private ListView list;

    @BeforeEach
    void open() {
        data = new RiskData();
        audited = data.register("C", data.statusOpen, data.org);
        saved = data.register("A", data.statusOpen, data.org);
        list = Host.openList("pmrp_riskregister", null);
    }

    /**
     * Reads the newest message. It throws IndexOutOfBoundsException when no message has been
     * shown, so call it only after a click.
     */
    private String lastMessage() {
        return list.getMessages().get(list.getMessages().size() - 1);
    }

    @Test
    void riskResponseOpensTheResponseFormOnTheAuditedBill() {
        list.selectRows(audited);
        list.clickItem("riskresponse");
        // Nothing else was opened on this list, so the response form is the first shown form.
        FormView deal = list.getShownForms().get(0);
        assertEquals("pmrp_riskregister_deal", deal.getFormId());
        BillShowParameter p = (BillShowParameter) deal.getFormShowParameter();
        assertEquals(audited, p.getPkId());
        assertEquals(OperationStatus.EDIT, p.getStatus());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals(audited, deal.getModel().getDataEntity().getPkValue());
    }

    @Test
    void riskResponseChecksTheSelection() {
        // Nothing is selected yet, so the first check fires. Each later step changes only the
        // selection, which reaches the next check in turn.
        list.clickItem("riskresponse");
        assertEquals("请选择需要处理风险的单据。", lastMessage());
        list.selectRows(audited, saved);
        list.clickItem("riskresponse");
        assertEquals("请选择一个单据进行风险应对。", lastMessage());
        list.selectRows(saved);
        list.clickItem("riskresponse");
        assertEquals("请重新选择已审核的单据进行风险应对。", lastMessage());
        // No step of the selection check opens a form, so the shown list stays empty after all
        // three clicks.
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void statusFlagDialogSavesTheStatusAndRefreshesTheList() {
        list.selectRows(audited);
        list.clickItem("statusflag");
        FormView dialog = list.getShownForms().get(0);
        assertEquals(audited, dialog.getFormShowParameter().getCustomParams().get("statusflagid"));
        dialog.getModel().setValue("statustaggroup", String.valueOf(data.statusClose));
        // Registered after the dialog opened but before OK, so it shows in the list rows only if
        // OK refreshes the list.
        long other = data.register("C", data.statusOpen, data.org);
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        assertEquals("状态标记成功。", lastMessage());
        assertTrue(list.getRowPks().contains(other));
        // Reloads the register from storage, so this checks the saved status and not the dialog
        // model.
        assertEquals(data.statusClose, kd.bos.servicehelper.BusinessDataServiceHelper
                .loadSingle(audited, "pmrp_riskregister").getDynamicObject("riskstatus").getPkValue());
    }

    @Test
    void statusFlagChecksTheSelection() {
        list.clickItem("statusflag");
        assertEquals("请选择要标记状态的单据。", lastMessage());
        list.selectRows(audited, saved);
        list.clickItem("statusflag");
        assertEquals("请选择一条单据进行状态标记。", lastMessage());
        list.selectRows(saved);
        list.clickItem("statusflag");
        assertEquals("请重新选择已审核的单据进行状态标记。", lastMessage());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void drillDownFromTheMatrixIsReadOnlyOverAllOrgs() {
        // A register in the other org, which the default list's org filter keeps out.
        long foreign = data.register("C", data.statusOpen, data.otherOrg);
        assertFalse(list.getRowPks().contains(foreign));
        assertTrue(list.isVisible("tblnew"));
        ListView drill = Host.openList("pmrp_riskregister", Collections.singletonMap("openSource", "riskmatrixdiagram"));
        for (String key : Arrays.asList("tblnew", "tbldel", "tblsubmit", "tblcheck", "statusflag", "riskresponse",
                "importdata", "importdetails", "importexport_userset")) {
            assertFalse(drill.isVisible(key), key);
        }
        // The drill-down list has no default on the org name filter, which is why the foreign
        // register shows in it.
        assertNull(drill.getFilterColumn("org.name").getDefaultValue());
        assertTrue(drill.getRowPks().contains(foreign));
    }
}
