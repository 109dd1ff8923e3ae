/*
 * Reads risk parameter schemes: loads one by id with chosen fields, finds an organisation's
 * default scheme, and takes the largest tick value from an axis range string such as "1,2,3,4,5".
 */
package kd.pmc.pmrp.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险参数方案（pmrp_riskparaset）：横轴、纵轴范围为以逗号分隔的刻度值，如 "1,2,3,4,5"。
 */
public class RiskParaSetUtils {

    public static DynamicObject getRiskParaSet(long id, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(id, "pmrp_riskparaset", selectFields);
    }

    /** 组织下的默认风险参数方案，没有时为 null。 */
    public static Long getDefaultRiskParaSet(Long orgId) {
        // Both conditions must hold, so a default scheme of another organisation is never
        // returned.
        QFilter filter = new QFilter("createorg", "=", orgId).and(new QFilter("isdefault", "=", Boolean.TRUE));
        DynamicObject row = QueryServiceHelper.queryOne("pmrp_riskparaset", "id", filter.toArray());
        return row == null ? null : row.getLong("id");
    }

    /** 轴范围中的最大刻度值；范围为空或不完整时为 0。 */
    public static Integer getCrossScopeVal(String scope) {
        // Starting from 0 means a range of only zero or negative ticks also gives 0.
        int max = 0;
        if (scope == null) {
            return max;
        }
        for (String value : scope.split(",")) {
            // Blank pieces are skipped, so "1,,3" gives 3 rather than 0.
            if (value.trim().isEmpty()) {
                continue;
            }
            try {
                max = Math.max(max, Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                // One non-numeric piece makes the whole range count as 0, e.g. "1,a,5" gives 0,
                // not 5.
                return 0;
            }
        }
        return max;
    }
}
