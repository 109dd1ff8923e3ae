/*
 * Drives the risk scope definition form against RiskData seeds. Picking a scheme fills the level
 * grid and the matrix diagram control. Saving takes two steps: the save operation only asks the
 * diagram for its data, and the diagram's "saveData" custom event carries the JSON that is checked
 * against the legend and then stored. A loaded definition shows its stored colours and limits
 * which schemes can be picked.
 */
package kd.pmc.pmrp.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.report.CellStyle;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmrp.RiskData;

class RiskScopeDefinitionEditPluginTest {
    private RiskData data;
    private FormView view;
    private CustomControl diagram;

    @BeforeEach
    void open() {
        // A new RiskData resets the host, so each test starts from the same seeds and an
        // unparameterised form.
        data = new RiskData();
        view = Host.openForm("pmrp_riskscopedef", null);
        diagram = view.getControl("pmrp_riskmatrixdiagram");
    }

    /**
     * Throws on an empty message list, so call it only after a message is expected.
     */
    private String lastMessage() {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private boolean stored() {
        // Save tests only ever pick fiveByFive, so a row for it means the definition was written.
        return QueryServiceHelper.exists("pmrp_riskscopedef", new QFilter("riskparaset", "=", data.fiveByFive).toArray());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> diagramData(Map<String, Object> sent) {
        return (Map<String, Object>) sent.get("data");
    }

    @Test
    void openedFromTheSchemeIsPresetAndUnchanged() {
        Map<String, Object> params = new HashMap<>();
        // Opened from the scheme with existData false, the form takes the scheme id from the param
        // named after the scheme entity.
        params.put("openSource", "pmrp_riskparaset");
        params.put("existData", false);
        params.put("pmrp_riskparaset", data.fiveByFive);
        FormView preset = Host.openForm("pmrp_riskscopedef", params);
        assertEquals(data.fiveByFive, preset.getModel().getDataEntity().getLong("riskparaset"));
        // Presetting must not mark the form as changed.
        assertFalse(preset.getModel().getDataChanged());
    }

    @SuppressWarnings("unchecked")
    @Test
    void schemeLevelsFillTheGridAndTheMatrix() {
        view.getModel().setValue("riskparaset", data.fiveByFive);
        // Rows follow addLevels order, so row 2 is High and its cell is coloured HIGH.
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("High", view.getModel().getValue("riskgrade", 2));
        List<CellStyle> styles = ((EntryGrid) view.getControl("entryentity")).getCellStyles();
        assertEquals(RiskData.HIGH, styles.get(2).getBackColor());
        Map<String, Object> matrix = diagramData(diagram.getData());
        // 25 cells for the 5 by 5 scope, the x axis "1" to "5" from crossscope, and three legend
        // entries, one per level.
        assertEquals(25, ((List<?>) matrix.get("bg")).size());
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), Arrays.asList((String[]) ((Map<String, Object>) matrix.get("xAxis")).get("value")));
        assertEquals(3, ((List<?>) matrix.get("prevBg")).size());

        // Switching to the scheme without levels empties the grid and hides flexpanelap1.
        view.getModel().setValue("riskparaset", data.scheme);
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertFalse(view.isVisible("flexpanelap1"));
    }

    @Test
    void saveAsksTheDiagramThenStoresItsColours() {
        view.getModel().setValue("riskparaset", data.fiveByFive);
        view.invokeOperation("save");
        // After save alone the diagram was only asked for its data and nothing is stored yet.
        assertEquals("saveData", diagram.getData().get("action"));
        assertFalse(stored());
        view.raiseCustomEvent("pmrp_riskmatrixdiagram", "saveData", RiskData.matrixJson());
        assertTrue(stored());
        // The payload is stored verbatim; afterwards the diagram is told it is editable and the
        // page cache entry "saveData" is gone.
        assertEquals(RiskData.matrixJson(), QueryServiceHelper.queryOne("pmrp_riskscopedef", "riskmatrixdiagramdata_tag", null)
                .getString("riskmatrixdiagramdata_tag"));
        assertEquals("editableChange", diagram.getData().get("action"));
        assertEquals(true, diagram.getData().get("data"));
        assertNull(view.getPageCache().get("saveData"));
    }

    @Test
    void saveNeedsAnAuditedCompleteScheme() {
        // A status "A" scheme with levels is refused on save, and the default scheme, which has no
        // levels, is refused on submit with a different message; neither writes a row.
        long draft = RiskData.save("pmrp_riskparaset", "status", "A", "createorg", data.org, "crossscope", "1");
        data.addLevels(draft);
        view.getModel().setValue("riskparaset", draft);
        view.invokeOperation("save");
        assertEquals("请审核此风险矩阵方案后进行风险范围定义。", lastMessage());
        view.getModel().setValue("riskparaset", data.scheme);
        view.invokeOperation("submit");
        assertEquals("请维护完整的风险矩阵方案后，再进行风险范围定义。", lastMessage());
        assertTrue(QueryServiceHelper.query("pmrp_riskscopedef", "id", null).isEmpty());
    }

    @Test
    void matrixColoursMustMatchTheLegend() {
        view.getModel().setValue("riskparaset", data.fiveByFive);
        view.invokeOperation("save");
        // Cell (1,1) gets a colour absent from the legend, so the message names the cell as "1-1"
        // and the diagram data is cleared.
        view.raiseCustomEvent("pmrp_riskmatrixdiagram", "saveData",
                RiskData.matrixJson().replaceFirst("\\[\"1\",\"1\",\"#00ff00\"\\]", "[\"1\",\"1\",\"#123456\"]"));
        assertEquals("1-1,请完善风险等级颜色，以便进行下一步操作。保存。", lastMessage());
        assertNull(diagram.getData());
        // The first replace turns every HIGH cell and the High legend value into MEDIUM, and the
        // second restores only the legend value, so the High colour is used by no cell and the
        // message names "High".
        view.raiseCustomEvent("pmrp_riskmatrixdiagram", "saveData", RiskData.matrixJson().replace(RiskData.HIGH, RiskData.MEDIUM)
                .replace("\"value\":\"" + RiskData.MEDIUM + "\",\"desc\":\"High\"", "\"value\":\"" + RiskData.HIGH + "\",\"desc\":\"High\""));
        assertEquals("High,请完善风险等级标识，以便进行下一步操作。保存。", lastMessage());
        int messages = view.getMessages().size();
        // An empty matrix and legend add no message and store nothing.
        view.raiseCustomEvent("pmrp_riskmatrixdiagram", "saveData", "{\"bg\":[],\"prevBg\":[]}");
        assertEquals(messages, view.getMessages().size());
        assertFalse(stored());
    }

    @SuppressWarnings("unchecked")
    @Test
    void loadedDefinitionShowsSavedColoursAndPicksUnusedSchemes() {
        // This scheme already has a definition, so it must not be offered; fiveByFive stays
        // offered because the loaded definition itself uses it.
        long other = RiskData.save("pmrp_riskparaset", "status", "C", "createorg", data.org);
        RiskData.save("pmrp_riskscopedef", "riskparaset", other, "createorg", data.org);
        long def = RiskData.save("pmrp_riskscopedef", "riskparaset", data.fiveByFive, "createorg", data.org, "status", "C",
                "riskmatrixdiagramdata_tag", RiskData.matrixJson());
        FormView loaded = Host.openBill("pmrp_riskscopedef", def);
        Map<String, Object> matrix = diagramData(((CustomControl) loaded.getControl("pmrp_riskmatrixdiagram")).getData());
        // Index 24 is cell (5,5), which matrixJson colours HIGH, and the loaded matrix is not
        // editable.
        assertEquals(Arrays.asList("5", "5", RiskData.HIGH), ((List<List<String>>) matrix.get("bg")).get(24));
        assertEquals(false, matrix.get("editable"));
        List<Object> choices = loaded.f7Choices("riskparaset", -1);
        assertTrue(choices.contains(data.fiveByFive));
        assertTrue(choices.contains(data.scheme));
        assertFalse(choices.contains(other));

        // After refresh the control receives false as its data, and a "clear" event from the
        // diagram empties the control's data.
        loaded.invokeOperation("refresh");
        CustomControl control = loaded.getControl("pmrp_riskmatrixdiagram");
        assertEquals(false, control.getData().get("data"));
        loaded.raiseCustomEvent("pmrp_riskmatrixdiagram", "clear", null);
        assertNull(control.getData());
    }
}
