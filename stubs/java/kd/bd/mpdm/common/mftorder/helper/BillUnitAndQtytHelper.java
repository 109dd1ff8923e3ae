// Stand-in for the master-data module's BillUnitAndQtytHelper: converts a quantity between two
// units of a material with the material's bd_multimeasureunit rates (1 unit = numerator /
// denominator base units; the material's base unit is 1). Works from the primary keys alone.
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillUnitAndQtytHelper {
    /** The quantity in desUnit; zero when a unit has no rate for this material. */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
        BigDecimal srcRate = rate(stored, srcUnit.getPkValue());
        BigDecimal desRate = rate(stored, desUnit.getPkValue());
        if (srcRate == null || desRate == null || desRate.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return srcQty.multiply(srcRate).divide(desRate, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(DynamicObject material, Object unitId) {
        if (material == null) {
            return null;
        }
        DynamicObject baseUnit = material.getDynamicObject("baseunit");
        if (baseUnit != null && baseUnit.getPkValue().equals(unitId)) {
            return BigDecimal.ONE;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bd_multimeasureunit", "numerator,denominator",
                new QFilter[] {new QFilter("materialid", "=", material.getPkValue()), new QFilter("measureunitid", "=", unitId)});
        if (row == null || row.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return row.getBigDecimal("numerator").divide(row.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
