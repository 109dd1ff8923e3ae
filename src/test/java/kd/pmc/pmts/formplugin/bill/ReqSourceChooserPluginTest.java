/*
 * Opens the requirement source chooser pmts_dlg_reqsrc with a list of candidate maps passed as the
 * candidates parameter. It checks that each candidate becomes an entry row with a readable type
 * label. It also checks that confirm returns the ticked rows as maps with sourceType, billId and
 * billNo, and closes the dialog. Host.reset() runs before each open so that earlier tests leave no
 * state behind.
 */
package kd.pmc.pmts.formplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class ReqSourceChooserPluginTest {
    private FormView chooser;

    /**
     * Builds one candidate under the keys the chooser copies into its rows; the name may be null.
     */
    private static Map<String, Object> candidate(String id, String type, String no, String name) {
        Map<String, Object> c = new HashMap<>();
        c.put("sourcebillid", id);
        c.put("demandsourcetype", type);
        c.put("sourcebillno", no);
        c.put("sourcebillname", name);
        return c;
    }

    @BeforeEach
    void open() {
        Host.reset();
        List<Map<String, Object>> candidates = Arrays.asList(candidate("11", "A", "CT-001", "Contract one"),
                candidate("22", "B", "SO-001", null));
        chooser = Host.openForm("pmts_dlg_reqsrc", Collections.singletonMap("candidates", candidates));
    }

    @Test
    void candidatesAreListedWithTheirTypeLabel() {
        // Type A is shown as one label and type B as another, row by row in list order.
        assertEquals(2, chooser.getModel().getEntryRowCount("pmts_dlg_reqsrc_e"));
        assertEquals("合同", chooser.getModel().getValue("demandsourcetype", 0));
        assertEquals("订单", chooser.getModel().getValue("demandsourcetype", 1));
        assertEquals("SO-001", chooser.getModel().getValue("sourcebillno", 1));
        // The second candidate's null name is shown as an empty string.
        assertEquals("", chooser.getModel().getValue("sourcebillname", 1));
        assertEquals("22", chooser.getModel().getValue("sourcebillid", 1));
        // A candidates value that is not a list gives an empty grid, and no exception is thrown.
        FormView odd = Host.openForm("pmts_dlg_reqsrc", Collections.singletonMap("candidates", "11"));
        assertEquals(0, odd.getModel().getEntryRowCount("pmts_dlg_reqsrc_e"));
    }

    @Test
    void confirmReturnsTheTickedSourcesAndCloses() {
        // Confirming with nothing ticked shows a message and keeps the dialog open.
        chooser.invokeOperation("confirm");
        assertEquals("请先选择需求来源。", chooser.getMessages().get(0));
        assertFalse(chooser.isClosed());
        ((EntryGrid) chooser.getControl("pmts_dlg_reqsrc_e")).selectRows(1, 0);
        chooser.invokeOperation("confirm");
        assertTrue(chooser.isClosed());
        List<?> result = (List<?>) chooser.getReturnData();
        Map<?, ?> order = (Map<?, ?>) result.get(0);
        assertEquals("B", order.get("sourceType"));
        assertEquals("22", order.get("billId"));
        assertEquals("SO-001", order.get("billNo"));
        assertEquals("A", ((Map<?, ?>) result.get(1)).get("sourceType"));
    }
}
