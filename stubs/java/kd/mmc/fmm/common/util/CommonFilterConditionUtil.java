// Stand-in for the maintenance app's CommonFilterConditionUtil: the shared condition on which
// resource plans may be chosen (here: audited ones).
package kd.mmc.fmm.common.util;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class CommonFilterConditionUtil {
    public static QFilter getResourcePlanFilterConditon() {
        return new QFilter("billstatus", QCP.equals, "C");
    }
}
