/*
 * Picks the revenue calculation of a plan-revenue row by node type (W WBS, C contract, S order, M
 * material) and calculation type (A manual amount, R rate, M from materials).
 */
package kd.pmc.pmts.business.planrevenue.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RevenueCalcStrategyFactory {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /** Rate rows: income limit x rate percent. */
    private static final IRevenueCalcStrategy RATE = row ->
            row.getBigDecimal("incomelimit").multiply(row.getBigDecimal("rate")).divide(HUNDRED, 10, RoundingMode.HALF_UP);

    /** Material rows: quantity in the document unit x tax-included unit price. */
    private static final IRevenueCalcStrategy MATERIAL = row ->
            row.getBigDecimal("qty").multiply(row.getBigDecimal("taxunitprice"));

    private RevenueCalcStrategyFactory() {
    }

    /**
     * The calculation for a C/S row with caltype R and for an M row; null for the others: a manual
     * amount stays as entered, and a contract from materials is the sum of its material rows.
     */
    public static IRevenueCalcStrategy getStrategy(String nodeType, String calType) {
        if (("C".equals(nodeType) || "S".equals(nodeType)) && "R".equals(calType)) {
            return RATE;
        }
        return "M".equals(nodeType) && "M".equals(calType) ? MATERIAL : null;
    }
}
