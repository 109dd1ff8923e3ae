/*
 * Sums plan revenue up the tree of pmts_planrevenue_e: each row above a changed row gets the sum
 * of its direct children's planrevenue (rows are linked by pid to the parent row's id).
 */
package kd.pmc.pmts.business.planrevenue.calc;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public class RevenueRollupService {
    private static final String ENTRY = "pmts_planrevenue_e";

    /**
     * Recomputes the row itself when it has children, then every ancestor up to the root,
     * writing through setValue. A leaf keeps its own value.
     */
    public void rollupFromEntry(IDataModel model, int rowIndex) {
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }
        Set<Long> visited = new HashSet<>();
        int index = rowIndex;
        if (hasChildren(rows, rows.get(index).getLong("id"))) {
            sumChildren(model, rows, index);
        }
        while (visited.add(rows.get(index).getLong("id"))) {
            index = indexOf(rows, rows.get(index).getLong("pid"));
            if (index < 0) {
                return;
            }
            sumChildren(model, rows, index);
        }
    }

    private static boolean hasChildren(DynamicObjectCollection rows, long id) {
        return id != 0 && rows.stream().anyMatch(r -> r.getLong("pid") == id);
    }

    private static int indexOf(DynamicObjectCollection rows, long id) {
        for (int i = 0; id != 0 && i < rows.size(); i++) {
            if (rows.get(i).getLong("id") == id) {
                return i;
            }
        }
        return -1;
    }

    private static void sumChildren(IDataModel model, DynamicObjectCollection rows, int index) {
        long id = rows.get(index).getLong("id");
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (row.getLong("pid") == id && row.get("planrevenue") != null) {
                sum = sum.add(row.getBigDecimal("planrevenue"));
            }
        }
        model.setValue("planrevenue", sum, index);
    }
}
