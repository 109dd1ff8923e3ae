/*
 * Exercises the status flag dialog, which opens as a form with the register id in its custom
 * parameter statusflagid. The tests check that the choice panel is built from the stored risk
 * statuses. They check that OK writes the chosen status to the register, returns a map with status
 * success and closes. They also check that OK refuses when nothing is chosen or the risk is
 * closed, leaving the data and the dialog as they were.
 */
package kd.pmc.pmrp.formplugin.tpl.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmrp.RiskData;

class StatusFlagEditPluginTest {
    private RiskData data;

    @BeforeEach
    void seed() {
        data = new RiskData();
    }

    private FormView dialog(long register) {
        return Host.openForm("pmrp_statusflag", Collections.singletonMap("statusflagid", register));
    }

    /**
     * Reads the stored risk status id. A register with no status makes this chain throw
     * NullPointerException.
     */
    private long status(long register) {
        return (Long) BusinessDataServiceHelper.loadSingle(register, "pmrp_riskregister").getDynamicObject("riskstatus").getPkValue();
    }

    @SuppressWarnings("unchecked")
    @Test
    void statusChoicesAreBuiltFromTheRiskStatuses() {
        FormView view = dialog(data.register("C", data.statusOpen, data.org));
        // Exactly one contentpanel runtime control is expected. Its items list holds the group
        // first, then one entry for each status.
        List<Map<String, Object>> panels = view.getRuntimeControls("contentpanel");
        assertEquals(1, panels.size());
        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) panels.get(0).get("items")) {
            keys.add((String) item.get("key"));
            // Each item's field carries a status id as its string items value, so the values line
            // up index for index with the keys.
            values.add((String) ((Map<String, Object>) item.get("field")).get("items"));
        }
        assertEquals(java.util.Arrays.asList("statustaggroup", "01", "02", "03"), keys);
        // Index 3 is the item keyed 03, whose value is the closed status id.
        assertEquals(String.valueOf(data.statusClose), values.get(3));
        assertFalse(view.isEnabled("01"));
        assertTrue(view.isEnabled("02"));
    }

    @Test
    void okAppliesTheChosenStatus() {
        long register = data.register("C", data.statusOpen, data.org);
        FormView view = dialog(register);
        view.getModel().setValue("statustaggroup", String.valueOf(data.statusClose));
        view.click("btnok");
        assertEquals(data.statusClose, status(register));
        assertEquals("success", ((Map<?, ?>) view.getReturnData()).get("status"));
        assertTrue(view.isClosed());
    }

    @Test
    void registerMadeInTheFormStartsAddedAndIsFlagged() {
        FormView form = Host.openForm("pmrp_riskregister", null);
        form.getModel().setValue("project", data.project);
        // The three operations run in this order. The register's primary key is read only after
        // all of them finish.
        for (String op : new String[] {"save", "submit", "audit"}) {
            form.invokeOperation(op);
        }
        long register = (Long) form.getModel().getDataEntity().getPkValue();
        assertEquals(data.statusAdd, status(register));
        FormView view = dialog(register);
        view.getModel().setValue("statustaggroup", String.valueOf(data.statusOpen));
        view.click("btnok");
        assertEquals(data.statusOpen, status(register));
        assertTrue(view.isClosed());
    }

    @Test
    void okNeedsAChoiceAndAnOpenRisk() {
        long register = data.register("C", data.statusClose, data.org);
        FormView view = dialog(register);
        // No choice is set yet, so the first message is the one asking for a status.
        view.click("btnok");
        assertEquals("请选择要标记的状态。", view.getMessages().get(0));
        view.getModel().setValue("statustaggroup", String.valueOf(data.statusOpen));
        view.click("btnok");
        // The closed-risk check runs only once a choice exists, so its message is the second one.
        // The status stays closed, the dialog stays open and no return data is set.
        assertEquals("风险已关闭，不能标记。", view.getMessages().get(1));
        assertEquals(data.statusClose, status(register));
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());
    }
}
