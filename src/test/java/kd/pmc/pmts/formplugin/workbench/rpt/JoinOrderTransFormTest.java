/*
 * Tests the sales synthesis report, which joins sales order lines to the contract lines they name
 * in conbillentryid. The seed saves one contract with two lines of qty 10 and 5, and four
 * single-line orders. The first test runs the report through its view. The second builds a
 * ReportDataCtx and queries through ReportDataHandle, once with the sales order block removed and
 * once with the join column removed. The helpers rows and line turn each row into one slash-joined
 * string, so whole rows can be compared.
 */
package kd.pmc.pmts.formplugin.workbench.rpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataHandle;

class JoinOrderTransFormTest {
    private long line1;
    private long line2;

    @BeforeEach
    void seed() {
        // Clears the stored data, so ids and row counts from other tests do not leak into the
        // expected rows.
        Host.reset();
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("conm_salcontract");
        contract.set("billno", "C1");
        DynamicObjectCollection lines = contract.getDynamicObjectCollection("billentry");
        lines.addNew().set("qty", 10);
        lines.addNew().set("qty", 5);
        SaveServiceHelper.save(new DynamicObject[] {contract});
        // The entry ids are read after the save, which assigns them, because the expected row
        // strings include them.
        line1 = (Long) lines.get(0).getPkValue();
        line2 = (Long) lines.get(1).getPkValue();
        order("O1", "C", 4, line1);
        order("O2", "C", 3, line1);
        // O3 is not in status C, and the expected rows show no order joined to line2, so this
        // order is left out of the result.
        order("O3", "A", 2, line2);
        order("O4", "C", 1, 0L);
    }

    private static void order(String billNo, String status, int qty, long contractLine) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("billno", billNo);
        order.set("billstatus", status);
        DynamicObject line = order.getDynamicObjectCollection("billentry").addNew();
        line.set("qty", qty);
        line.set("conbillentryid", contractLine);
        SaveServiceHelper.save(new DynamicObject[] {order});
    }

    /** Each row as "billno_c/entryid_c/billno_o/qty_c/qty_o", in the result's order. */
    private static List<String> rows(DataSetX data) {
        List<String> out = new ArrayList<>();
        for (RowX row : data.getRows()) {
            // Each column is found through the row meta's index by name, so the order of the data
            // set's columns does not matter.
            out.add(line(col -> row.get(data.getRowMeta().getFieldIndex(col))));
        }
        return out;
    }

    private static String line(Function<String, Object> row) {
        StringBuilder sb = new StringBuilder();
        for (String col : new String[] {"billno_c", "entryid_c", "billno_o", "qty_c", "qty_o"}) {
            Object v = row.apply(col);
            // Decimal quantities are cut to int, so a BigDecimal 10.00 prints as "10", and a null
            // prints as "null". The slash goes only between values.
            sb.append(sb.length() == 0 ? "" : "/").append(v instanceof BigDecimal ? ((BigDecimal) v).intValue() : v);
        }
        return sb.toString();
    }

    @Test
    void theReportSearchJoinsAuditedOrderLinesToTheirContractLines() { // W34
        ReportView report = (ReportView) Host.openForm("pmts_salsynthesisrpt", null);
        assertTrue(report.query());
        List<String> rows = new ArrayList<>();
        for (Row row : report.getRows()) {
            rows.add(line(row::get));
        }
        assertEquals(4, rows.size());
        assertEquals("C1/" + line1 + "/O1/10/4", rows.get(0));
        assertEquals("C1/" + line1 + "/O2/10/3", rows.get(1));
        // Line2 has no joined order, so its order columns are null. The unjoined O4 comes last.
        assertEquals("C1/" + line2 + "/null/5/null", rows.get(2));
        assertEquals("null/null/O4/null/1", rows.get(3));
    }

    @Test
    void dataStaysUnchangedWithoutAnOrderBlockOrTheJoinColumn() {
        ReportDataCtx noOrders = new ReportDataCtx("pmts_salsynthesisrpt");
        noOrders.getReportConf().getSrcBlockConf().removeIf(b -> "sm_salorder".equals(b.getSrcEntity()));
        List<String> rows = rows(ReportDataHandle.query(noOrders));
        // With no order block, only the two contract rows are left.
        assertEquals(2, rows.size());
        assertEquals("C1/" + line2 + "/null/5/null", rows.get(1));

        ReportDataCtx noJoinColumn = new ReportDataCtx("pmts_salsynthesisrpt");
        noJoinColumn.getShowKeyCols().remove("conbillentryid_o");
        rows = rows(ReportDataHandle.query(noJoinColumn));
        // Without the join column, the rows are not matched. The result has the 2 contract rows
        // and the 3 orders O1, O2 and O4 on rows of their own, 5 in all, and O1 is at index 2 with
        // null contract columns.
        assertEquals(5, rows.size());
        assertEquals("null/null/O1/null/4", rows.get(2));
    }
}
