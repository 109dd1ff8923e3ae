// Stand-in for the host platform's OrgUnitServiceHelper: organisation functions (bos_org
// `functions`, comma-separated codes) and delegation relations (bos_orgrelation rows) in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /** True when the organisation carries the business function. */
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = orgId == null ? null : Store.get().load("bos_org", orgId);
        String functions = org == null ? null : org.getString("functions");
        return functions != null && Arrays.asList(functions.split("\\s*,\\s*")).contains(function);
    }

    /** The organisations the org delegates its fromFunction to, in their toFunction. */
    public static List<Long> getAllToOrg(String fromFunction, String toFunction, Long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : Store.get().find("bos_orgrelation", new QFilter[] {new QFilter("fromorg", "=", orgId),
                new QFilter("fromfunction", "=", fromFunction), new QFilter("tofunction", "=", toFunction)})) {
            ids.add(r.getLong("toorg"));
        }
        return ids;
    }

    /** As above; includeSelf puts the org itself first when it carries toFunction. */
    public static List<Long> getAllToOrg(String fromFunction, String toFunction, Long orgId, boolean includeSelf) {
        List<Long> ids = getAllToOrg(fromFunction, toFunction, orgId);
        if (includeSelf && checkOrgFunction(orgId, toFunction) && !ids.contains(orgId)) {
            ids.add(0, orgId);
        }
        return ids;
    }
}
