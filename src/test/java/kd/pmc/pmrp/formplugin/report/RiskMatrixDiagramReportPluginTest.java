/*
 * Exercises the risk matrix report by driving it through model values, queries, operations and
 * custom diagram events, then checking its rows, messages, panel visibility and the data pushed to
 * the diagram control. The setup saves a scope definition with matrix JSON for the five-by-five
 * scheme and registers four risks. Only the two with bill status "C" and the open status are
 * expected to reach the report. The report and diagram fields are reassigned before every test, so
 * each test starts from a freshly opened form over fresh fixture data.
 */
package kd.pmc.pmrp.formplugin.report;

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

import kd.bos.algo.Row;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.pmc.pmrp.RiskData;

class RiskMatrixDiagramReportPluginTest {
    private RiskData data;
    /**
     * Ids of the two risks that the report and diagram should show; the other two saved risks
     * exist only to be filtered out.
     */
    private long medium;
    private long high;
    private ReportView report;
    private CustomControl diagram;

    @BeforeEach
    void open() {
        data = new RiskData();
        // Only fiveByFive gets a scope definition carrying matrix JSON here, which is why querying
        // with data.scheme fails in the validation test.
        RiskData.save("pmrp_riskscopedef", "riskparaset", data.fiveByFive, "createorg", data.org,
                "riskmatrixdiagramdata_tag", RiskData.matrixJson());
        // Degree 3 and probability 4 later surface as point x "3", y "4" with the medium colour,
        // and 5 by 5 as the high-colour point.
        medium = risk("C", data.statusOpen, 3, 4);
        high = risk("C", data.statusOpen, 5, 5);
        // Decoys: one has status "A" rather than "C", and the other has the closed status, so the
        // expected row count of 2 proves both filters.
        risk("A", data.statusOpen, 1, 1);
        risk("C", data.statusClose, 1, 1);
        report = (ReportView) Host.openForm("pmrp_riskmatrixreport", null);
        diagram = report.getControl("riskmatrixdiagram");
    }

    /**
     * Builds the bill number from degree, probability and status, for example 3, 4 and "C" give
     * "R34C", so the two 1-by-1 decoys still get distinct numbers ("R11A", "R11C"); returns the
     * saved id.
     */
    private long risk(String billStatus, long status, int degree, int probability) {
        return RiskData.save("pmrp_riskregister", "billno", "R" + degree + probability + billStatus, "billstatus", billStatus,
                "org", data.org, "project", data.project, "riskparaset", data.fiveByFive, "riskstatus", status,
                "riskimpactdegree", degree, "riskprobability", probability);
    }

    /**
     * Reads ids with getLong so the boxed Long values compare equal to the long ids captured in
     * setup.
     */
    private List<Object> rowIds() {
        List<Object> ids = new ArrayList<>();
        for (Row row : report.getRows()) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    void reportRowsAreTheAuditedOpenRisksOfThePanel() {
        report.getModel().setValue("riskparaset", data.fiveByFive);
        assertTrue(report.query());
        assertEquals(2, report.getRows().size());
        assertTrue(rowIds().contains(medium) && rowIds().contains(high));
        // Switching to another project must empty the rows, so the query filters on project as
        // well as scheme.
        report.getModel().setValue("project", data.otherProject);
        report.query();
        assertTrue(report.getRows().isEmpty());
    }

    /**
     * Messages accumulate across queries, so the second validation message is read at index 1.
     */
    @Test
    void queryNeedsASchemeWithAScopeDefinition() {
        assertFalse(report.query());
        assertEquals("请选择风险矩阵方案后进行查询。", report.getMessages().get(0));
        // data.scheme has no scope definition in the setup, so it passes the first check and fails
        // the second.
        report.getModel().setValue("riskparaset", data.scheme);
        assertFalse(report.query());
        assertEquals("请设置风险矩阵方案的矩阵图范围后进行查询。", report.getMessages().get(1));
        assertFalse(report.isVisible("flexpanelap3"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void matrixShowsTheRisksAsPoints() {
        report.getModel().setValue("riskparaset", data.fiveByFive);
        // The refresh operation must both show the matrix panel and fill the diagram data, like a
        // query does.
        report.invokeOperation("refresh");
        assertTrue(report.isVisible("flexpanelap3"));
        Map<String, Object> matrix = (Map<String, Object>) diagram.getData().get("data");
        assertEquals(false, matrix.get("editable"));
        assertEquals("#ffffff", ((Map<String, String>) matrix.get("borderStyle")).get("color"));
        List<Map<String, Object>> points = (List<Map<String, Object>>) matrix.get("points");
        assertEquals(2, points.size());
        // Points come in the order medium then high, and coordinates are strings, not numbers.
        Map<String, Object> first = points.get(0);
        assertEquals(medium, first.get("id"));
        assertEquals("3", first.get("x"));
        assertEquals("4", first.get("y"));
        assertEquals(RiskData.MEDIUM, first.get("color"));
        assertEquals(RiskData.HIGH, points.get(1).get("color"));
    }

    @SuppressWarnings("unchecked")
    @Test
    void onlyTheSchemeInThePanelShowsRowsAndPoints() {
        // Clearing org still yields both rows and points, so the selected scheme is enough to
        // drive the report.
        report.getModel().setValue("org", null);
        report.getModel().setValue("riskparaset", data.fiveByFive);
        assertTrue(report.query());
        assertEquals(2, report.getRows().size());
        Map<String, Object> matrix = (Map<String, Object>) diagram.getData().get("data");
        assertEquals(2, ((List<?>) matrix.get("points")).size());
    }

    @Test
    void schemeWithoutLevelsHidesTheMatrix() {
        // Gives data.scheme a scope definition without the matrix JSON tag, so the scheme has no
        // levels to draw and the diagram data stays null.
        RiskData.save("pmrp_riskscopedef", "riskparaset", data.scheme, "createorg", data.org);
        report.getModel().setValue("riskparaset", data.scheme);
        report.query();
        assertFalse(report.isVisible("flexpanelap3"));
        assertNull(diagram.getData());
    }

    @Test
    void cellClickOpensTheRiskDetails() {
        report.getModel().setValue("riskparaset", data.fiveByFive);
        // The route event selects x in 2..3 and y in 3..4; only the medium risk at (3, 4) falls
        // inside, the high one at (5, 5) does not.
        report.raiseCustomEvent("riskmatrixdiagram", "routeChange", "{\"x\":[\"2\",\"3\"],\"y\":[\"3\",\"4\"]}");
        ListView details = (ListView) report.getShownForms().get(0);
        assertEquals("风险明细", details.getFormShowParameter().getCaption());
        assertEquals("riskmatrixdiagram", details.getFormShowParameter().getCustomParams().get("openSource"));
        assertEquals(Collections.singletonList(medium), details.getRowPks());
        // The details list hides statusflag when opened from the diagram, and the diagram data
        // remains null because no query ran.
        assertFalse(details.isVisible("statusflag"));
        assertNull(diagram.getData());
        report.getModel().setValue("riskparaset", null);
        // With the scheme cleared, the same event opens no second form and raises the
        // pick-a-scheme message, which is at index 0 since the first event produced no message.
        report.raiseCustomEvent("riskmatrixdiagram", "routeChange", "{\"x\":[\"2\",\"3\"],\"y\":[\"3\",\"4\"]}");
        assertEquals(1, report.getShownForms().size());
        assertEquals("请选择风险矩阵方案后进行查询。", report.getMessages().get(0));
    }

    @Test
    void panelHousekeeping() {
        assertFalse(report.isVisible("flexpanelap3"));
        assertEquals("项目任务", report.openF7("pmtstask", -1).getCaption());
        report.getModel().setValue("riskparaset", data.fiveByFive);
        // Reset hides the report list and clears the scheme field; the clear event afterwards
        // leaves the diagram without data.
        report.invokeOperation("reset");
        assertFalse(report.isVisible("reportlistap"));
        assertNull(report.getModel().getValue("riskparaset"));
        report.raiseCustomEvent("riskmatrixdiagram", "clear", null);
        assertNull(diagram.getData());
    }
}
