/*
 * Reads the income limits and prices of the sales documents plan revenue is broken down on: sales
 * contracts (conm_salcontract, source type A) and sales orders (sm_salorder, source type B). Entry
 * maps are keyed by the entry's material (bd_material id).
 */
package kd.pmc.pmts.business.planrevenue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SalesDocumentQueryService {
    private SalesDocumentQueryService() {
    }

    /** Document id to its price-and-tax total (the income limit), for contracts and orders. */
    public static Map<Long, BigDecimal> batchQueryIncomelimit(Set<Long> contractBillIds, Set<Long> orderBillIds) {
        Map<Long, BigDecimal> limits = new HashMap<>();
        putTotals("conm_salcontract", contractBillIds, limits);
        putTotals("sm_salorder", orderBillIds, limits);
        return limits;
    }

    private static void putTotals(String entity, Set<Long> ids, Map<Long, BigDecimal> limits) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        for (DynamicObject doc : QueryServiceHelper.query(entity, "id, totalallamount",
                new QFilter[] {new QFilter("id", "in", ids)})) {
            limits.put(doc.getLong("id"), doc.getBigDecimal("totalallamount"));
        }
    }

    /** Material to the unit of its first entry on the document. */
    public static Map<Long, Long> queryEntryUnits(String sourceType, long sourceBillId) {
        Map<Long, Long> units = new HashMap<>();
        for (DynamicObject entry : entries(sourceType, sourceBillId)) {
            if (entry.getLong("unit") != 0) {
                units.putIfAbsent(entry.getLong("material"), entry.getLong("unit"));
            }
        }
        return units;
    }

    /** Material to the tax-included price of its first entry, per unit of that entry. */
    public static Map<Long, BigDecimal> queryEntryIncomeLimitUnitPrices(String sourceType, long sourceBillId) {
        Map<Long, BigDecimal> prices = new HashMap<>();
        for (DynamicObject entry : entries(sourceType, sourceBillId)) {
            prices.putIfAbsent(entry.getLong("material"), entry.getBigDecimal("price"));
        }
        return prices;
    }

    /** Material to the price-and-tax total of its entries. */
    public static Map<Long, BigDecimal> queryEntryAmountAndTax(String sourceType, long sourceBillId) {
        Map<Long, BigDecimal> amounts = new HashMap<>();
        for (DynamicObject entry : entries(sourceType, sourceBillId)) {
            amounts.merge(entry.getLong("material"), entry.getBigDecimal("amount"), BigDecimal::add);
        }
        return amounts;
    }

    /** The document's entries that name a material, in entry order. */
    private static DynamicObjectCollection entries(String sourceType, long sourceBillId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("B".equals(sourceType) ? "sm_salorder" : "conm_salcontract",
                "billentry.material as material, billentry.unit as unit, billentry.priceandtax as price, billentry.amountandtax as amount",
                new QFilter[] {new QFilter("id", "=", sourceBillId)}, "billentry.seq");
        rows.removeIf(row -> row.getLong("material") == 0);
        return rows;
    }
}
