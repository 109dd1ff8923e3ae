// Stand-in for the maintenance module's CommonFilterConditionUtil: the condition that keeps only
// usable (audited) maintenance resource plans.
package kd.mmc.fmm.common.util;

import kd.bos.orm.query.QFilter;

public class CommonFilterConditionUtil {
    public static QFilter getResourcePlanFilterConditon() {
        return new QFilter("billstatus", "=", "C");
    }
}
