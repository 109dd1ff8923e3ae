/*
 * Joins the sales-order lines to the contract lines of the sales synthesis report. The contract
 * rows of the group (those with entryid_c) are looked up in sm_salorder through the order column
 * that fills conbillentryid_o, with the order blocks' filter. Each contract row gives one row per
 * order line drawn from it, holding the contract's show fields and the order line's show fields,
 * or stays as it is when no order line was drawn from it. Order rows of the group that belong to
 * one of its contract rows are dropped, since the joined rows hold them; all other rows pass.
 * The rows keep the incoming row meta.
 */
package kd.pmc.pmts.formplugin.workbench.rpt.salsynthesis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class JoinOrderFunction extends GroupReduceFunction {

    private static final String CON_ENTRY_ID = "entryid_c";
    private static final String ORDER_CON_ENTRY_ID = "conbillentryid_o";

    private final RowMeta rowMeta;
    private final String selectCols;
    private final QFilter orderFilter;
    private final String[] orderShowFields;
    private final String[] contractShowFields;

    public JoinOrderFunction(RowMeta rowMeta, String selectCols, QFilter orderFilter, String[] orderShowFields,
                             String[] contractShowFields) {
        this.rowMeta = rowMeta;
        this.selectCols = selectCols;
        this.orderFilter = orderFilter;
        this.orderShowFields = orderShowFields;
        this.contractShowFields = contractShowFields;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        int conIndex = rowMeta.getFieldIndex(CON_ENTRY_ID);
        int orderIndex = rowMeta.getFieldIndex(ORDER_CON_ENTRY_ID);
        Map<Long, RowX> contracts = new LinkedHashMap<>();
        List<RowX> others = new ArrayList<>();
        for (RowX row : rows) {
            Long conEntryId = toId(row.get(conIndex));
            if (conEntryId != null) {
                contracts.put(conEntryId, row);
            } else {
                others.add(row);
            }
        }
        Map<Long, List<DynamicObject>> orderLines = queryOrderLines(contracts.keySet());
        for (Map.Entry<Long, RowX> contract : contracts.entrySet()) {
            List<DynamicObject> lines = orderLines.get(contract.getKey());
            if (lines == null) {
                collector.collect(contract.getValue());
                continue;
            }
            for (DynamicObject line : lines) {
                collector.collect(join(contract.getValue(), line));
            }
        }
        for (RowX row : others) {
            if (!contracts.containsKey(toId(row.get(orderIndex)))) {
                collector.collect(row);
            }
        }
    }

    private Map<Long, List<DynamicObject>> queryOrderLines(Set<Long> conEntryIds) {
        Map<Long, List<DynamicObject>> lines = new HashMap<>();
        String linkCol = srcColOf(ORDER_CON_ENTRY_ID);
        if (conEntryIds.isEmpty() || linkCol == null) {
            return lines;
        }
        QFilter link = new QFilter(linkCol, "in", new ArrayList<>(conEntryIds));
        for (DynamicObject line : QueryServiceHelper.query("sm_salorder", selectCols, new QFilter[]{orderFilter, link})) {
            lines.computeIfAbsent(toId(line.get(ORDER_CON_ENTRY_ID)), k -> new ArrayList<>()).add(line);
        }
        return lines;
    }

    /** The source column that selectCols ("src repo,...") reads into a report column, or null. */
    private String srcColOf(String repoCol) {
        for (String item : selectCols.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts.length == 2 && parts[1].equals(repoCol)) {
                return parts[0];
            }
        }
        return null;
    }

    private RowX join(RowX contract, DynamicObject orderLine) {
        RowX row = new RowX(rowMeta.getFieldCount());
        for (String field : contractShowFields) {
            int index = rowMeta.getFieldIndex(field);
            row.set(index, contract.get(index));
        }
        for (String field : orderShowFields) {
            row.set(rowMeta.getFieldIndex(field), orderLine.get(field));
        }
        return row;
    }

    private static Long toId(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }
}
