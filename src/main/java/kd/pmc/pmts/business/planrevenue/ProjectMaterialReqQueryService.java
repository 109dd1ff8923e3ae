/*
 * Reads the audited material requirements (pmts_materialreqlist) of one WBS raised against one
 * sales contract or order, summed per material in the material's base unit.
 */
package kd.pmc.pmts.business.planrevenue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectMaterialReqQueryService {
    /**
     * One map per material (bd_material id), in material number order: materialId and masterid
     * (the material id), materialNumber, materialName, unitId (the base unit), qty (the summed
     * quantity in the base unit) and qtyPrecision (the base unit's precision). Only calculation
     * type M (from materials) has rows.
     */
    public List<Map<String, Object>> queryMaterialRows(long wbsId, String sourceType, long sourceBillId, String calType) {
        if (!"M".equals(calType)) {
            return new ArrayList<>();
        }
        Map<Long, Map<String, Object>> byMaterial = new LinkedHashMap<>();
        QFilter[] filters = {new QFilter("wbs", "=", wbsId), new QFilter("sourcetype", "=", sourceType),
            new QFilter("sourcebillid", "=", sourceBillId), new QFilter("billstatus", "=", "C")};
        for (DynamicObject req : QueryServiceHelper.query("pmts_materialreqlist",
                "materialplan as material, baseunit, quantity", filters, "materialplan.number")) {
            long materialId = req.getLong("material");
            if (materialId == 0) {
                continue;
            }
            DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId, "bd_material");
            DynamicObject baseUnit = material.getDynamicObject("baseunit");
            BigDecimal qty = req.getBigDecimal("quantity");
            long reqUnit = req.getLong("baseunit");
            if (baseUnit != null && reqUnit != 0 && reqUnit != (Long) baseUnit.getPkValue()) {
                qty = BillUnitAndQtytHelper.getDesQtyConv(material,
                        BusinessDataServiceHelper.loadSingle(reqUnit, "bd_measureunits"), qty, baseUnit);
            }
            Map<String, Object> row = byMaterial.get(materialId);
            if (row == null) {
                row = new LinkedHashMap<>();
                row.put("materialId", materialId);
                row.put("masterid", materialId);
                row.put("materialNumber", material.getString("number"));
                row.put("materialName", material.getString("name"));
                row.put("unitId", baseUnit == null ? 0L : (Long) baseUnit.getPkValue());
                row.put("qty", BigDecimal.ZERO);
                if (baseUnit != null) {
                    row.put("qtyPrecision", baseUnit.getInt("precision"));
                }
                byMaterial.put(materialId, row);
            }
            row.put("qty", ((BigDecimal) row.get("qty")).add(qty));
        }
        return new ArrayList<>(byMaterial.values());
    }
}
