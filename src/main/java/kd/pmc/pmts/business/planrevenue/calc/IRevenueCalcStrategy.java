/*
 * A way of computing one plan-revenue row's planrevenue from the row's own fields.
 */
package kd.pmc.pmts.business.planrevenue.calc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public interface IRevenueCalcStrategy {
    /** The row's revenue, unrounded; null keeps the row's current value. */
    BigDecimal calc(DynamicObject row);
}
