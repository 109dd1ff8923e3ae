/*
 * Reads risk statuses from pmrp_riskstatus: the type of one status, and every status as a plain
 * map of id, number, name and type, ordered by number.
 */
package kd.pmc.pmrp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险状态（pmrp_riskstatus）查询。
 */
public class RiskStatusUtils {

    /** 风险状态的类型，无此状态时为 null。 */
    public static String queryType(Long riskStatusId) {
        DynamicObject status = QueryServiceHelper.queryOne("pmrp_riskstatus", "type",
                new QFilter("id", "=", riskStatusId).toArray());
        // Callers compare the result with RiskStatusTypeEnum values, e.g. "100" for close, and
        // must allow for null.
        return status == null ? null : status.getString("type");
    }

    /** 全部风险状态（id、number、name、type），按编码排序。 */
    public static List<Map<String, Object>> queryRiskStatus() {
        List<Map<String, Object>> list = new ArrayList<>();
        // A null filter returns every status, and each row becomes its own map with four keys.
        for (DynamicObject row : QueryServiceHelper.query("pmrp_riskstatus", "id,number,name,type", null, "number")) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", row.get("id"));
            map.put("number", row.get("number"));
            map.put("name", row.get("name"));
            map.put("type", row.get("type"));
            list.add(map);
        }
        return list;
    }
}
