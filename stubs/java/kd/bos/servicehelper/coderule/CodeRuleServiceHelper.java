// Stand-in for the host platform's code rule service: numbers an entity's rows per org in order
// (<org id>-<six-digit sequence>); no rule definitions are kept.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CodeRuleServiceHelper {
    public static String getNumber(String entityName, DynamicObject data, String orgId) {
        return String.format("%s-%06d", orgId, Store.get().nextNumber(entityName + "|" + orgId));
    }
}
